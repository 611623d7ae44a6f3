/*
 * Each test gets a fresh FaceServer on a free port, so the face library starts empty, and launches
 * the app against it with the local launch, which also closes the app started before. Taps with a
 * text answer the id dialog, and status reads tipView2, where each job's outcome shows. stop
 * closes the last app before the server.
 */
package com.brarovik.faceidentifydemo;

import static com.brarovik.faceidentifydemo.AppLauncher.answer;
import static com.brarovik.faceidentifydemo.AppLauncher.settle;
import static com.brarovik.faceidentifydemo.AppLauncher.tap;
import static com.brarovik.faceidentifydemo.AppLauncher.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;

import stubs.FaceServer;

/** Register, match and clear, live and from a photo, against the face server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest
{
    private static final String FLAT = "src/test/resources/flat.jpg";
    private static final String OTHER_FACE = "src/test/resources/other.jpg";

    private FaceServer server;
    private ActivityController<MainActivity> app;

    @Before
    public void startServer() throws IOException
    {
        server = new FaceServer(0);
    }

    @After
    public void stop()
    {
        AppLauncher.close(app);
        server.stop();
        System.clearProperty("picture");
    }

    /** Starts the app on the picture (null: the placeholder face) against the server, closing one started before. */
    private MainActivity launch(String picture)
    {
        if (app != null)
        {
            AppLauncher.close(app);
        }
        if (picture != null)
        {
            System.setProperty("picture", picture);
        }
        app = AppLauncher.launch("http://127.0.0.1:" + server.port());
        return app.get();
    }

    private static String status(MainActivity activity)
    {
        return text(activity, R.id.tipView2);
    }

    @Test
    public void liveRegisterAsksForAnIdAndRegistersTheFace() throws InterruptedException
    {
        MainActivity activity = launch(null);
        tap(activity, "initCbx");
        // An empty answer leaves the id dialog open, so the tap's result ends with its hint.
        assertTrue(tap(activity, "registerBtn:").endsWith("dialog: please input user id"));
        // The picture changes while the dialog is open, and 100 ms of looper time plus 300 ms of
        // real time let new frames arrive. The match after registering then tells whether the face
        // kept was the one shown when the dialog opened.
        System.setProperty("picture", OTHER_FACE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(300);
        answer(activity, "alice");
        assertEquals("Register success: alice", status(activity));
        tap(activity, "matchBtn");
        assertEquals("The face shown when the dialog opened is registered", "No match", status(activity));

        AppLauncher.close(app);
        // Assigned to the field so that the next launch or stop closes it; no server answers at
        // this address, so registering fails.
        app = AppLauncher.launch("http://127.0.0.1:9");
        tap(app.get(), "initCbx");
        tap(app.get(), "registerBtn:dave");
        // The id dialog has been answered, so the latest dialog is the one shown while
        // registering.
        assertFalse("No server: the progress dialog closes", ShadowDialog.getLatestDialog().isShowing());

        activity = launch(FLAT);
        tap(activity, "initCbx");
        // No id is asked for, as the flat picture gives no face to register.
        tap(activity, "registerBtn");
        assertEquals("No face detected", status(activity));
    }

    @Test
    public void liveMatchKnowsTheRegisteredFaceOnly()
    {
        MainActivity activity = launch(null);
        tap(activity, "initCbx");
        tap(activity, "registerBtn:alice");
        tap(activity, "matchBtn");
        assertEquals("Match success: alice", status(activity));

        // Live frames switch to another face without relaunching; settle lets them reach the
        // detector before matching.
        System.setProperty("picture", OTHER_FACE);
        settle(activity);
        tap(activity, "matchBtn");
        assertEquals("No match", status(activity));
    }

    @Test
    public void photoRegisterRegistersAFaceAndRefusesAFlatPicture()
    {
        MainActivity activity = launch(null);
        tap(activity, "picRegisterBtn:bob");
        assertEquals("Register success: bob", status(activity));

        activity = launch(FLAT);
        tap(activity, "picRegisterBtn:carol");
        assertEquals("Face quality too low", status(activity));
    }

    @Test
    public void photoMatchFindsThePhotoRegisteredFace()
    {
        MainActivity activity = launch(null);
        tap(activity, "picRegisterBtn:bob");
        tap(activity, "picMatchBtn");
        assertEquals("Match success: bob", status(activity));
    }

    @Test
    public void clearEmptiesTheLibraryAndClearsWhenThereIsNone()
    {
        MainActivity activity = launch(null);
        tap(activity, "picRegisterBtn:bob");
        tap(activity, "clearBtn");
        assertEquals("Face library cleared", status(activity));
        tap(activity, "picMatchBtn");
        assertEquals("No match", status(activity));
        // A second clear, with the library already empty, still reports success rather than an
        // error.
        tap(activity, "clearBtn");
        assertEquals("Face library cleared", status(activity));
    }
}
