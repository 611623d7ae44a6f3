/*
 * launch builds MainActivity from an Intent carrying ipaddr and walks its SurfaceView's fake
 * holder through created and changed. tap clicks a view found by its id name and hands any text to
 * answer, and close takes the activity down in reverse. Only settle lets time pass: it pumps
 * Robolectric's main looper and sleeps real time so the app's threads can post back. Every method
 * shares that looper and ShadowDialog's list of shown dialogs.
 */
package com.brarovik.faceidentifydemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app: MainActivity in Robolectric, its host here, doing the host's part and no more (the launching
 * Intent, the surface callbacks, the taps, pause and destroy). Run it with
 * mvn -q test -Dtest=AppLauncher -Dpicture=FILE -Dipaddr=URL -Dtaps=T1,T2,...
 * where a tap is a view id that is clicked, or id:TEXT, which clicks it, types TEXT into the dialog that opens and
 * presses OK. After each tap it prints the tap, tipView, tipView2, tipView3 and the hint of a dialog still open;
 * at the end it saves the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
    @Test
    public void start() throws Exception
    {
        // Without -Dipaddr the app is pointed at FaceServer.main's default port on the loopback
        // address.
        ActivityController<MainActivity> app = launch(System.getProperty("ipaddr", "http://127.0.0.1:8082"));
        // An empty property or a doubled comma yields empty taps, which are skipped.
        for (String tap : System.getProperty("taps", "").split(","))
        {
            if (!tap.isEmpty())
            {
                System.out.println(tap(app.get(), tap));
            }
        }
        View window = app.get().getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The path is relative to the working directory, so the target folder must exist there or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        close(app);
    }

    /** Launches MainActivity with the server address, and creates its surface. */
    static ActivityController<MainActivity> launch(String ipaddr)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("ipaddr", ipaddr);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle(app.get());
        SurfaceView surfaceView = app.get().findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        // Each callback registered on the fake holder is told surfaceCreated, then surfaceChanged
        // below with the view's size, the order a real surface reports them in.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
        {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBX_8888, surfaceView.getWidth(), surfaceView.getHeight());
        settle(app.get());
        return app;
    }

    /** Pauses the activity, destroys its surface, then stops and destroys it. */
    static void close(ActivityController<MainActivity> app)
    {
        // Pause comes before surfaceDestroyed, and stop and destroy come after it, which is launch
        // in reverse.
        app.pause();
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) app.get().findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
        {
            callback.surfaceDestroyed(holder);
        }
        app.stop().destroy();
    }

    /** Clicks the view that the tap names, answers its dialog where it gives a text, and says what shows then. */
    static String tap(MainActivity activity, String tap)
    {
        // A limit of 2 keeps later colons in the text, and registerBtn: gives an empty text, so an
        // empty id is typed and OK is pressed.
        String[] parts = tap.split(":", 2);
        // getIdentifier finds the id by name at run time; an unknown name gives 0, which matches
        // no view.
        activity.findViewById(activity.getResources().getIdentifier(parts[0], "id", activity.getPackageName()))
                .performClick();
        settle(activity);
        if (parts.length == 2)
        {
            answer(activity, parts[1]);
        }
        AlertDialog dialog = idDialog();
        return tap + " | " + state(activity)
                + (dialog == null ? "" : " | dialog: " + editText(dialog.getWindow().getDecorView()).getHint());
    }

    /** Types the id into the open dialog, if one is open, and presses OK. */
    static void answer(MainActivity activity, String id)
    {
        AlertDialog dialog = idDialog();
        if (dialog != null)
        {
            editText(dialog.getWindow().getDecorView()).setText(id);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle(activity);
        }
    }

    static String text(MainActivity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String state(MainActivity activity)
    {
        return text(activity, R.id.tipView) + " | " + text(activity, R.id.tipView2) + " | "
                + text(activity, R.id.tipView3);
    }

    /**
     * Runs the main looper and lets the app's threads work until a dialog asks for an id, or until what shows has
     * stood still for half a second with no work going on (tipView2 ending in … before tipView3 shows the time);
     * 20 seconds at most.
     */
    static void settle(MainActivity activity)
    {
        String last = null;
        // A step is 50 ms of looper time plus 50 ms of real time, so 400 steps cap the wait near
        // 20 seconds and 10 unchanged steps in a row make the half second.
        for (int step = 0, still = 0; step < 400 && still < 10; step++)
        {
            // idleFor runs tasks due within 50 ms of looper time, delayed posts included; the
            // sleep gives the app's threads real time, and idle runs what they posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // An id dialog returns at once, before the screen is still, so tap can answer it.
            if (idDialog() != null)
            {
                return;
            }
            String now = state(activity);
            boolean working = text(activity, R.id.tipView2).endsWith("…") && text(activity, R.id.tipView3).isEmpty();
            // Example: the same texts from step 3 on, with no work, give still 1 at step 4 and 10
            // at step 13, ending the loop.
            still = now.equals(last) && !working ? still + 1 : 0;
            last = now;
        }
    }

    /** The open dialog that asks for a user id, or null. */
    static AlertDialog idDialog()
    {
        // The first open AlertDialog holding an EditText wins, in the order shown; isShowing skips
        // dismissed ones, and the EditText check skips dialogs without a text field, such as a
        // progress dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if (dialog.isShowing() && dialog instanceof AlertDialog && editText(dialog.getWindow().getDecorView()) != null)
            {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /**
     * Searches depth-first for the first EditText in child order; null when the tree has none.
     */
    private static EditText editText(View view)
    {
        if (view instanceof EditText)
        {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }
}
