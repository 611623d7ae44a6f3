/*
 * Stand-in for the face engine SDK's SykeanFD, a native library that no registry serves: plain Java with only the
 * members MainActivity calls, computed from its input. A face is the box of the pixels that stand apart from the
 * frame's background; its quality is the contrast inside that box, and its feature a normalised grid of the
 * brightness inside the box, so one face scores near 1 against itself and low against another.
 */
package com.sykean;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class SykeanFD
{
    static final int FME_OK = 0;
    static final int FME_INVALID_INSTANCE = -10001;
    static final int FME_FACE_DETECT_INIT_MODEL_FAILED = -9998;
    static final int FME_INVALID_INPUT_ARGUMENTS = -9996;
    static final int FME_FACE_INVALID_RECT = -9983;

    static final int FEATURE_LEN = 128;
    static final int GRID_COLUMNS = 8;
    /** How far a pixel's brightness stands from the background's to belong to the face. */
    static final int APART = 40;

    /** Created instances: handle -> smallest face side in pixels. */
    private static final Map<Long, Integer> instances = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);

    public int GetExtraInfo(String key, byte[] buffer)
    {
        if (!"version".equals(key))
        {
            return FME_INVALID_INPUT_ARGUMENTS;
        }
        byte[] version = "SykeanFD stand-in 1.0".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(version, 0, buffer, 0, Math.min(version.length, buffer.length));
        return FME_OK;
    }

    /** The model files live in configDir; here it only has to exist. The other arguments tune the native models. */
    public int CreateIns(long[] handle, String configDir, String packageName, float a, float b, float c)
    {
        if (!new File(configDir).isDirectory())
        {
            return FME_FACE_DETECT_INIT_MODEL_FAILED;
        }
        handle[0] = nextHandle.getAndIncrement();
        instances.put(handle[0], 40);
        return FME_OK;
    }

    public int GetFeatureLen(long[] handle)
    {
        return instances.containsKey(handle[0]) ? FEATURE_LEN : FME_INVALID_INSTANCE;
    }

    /** minFace is the smallest face side in pixels; the others tune the native detector. */
    public int SetParams(long[] handle, float scale, int neighbours, int minFace, int maxFace)
    {
        if (!instances.containsKey(handle[0]))
        {
            return FME_INVALID_INSTANCE;
        }
        instances.put(handle[0], minFace);
        return FME_OK;
    }

    /** Finds the face in a 3-byte-a-pixel frame: writes x, y, w, h to rects and its quality, returns the faces found. */
    public int DetectFaceRgb(long[] handle, byte[] rgb, int width, int height, int[] rects, float[] quality)
    {
        Integer minFace = instances.get(handle[0]);
        if (minFace == null)
        {
            return FME_INVALID_INSTANCE;
        }
        int background = background(rgb, width, height);
        int[] columns = new int[width];
        int[] rows = new int[height];
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                if (Math.abs(luma(rgb, y * width + x) - background) > APART)
                {
                    columns[x]++;
                    rows[y]++;
                }
            }
        }
        // A column or row belongs to the face where enough of its pixels do, so that stray noise is left out.
        int[] xs = span(columns, height / 50);
        int[] ys = span(rows, width / 50);
        if (xs == null || ys == null || xs[1] - xs[0] < minFace || ys[1] - ys[0] < minFace)
        {
            return 0;
        }
        rects[0] = xs[0];
        rects[1] = ys[0];
        rects[2] = xs[1] - xs[0];
        rects[3] = ys[1] - ys[0];
        quality[0] = contrast(rgb, width, rects);
        return 1;
    }

    /** The face's feature: the brightness of a grid over the inner part of the face box, zero mean, unit length. */
    public int ExtractFeatureBGR(long[] handle, float[] feature, byte[] bgr, int width, int height, int[] landmarks,
                                 int[] rect, float[] quality)
    {
        if (!instances.containsKey(handle[0]))
        {
            return FME_INVALID_INSTANCE;
        }
        int left = rect[0] + rect[2] / 6;
        int top = rect[1] + rect[3] / 8;
        int w = rect[2] - rect[2] / 3;
        int h = rect[3] - rect[3] / 4;
        int rowsOfGrid = FEATURE_LEN / GRID_COLUMNS;
        if (w < GRID_COLUMNS || h < rowsOfGrid || rect[0] < 0 || rect[1] < 0 || rect[0] + rect[2] > width
                || rect[1] + rect[3] > height)
        {
            return FME_FACE_INVALID_RECT;
        }
        float[] grid = new float[FEATURE_LEN];
        float mean = 0;
        for (int i = 0; i < FEATURE_LEN; i++)
        {
            int x0 = left + i % GRID_COLUMNS * w / GRID_COLUMNS, x1 = left + (i % GRID_COLUMNS + 1) * w / GRID_COLUMNS;
            int y0 = top + i / GRID_COLUMNS * h / rowsOfGrid, y1 = top + (i / GRID_COLUMNS + 1) * h / rowsOfGrid;
            long sum = 0;
            for (int y = y0; y < y1; y++)
            {
                for (int x = x0; x < x1; x++)
                {
                    sum += luma(bgr, y * width + x);
                }
            }
            grid[i] = (float) sum / ((x1 - x0) * (y1 - y0));
            mean += grid[i] / FEATURE_LEN;
        }
        double norm = 0;
        for (int i = 0; i < FEATURE_LEN; i++)
        {
            grid[i] -= mean;
            norm += grid[i] * grid[i];
        }
        for (int i = 0; norm > 0 && i < FEATURE_LEN; i++)
        {
            grid[i] /= Math.sqrt(norm);
        }
        // Written whole at the end, as the caller may read feature while this runs again.
        System.arraycopy(grid, 0, feature, 0, FEATURE_LEN);
        return FME_OK;
    }

    private static int luma(byte[] pixels, int index)
    {
        return ((pixels[3 * index] & 0xff) + (pixels[3 * index + 1] & 0xff) + (pixels[3 * index + 2] & 0xff)) / 3;
    }

    /** The mean brightness of the frame's outermost rows and columns. */
    private static int background(byte[] rgb, int width, int height)
    {
        long sum = 0;
        for (int x = 0; x < width; x++)
        {
            sum += luma(rgb, x) + luma(rgb, (height - 1) * width + x);
        }
        for (int y = 0; y < height; y++)
        {
            sum += luma(rgb, y * width) + luma(rgb, y * width + width - 1);
        }
        return (int) (sum / (2 * (width + height)));
    }

    /** The first and last index whose count is over the least, or null where there is none. */
    private static int[] span(int[] counts, int least)
    {
        int first = -1, last = -1;
        for (int i = 0; i < counts.length; i++)
        {
            if (counts[i] > least)
            {
                first = first < 0 ? i : first;
                last = i;
            }
        }
        return first < 0 ? null : new int[]{first, last};
    }

    /** The standard deviation of the brightness inside the box, 64 and more giving 1. */
    private static float contrast(byte[] rgb, int width, int[] rect)
    {
        double sum = 0, squares = 0;
        for (int y = rect[1]; y < rect[1] + rect[3]; y++)
        {
            for (int x = rect[0]; x < rect[0] + rect[2]; x++)
            {
                int l = luma(rgb, y * width + x);
                sum += l;
                squares += l * l;
            }
        }
        double n = (double) rect[2] * rect[3];
        return (float) Math.min(1, Math.sqrt(Math.max(0, squares / n - (sum / n) * (sum / n))) / 64);
    }
}
