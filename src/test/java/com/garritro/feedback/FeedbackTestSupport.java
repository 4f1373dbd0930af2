package com.garritro.feedback;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garritro.Garritro;
import com.garritro.feedback.api.Client;
import com.garritro.feedback.db.DBHelper;
import com.garritro.feedback.res.Layouts;
import com.garritro.stubs.FeedbackServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Shared set-up: the feedback server stand-in, which Api.SERVER points at, a plain host activity,
 * and a reset of the library's singletons and FeedbackInfo's static fields between tests.
 */
public abstract class FeedbackTestSupport {

    protected static FeedbackServer server = startServer(0);

    protected Activity activity;
    protected final CountDownLatch submitted = new CountDownLatch(1);

    static FeedbackServer startServer(int port) {
        try {
            FeedbackServer started = new FeedbackServer(port);
            System.setProperty("garritro.server", started.url());
            return started;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUpActivity() throws Exception {
        reset();
        server.received.clear();
        server.uploads.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void resetLibrary() throws Exception {
        DBHelper.getInstance(activity).close();
        reset();
    }

    private static void reset() throws Exception {
        setStatic(DBHelper.class, "instance", null);
        setStatic(Recorder.class, "instance", null);
        setStatic(Client.class, "apiClient", null);
        for (String name : new String[] {"appName", "apiKey", "userEmail",
                "onFeedbackSubmittedListener", "deviceName", "osVersion"}) {
            setStatic(FeedbackInfo.class, name, null);
        }
        setStatic(FeedbackInfo.class, "customKeys", new HashMap<String, String>());
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A feedback-submitted listener that counts submitted down. */
    protected Garritro.OnFeedbackSubmittedListener countingListener() {
        return new Garritro.OnFeedbackSubmittedListener() {
            public void onFeedbackSubmitted() {
                submitted.countDown();
            }
        };
    }

    /** The fragment that show() put up under the tag "feedback", or null. */
    FeedbackDialogFragment shownFragment() {
        shadowOf(Looper.getMainLooper()).idle();
        return (FeedbackDialogFragment) activity.getFragmentManager()
                .findFragmentByTag(FeedbackDialogFragment.FEEDBACK_TAG);
    }

    /** The layout that a FeedbackDialogFragment or FeedbackDialogCompat built. */
    static Layouts.FeedbackDialogLayout layoutOf(Object dialog) throws Exception {
        Field field = dialog.getClass().getDeclaredField("dialogLayout");
        field.setAccessible(true);
        return (Layouts.FeedbackDialogLayout) field.get(dialog);
    }

    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Holds the view for over 2 s of real time, which Recorder times, then releases it. */
    static void hold(View view) throws InterruptedException {
        touch(view, MotionEvent.ACTION_DOWN);
        Thread.sleep(2100);
        touch(view, MotionEvent.ACTION_UP);
    }

    static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
