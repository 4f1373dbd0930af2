/*
 * Drives ExampleActivity end to end under Robolectric. It starts a FeedbackServer on port 0 and
 * sets the garritro.server property to its URL before the activity is built, then clicks the
 * button and finds the dialog's power button. It holds that button for real time, runs the send
 * countdown in looper time, and polls until a toast appears. It then prints each request the
 * server logged, the metadata body, the uploaded audio sizes and the toast text. The server is
 * stopped in finally so it goes away even when a step throws.
 */
package com.garritro.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garritro.stubs.FeedbackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Runs the example under Robolectric against the feedback server stand-in:
 * mvn -B test -Dtest=FeedbackExample
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackExample {

    @Test
    public void run() throws Exception {
        FeedbackServer server = new FeedbackServer(0);
        System.setProperty("garritro.server", server.url());
        try {
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            System.out.println("Clicking \"" + activity.sendFeedbackButton.getText() + "\"");
            activity.sendFeedbackButton.performClick();
            // The click only queues the fragment transaction on the main looper. Idling runs it so
            // findFragmentByTag below can see the dialog.
            shadowOf(Looper.getMainLooper()).idle();

            DialogFragment dialog = (DialogFragment) activity.getFragmentManager()
                    .findFragmentByTag("feedback");
            View powerButton = findPowerButton((ViewGroup) dialog.getDialog().getWindow()
                    .getDecorView());
            System.out.println("Holding the power button for 2.5 s");
            touch(powerButton, MotionEvent.ACTION_DOWN);
            // This is a real sleep, not looper time, because the hold is measured in real time.
            // 2.5 s clears the 2 s below which a recording is dropped.
            Thread.sleep(2500);
            touch(powerButton, MotionEvent.ACTION_UP);

            System.out.println("Letting the send countdown run");
            // Five seconds of looper time run the send countdown. The upload then happens off the
            // main thread, so the loop keeps idling the looper every 50 ms, for up to 10 s, until
            // the listener's toast is posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            long deadline = System.currentTimeMillis() + 10000;
            while (ShadowToast.getTextOfLatestToast() == null
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }

            for (FeedbackServer.Received request : server.received) {
                System.out.println("Server received POST " + request.path
                        + " (X-Garritro-Apikey: " + request.apiKey
                        + ", X-Garritro-Appname: " + request.appName + ")");
                if (request.path.equals(FeedbackServer.CREATE)) {
                    System.out.println("  metadata: "
                            + new String(request.body, StandardCharsets.UTF_8));
                }
            }
            for (byte[] audio : server.uploads.values()) {
                System.out.println("  audio: " + audio.length + " bytes");
            }
            System.out.println("Listener: " + ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    /** The power button is the layout that holds the microphone, the only LinearLayout with a
     * single image in it. */
    private static View findPowerButton(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Searches depth first and returns the first LinearLayout whose only child is an
            // ImageView, or null when none matches.
            if (child instanceof LinearLayout && ((LinearLayout) child).getChildCount() == 1
                    && ((LinearLayout) child).getChildAt(0) instanceof android.widget.ImageView) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View found = findPowerButton((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the coordinates are zero. The event goes back
        // to the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
