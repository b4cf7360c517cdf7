/*
 * Factory for hash helpers; md5 returns a new HashLib on each call.
 */
package com.ixrorix.sdk.libx.encrypt;

/**
 * 加密算法入口
 */
public class EncryptX {
    public static HashLib md5() {
        return new HashLib("MD5");
    }
}
