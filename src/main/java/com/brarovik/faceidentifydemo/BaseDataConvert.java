/*
 * Packs floats into little-endian bytes, four each, by writing through a float view of one buffer
 * and returning its backing array.
 */
package com.brarovik.faceidentifydemo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 数据转换
 */
public class BaseDataConvert
{
    /**
     * float数组转byte数组，每个float 4字节，小端
     */
    public static byte[] f2b(float[] values)
    {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asFloatBuffer().put(values);
        return buffer.array();
    }
}
