/*
 * Hashes a file, a string or a byte array with a MessageDigest algorithm named at construction and
 * returns lowercase hex, two characters per digest byte, so MD5 gives 32 and SHA-256 gives 64. An
 * unknown algorithm gives an empty string, as does any error opening or reading the file.
 */
package com.ixrorix.sdk.libx.encrypt;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashLib {

    private static final char[] hexDigits = {'0','1','2','3','4','5','6','7','8','9','a', 'b', 'c', 'd', 'e', 'f'};

    private final String algorithm;
    public HashLib(String algorithm){
        this.algorithm = algorithm;
    }

    public String encode(File file){
        try (FileInputStream fis = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            int length;
            byte[] buffer = new byte[8192];
            // The file is fed to the digest in 8 KB pieces, so a large file is hashed without
            // being held in memory.
            while ((length = fis.read(buffer))!=-1) {
                digest.update(buffer,0,length);
            }
            return new String(toHex(digest.digest()));
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }


    public String encode(String valueStr){
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] value= valueStr.getBytes();
            digest.update(value);
           return new String(toHex(digest.digest()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String encode(byte[] value){
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.update(value);
            return new String(toHex(digest.digest()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    private char[] toHex(byte[] value){
        char[] trans=new char[value.length+value.length];

        int j=0;
        // v is sign-extended to int before the shift, and the mask drops the extra bits: byte 0xAB
        // becomes 0xFFFFFFAB, shifting gives 0x0FFFFFFA, masking gives 0xA, so the output is 'a'
        // then 'b'.
        for(byte v:value){
            trans[j++]=hexDigits[v >>> 4 & 0xf]; // 取字节中高4位的数字转换
            trans[j++]=hexDigits[v & 0xf]; // 取字节中低4位的数字转换
        }
        return trans;
    }
}
