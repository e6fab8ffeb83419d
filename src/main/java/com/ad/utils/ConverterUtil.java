/*
 * Byte helpers for frames: the checksum, a sub-array copy and GBK text decoding.
 */
package com.ad.utils;

import java.nio.charset.Charset;
import java.util.Arrays;

public class ConverterUtil
{
    //校验和: 指定字节的异或
    public static byte XOR(byte[] data, int offset, int length)
    {
        // Example: over 7C 01 00 82 32 00 the XOR is CD, the checksum of the information query.
        byte x = 0;
        for (int i = offset; i < offset + length; i++)
        {
            x ^= data[i];
        }
        return x;
    }

    public static byte[] GetData(byte[] data, int offset, int length)
    {
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    public static String SGBKToString(byte[] data, int offset, int length)
    {
        return new String(data, offset, length, Charset.forName("GBK"));
    }
}
