/*
 * XORs the first count bytes of an array into one checksum byte; a count of 0 or 1 returns the
 * first byte.
 */
package com.telvitia.state;

/**
 * 异或校验
 */
public class ByteXor {

    public static byte xorChecksum(byte[] srcData, int count) {

        byte check = srcData[0];
        for (int i = 1; i < count; i++) {
            check ^= srcData[i];
        }
        return check;
    }
}
