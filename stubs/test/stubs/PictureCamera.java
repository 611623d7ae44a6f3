/*
 * Stand-in for the camera, a device: a Robolectric shadow of android.hardware.Camera that plays a picture file.
 * While a preview callback is set and the preview runs, it hands the callback the picture as NV21 frames of the
 * preview size, about 30 a second on the main looper; takePicture stops the preview and hands the picture's JPEG
 * bytes to the jpeg callback. The picture is the file that the system property "picture" names, by default
 * stubs/face.jpg.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(Camera.class)
public class PictureCamera extends ShadowCamera
{
    @RealObject
    private Camera camera;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Camera.PreviewCallback callback;
    /** The picture file and preview size that frame was made from, and the frame, made again when either changes. */
    private String frameSource;
    private byte[] frameData;
    private final Runnable frame = new Runnable()
    {
        @Override
        public void run()
        {
            if (callback != null && isPreviewing())
            {
                Camera.Size size = camera.getParameters().getPreviewSize();
                String source = path() + "@" + size.width + "x" + size.height;
                if (!source.equals(frameSource))
                {
                    // Frames are always NV21, whatever preview format the parameters set, and the
                    // 33 ms delay ignores the preview frame rate, unlike the real Camera.
                    frameData = nv21(picture(), size.width, size.height);
                    frameSource = source;
                }
                callback.onPreviewFrame(frameData, camera);
                handler.postDelayed(this, 33);
            }
        }
    };

    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback previewCallback)
    {
        super.setPreviewCallback(previewCallback);
        callback = previewCallback;
        play();
    }

    @Implementation
    protected void startPreview()
    {
        super.startPreview();
        play();
    }

    @Implementation
    protected void stopPreview()
    {
        super.stopPreview();
        handler.removeCallbacks(frame);
    }

    /**
     * Unlike android.hardware.Camera, which calls the shutter and raw callbacks and accepts a null
     * jpeg callback, this stub ignores shutter and raw, fails on a null jpeg, and hands over the
     * file's bytes unchanged rather than a capture at the picture size.
     */
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               final Camera.PictureCallback jpeg)
    {
        stopPreview();
        final byte[] bytes = picture();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                jpeg.onPictureTaken(bytes, camera);
            }
        });
    }

    private void play()
    {
        handler.removeCallbacks(frame);
        handler.post(frame);
    }

    private static String path()
    {
        return System.getProperty("picture", "stubs/face.jpg");
    }

    private static byte[] picture()
    {
        try
        {
            return Files.readAllBytes(Paths.get(path()));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /** The picture at the preview size as NV21: full-range Y, then V and U for each 2x2 block. */
    private static byte[] nv21(byte[] jpeg, int width, int height)
    {
        Bitmap picture = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length), width, height,
                true);
        int[] argb = new int[width * height];
        picture.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                int p = argb[y * width + x], r = Color.red(p), g = Color.green(p), b = Color.blue(p);
                nv21[y * width + x] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
                if (x % 2 == 0 && y % 2 == 0)
                {
                    int chroma = width * height + y / 2 * width + x;
                    nv21[chroma] = (byte) Math.max(0, Math.min(255, (500 * r - 419 * g - 81 * b) / 1000 + 128));
                    nv21[chroma + 1] = (byte) Math.max(0, Math.min(255, (-169 * r - 331 * g + 500 * b) / 1000 + 128));
                }
            }
        }
        return nv21;
    }
}
