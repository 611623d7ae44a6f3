/*
 * Checks f2b's byte order: 1f is 0x3F800000 and -2f is 0xC0000000 in IEEE 754, each written lowest
 * byte first.
 */
package com.brarovik.faceidentifydemo;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class BaseDataConvertTest
{
    @Test
    public void f2bWritesFourLittleEndianBytesAFloat()
    {
        assertArrayEquals(new byte[]{0, 0, (byte) 0x80, 0x3f, 0, 0, 0, (byte) 0xc0},
                BaseDataConvert.f2b(new float[]{1f, -2f}));
    }
}
