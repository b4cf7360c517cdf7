/*
 * Returns the MD5 digest of a string's bytes in the platform default charset as 32 lowercase hex
 * characters, or null if the runtime has no MD5.
 */
package com.ixrorix.sdk.libx;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5X {

    private static final char[] hexDigits = {'0','1','2','3','4','5','6','7','8','9','A', 'B', 'C', 'D', 'E', 'F',};

    public static String getMD5(String text){
        // A null text throws NullPointerException here, outside the try.
        byte[] value= text.getBytes();
        try {
            MessageDigest md5=MessageDigest.getInstance("MD5");
            md5.update(value);
            byte[] b=md5.digest();

            int l=b.length;
            char[] c=new char[l+l];

            int j=0;
            for(byte v:b){
                c[j++]=hexDigits[v >>> 4 & 0xf]; // 取字节中高4位的数字转换
                c[j++]=hexDigits[v & 0xf]; // 取字节中低4位的数字转换
            }
            // The lookup table holds uppercase letters, so this call is what makes the result
            // lowercase.
            return new String(c).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

}
