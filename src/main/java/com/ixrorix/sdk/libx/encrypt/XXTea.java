/*
 * Thin wrapper over the org.xxtea library's encrypt, taking a raw byte key.
 */
package com.ixrorix.sdk.libx.encrypt;

import org.xxtea.XXTEA;

/**
 * XXTEA 加密
 */
public class XXTea {
    public static byte[] encrypt(byte[] data, byte[] key) {
        return XXTEA.encrypt(data, key);
    }
}
