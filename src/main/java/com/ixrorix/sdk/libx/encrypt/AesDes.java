/*
 * Encrypts and decrypts with a block cipher named at construction, such as AES or DES, in CBC mode
 * with PKCS5 padding. The string overloads turn text and keys into bytes with the platform default
 * charset. Every overload meets in handle, which returns null on any failure, for instance a key
 * of the wrong length for the algorithm.
 */
package com.ixrorix.sdk.libx.encrypt;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesDes {

    static final String KEY_AES = "AES";
    static final String KEY_DES = "DES";

    private final String algorithm;
    public AesDes(String algorithm){
        this.algorithm = algorithm;
    }

    public byte[] encode(String value, String keyStr){
       return encode(value,keyStr.getBytes());
    }
    public byte[] encode(String value, byte[] keyBytes){
        return encode(value.getBytes(),keyBytes);
    }
    public byte[] encode(byte[] valueBytes, String keyStr){
        return encode(valueBytes,keyStr.getBytes());
    }

    public byte[] encode(byte[] valueBytes, byte[] keyBytes){
        return handle(valueBytes,keyBytes,false);
    }


    public byte[] decode(String value, String keyStr){
        return decode(value,keyStr.getBytes());
    }
    /**
     * The string's own bytes are decoded as they are, so the text must hold the raw IV and
     * ciphertext bytes, not an encoded form of them.
     */
    public byte[] decode(String value, byte[] keyBytes){
        return decode(value.getBytes(),keyBytes);
    }
    public byte[] decode(byte[] valueBytes, String keyStr){
        return decode(valueBytes,keyStr.getBytes());
    }

    public byte[] decode(byte[] valueBytes, byte[] keyBytes){
        return handle(valueBytes,keyBytes,true);
    }


    private byte[] handle(byte[] contentBytes, byte[] keyBytes, boolean isDecode) {
        try {
            SecureRandom sr = new SecureRandom();
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, algorithm);
            // CBC with a random IV written before the ciphertext, so equal blocks do not encrypt alike
            Cipher cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");
            // Decoding expects the IV as the first block-size bytes, 16 for AES and 8 for DES,
            // followed by the ciphertext.
            if (isDecode) {
                int ivLen = cipher.getBlockSize();
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(contentBytes, 0, ivLen));
                return cipher.doFinal(contentBytes, ivLen, contentBytes.length - ivLen);
            }
            // Passing only a SecureRandom lets the cipher make a fresh IV, which getIV then reads
            // back.
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, sr);
            byte[] iv = cipher.getIV();
            byte[] sealed = cipher.doFinal(contentBytes);
            // Output is IV then ciphertext: 5 bytes under AES give 16 IV bytes plus one padded
            // 16-byte block, 32 in all.
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return out;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
