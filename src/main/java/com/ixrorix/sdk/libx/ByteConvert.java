/*
 * Splits an int into four little-endian bytes, low byte first: 10001 gives 17, 39, 0, 0.
 */
package com.ixrorix.sdk.libx;

/**
 * 字节转换
 */
public class ByteConvert {
    /**
     * int 转 4 字节小端序
     */
    public static byte[] Int2Bytes_LE(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
}
