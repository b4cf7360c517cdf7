package com.ixrorix.sdk.libx.encrypt;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesDes {

    static final String KEY_AES = "AES";
    static final String KEY_DES = "AES";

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
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(isDecode ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, secretKeySpec, sr);
            return cipher.doFinal(contentBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
