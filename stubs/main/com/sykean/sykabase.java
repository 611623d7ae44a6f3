/*
 * Stand-in for the face engine SDK's image helpers (sykabase), part of a native library that no registry serves:
 * plain Java with only the members MainActivity calls.
 */
package com.sykean;

import android.graphics.Bitmap;
import android.graphics.Color;

public class sykabase
{
    /**
     * Turns an NV21 frame of width x height into the bitmap and rgb32 (R, G, B, A a pixel): turned clockwise by
     * direct degrees (0, 90, 180 or 270), then mirrored left to right where hflip is 1.
     */
    public int ConverYuvToRgb(Bitmap bitmap, byte[] rgb32, byte[] nv21, int width, int height, int direct, int hflip)
    {
        boolean upright = direct == 0 || direct == 180;
        int outWidth = upright ? width : height;
        int outHeight = upright ? height : width;
        int[] argb = new int[outWidth * outHeight];
        for (int oy = 0; oy < outHeight; oy++)
        {
            for (int ox = 0; ox < outWidth; ox++)
            {
                int tx = hflip == 1 ? outWidth - 1 - ox : ox;
                int x = direct == 90 ? oy : direct == 180 ? width - 1 - tx : direct == 270 ? width - 1 - oy : tx;
                int y = direct == 90 ? height - 1 - tx : direct == 180 ? height - 1 - oy : direct == 270 ? tx : oy;
                int luma = nv21[y * width + x] & 0xff;
                int chroma = width * height + y / 2 * width + (x & ~1);
                int v = (nv21[chroma] & 0xff) - 128;
                int u = (nv21[chroma + 1] & 0xff) - 128;
                int r = clamp(luma + (1436 * v >> 10));
                int g = clamp(luma - (352 * u + 731 * v >> 10));
                int b = clamp(luma + (1815 * u >> 10));
                int i = oy * outWidth + ox;
                argb[i] = Color.rgb(r, g, b);
                rgb32[4 * i] = (byte) r;
                rgb32[4 * i + 1] = (byte) g;
                rgb32[4 * i + 2] = (byte) b;
                rgb32[4 * i + 3] = (byte) 0xff;
            }
        }
        bitmap.setPixels(argb, 0, outWidth, 0, 0, outWidth, outHeight);
        return 0;
    }

    /** Reads the bitmap into rgb24 (B, G, R a pixel where bgr is 1, else R, G, B) and gray. */
    public int ConverArgbToRgb(Bitmap bitmap, byte[] rgb24, byte[] gray, int width, int height, int bgr)
    {
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        for (int i = 0; i < argb.length; i++)
        {
            int r = Color.red(argb[i]), g = Color.green(argb[i]), b = Color.blue(argb[i]);
            rgb24[3 * i] = (byte) (bgr == 1 ? b : r);
            rgb24[3 * i + 1] = (byte) g;
            rgb24[3 * i + 2] = (byte) (bgr == 1 ? r : b);
            gray[i] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
        }
        return 0;
    }

    private static int clamp(int value)
    {
        return Math.max(0, Math.min(255, value));
    }
}
