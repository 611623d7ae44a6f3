/*
 * Drives MainActivity through AppLauncher at an address where no server runs, so only local work
 * is checked. It covers the screen and camera after launch, what initialising changes, and how
 * pause and the surface callbacks stop and restart detection. The private fields camera and
 * facerect are read by name. The picture property and the camera's preview sizes are set, and put
 * back, around the launches that use them.
 */
package com.brarovik.faceidentifydemo;

import static com.brarovik.faceidentifydemo.AppLauncher.launch;
import static com.brarovik.faceidentifydemo.AppLauncher.settle;
import static com.brarovik.faceidentifydemo.AppLauncher.tap;
import static com.brarovik.faceidentifydemo.AppLauncher.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Start, initialise the engine, pause and the surface; no server is needed. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Nothing is expected to answer on this address; these tests make no use of a server.
     */
    private static final String NO_SERVER = "http://127.0.0.1:9";

    @After
    public void defaultPicture()
    {
        System.clearProperty("picture");
    }

    @Test
    public void startBindsTheScreenAndPreviewsTheCameraAt640x480()
    {
        ActivityController<MainActivity> app = launch(NO_SERVER);
        MainActivity activity = app.get();
        assertFalse(activity.getSupportActionBar().isShowing());
        for (int id : new int[]{R.id.initCbx, R.id.registerBtn, R.id.matchBtn, R.id.picRegisterBtn, R.id.picMatchBtn,
                R.id.clearBtn})
        {
            assertTrue(activity.findViewById(id).hasOnClickListeners());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.picRegisterBtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.picMatchBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.registerBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.matchBtn).getVisibility());
        // Read by field name, so renaming the activity's camera field breaks this lookup at run
        // time, not at compilation.
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        assertEquals(480, camera.getParameters().getPreviewSize().height);
        // The preview must go to the very holder of the layout's SurfaceView.
        assertSame(((SurfaceView) activity.findViewById(R.id.surfaceView)).getHolder(),
                shadowOf(camera).getPreviewDisplay());
        AppLauncher.close(app);
    }

    @Test
    public void initialiseShowsTheLiveButtonsAndBoxesTheFaceItDetects()
    {
        ActivityController<MainActivity> app = launch(NO_SERVER);
        MainActivity activity = app.get();
        tap(activity, "initCbx");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.registerBtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.matchBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.picRegisterBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.picMatchBtn).getVisibility());
        // The same folder FileUtils.createDataFolder makes, checked on disk.
        assertTrue(new File(activity.getFilesDir(), "facedata/config").isDirectory());
        assertEquals("Face detected", text(activity, R.id.tipView));
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        // facerect holds x, y, width and height, as the indexing shows. face[0], face[1] + face[3]
        // / 2 is the middle of the box's left edge and must be green, while the box's centre must
        // not be, so only an outline is drawn.
        int[] face = ReflectionHelpers.getField(activity, "facerect");
        assertEquals(Color.GREEN, shown.getPixel(face[0], face[1] + face[3] / 2));
        assertTrue(Color.GREEN != shown.getPixel(face[0] + face[2] / 2, face[1] + face[3] / 2));
        AppLauncher.close(app);

        // A picture with no face leaves the tip at its searching text after initialising.
        System.setProperty("picture", "src/test/resources/flat.jpg");
        app = launch(NO_SERVER);
        tap(app.get(), "initCbx");
        assertEquals("Detecting face…", text(app.get(), R.id.tipView));
        AppLauncher.close(app);

        System.clearProperty("picture");
        // The size list of these parameters is what the next launched camera reads, and this block
        // relies on that; offered 320x240 and 800x600, the app takes 800x600. finally restores
        // 320x240 and 640x480 for the other tests' 640x480 preview.
        Camera.Parameters sizes = Camera.open(0).getParameters();
        shadowOf(sizes).initSupportedPreviewSizes();
        shadowOf(sizes).addSupportedPreviewSize(320, 240);
        shadowOf(sizes).addSupportedPreviewSize(800, 600);
        try
        {
            app = launch(NO_SERVER);
            tap(app.get(), "initCbx");
            assertEquals("Face detected", text(app.get(), R.id.tipView));
            shown = ((BitmapDrawable) ((ImageView) app.get().findViewById(R.id.imageView)).getDrawable()).getBitmap();
            // A width of 600, the frame's height, means the 800x600 frame is shown turned a
            // quarter, as a 600x800 bitmap; (599, 799) is its last pixel.
            assertEquals(600, shown.getWidth());
            assertEquals("The whole 800x600 frame is shown", 255, Color.alpha(shown.getPixel(599, 799)));
            AppLauncher.close(app);
        }
        finally
        {
            shadowOf(sizes).initSupportedPreviewSizes();
            shadowOf(sizes).addSupportedPreviewSize(320, 240);
            shadowOf(sizes).addSupportedPreviewSize(640, 480);
        }
    }

    @Test
    public void pauseStopsDetectingAndSurfaceDestroyedReleasesTheCameraUntilResumed() throws InterruptedException
    {
        ActivityController<MainActivity> app = launch(NO_SERVER);
        MainActivity activity = app.get();
        tap(activity, "initCbx");
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        SurfaceHolder holder = ((SurfaceView) activity.findViewById(R.id.surfaceView)).getHolder();
        // Pause and then surfaceDestroyed, as when the activity leaves; afterwards the camera must
        // be released and no longer previewing.
        app.pause();
        activity.surfaceDestroyed(holder);
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(shadowOf(camera).isPreviewing());
        // The first wait and idle let results posted before the pause land. Then tipView is
        // overwritten and a further 200 ms of real time pass, so a detection loop still running
        // would replace "paused".
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) activity.findViewById(R.id.tipView)).setText("paused");
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("paused", text(activity, R.id.tipView));

        // Resume and the surface callbacks are replayed by hand, as launch does, and settle waits
        // until detection reports a face again.
        app.resume();
        activity.surfaceCreated(holder);
        activity.surfaceChanged(holder, PixelFormat.RGBX_8888, 0, 0);
        settle(activity);
        assertEquals("Face detected", text(activity, R.id.tipView));
        AppLauncher.close(app);
    }
}
