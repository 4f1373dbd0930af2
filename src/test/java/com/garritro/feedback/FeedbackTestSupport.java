/*
 * Gives each test a fresh host activity and an empty request log on one shared server. Between
 * tests it closes the database and uses reflection to null the library's singletons and static
 * fields. The helpers build on the same reflection and on Robolectric's looper and clock. They
 * read a dialog's layout or send timer, watch Client's retry flag and retry threads, and simulate
 * presses held for real time.
 */
package com.garritro.feedback;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.CountDownTimer;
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
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Shared set-up: the feedback server stand-in, which Api.SERVER points at, a plain host activity,
 * and a reset of the library's singletons and FeedbackInfo's static fields between tests.
 */
public abstract class FeedbackTestSupport {

    /**
     * Started once when the class loads, on port 0, and shared by all tests.
     * stoppedServerKeepsEntryAndRetries replaces it with a new server on the same port.
     */
    protected static FeedbackServer server = startServer(0);

    protected Activity activity;
    /**
     * JUnit makes a new test object for every test, so each test gets a new latch that one
     * listener call releases.
     */
    protected final CountDownLatch submitted = new CountDownLatch(1);

    protected static FeedbackServer startServer(int port) {
        try {
            FeedbackServer started = new FeedbackServer(port);
            // The property is set on every start, so it always names the latest server.
            System.setProperty("garritro.server", started.url());
            return started;
        } catch (IOException e) {
            // A static field initializer cannot throw the checked IOException, so it is rethrown
            // as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUpActivity() throws Exception {
        // reset() also runs before each test, not only after, so every test starts with the
        // singletons nulled.
        reset();
        server.received.clear();
        server.uploads.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void resetLibrary() throws Exception {
        // Closes the database the singleton holds before reset() drops the reference to it.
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
        // customKeys gets an empty map rather than null, unlike the other FeedbackInfo fields.
        setStatic(FeedbackInfo.class, "customKeys", new HashMap<String, String>());
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        setField(type, null, name, value);
    }

    /** Sets a private field of owner, or a static one where owner is null. */
    protected static void setField(Class<?> type, Object owner, String name, Object value)
            throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // With a null owner, Field.set writes the static field; a null owner for an instance field
        // throws.
        field.set(owner, value);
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
        // Idles the main looper first, so any pending add or remove transaction has run before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return (FeedbackDialogFragment) activity.getFragmentManager()
                .findFragmentByTag(FeedbackDialogFragment.FEEDBACK_TAG);
    }

    protected static Object fieldOf(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, not its superclasses, so the field
        // must be declared on the exact class of owner.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The layout that a FeedbackDialogFragment or FeedbackDialogCompat built. */
    static Layouts.FeedbackDialogLayout layoutOf(Object dialog) throws Exception {
        return (Layouts.FeedbackDialogLayout) fieldOf(dialog, "dialogLayout");
    }

    /** Whether the send countdown of a FeedbackDialogFragment or FeedbackDialogCompat runs. */
    static boolean sendTimerRunning(Object dialog) throws Exception {
        return shadowOf((CountDownTimer) fieldOf(dialog, "sendTimer")).hasStarted();
    }

    /** Waits for Client.retryDelayed to have a retry pending. */
    protected static boolean awaitRetryPending() throws Exception {
        Client client = Client.getInstance(null);
        // Polls every 50 ms, at most 100 times, so it gives up after about 5 s and returns the
        // flag's last value.
        for (int i = 0; i < 100 && !(Boolean) fieldOf(client, "pendingRetry"); i++) {
            Thread.sleep(50);
        }
        return (Boolean) fieldOf(client, "pendingRetry");
    }

    /** Moves the clock on until the listener is called, so that a pending retry runs. */
    protected boolean awaitSubmittedThroughRetries() throws InterruptedException {
        for (int i = 0; i < 100 && submitted.getCount() > 0; i++) {
            // Each step moves Robolectric's clock on by an hour so any pending retry delay has
            // passed, then waits up to 100 ms of real time for the listener. The 100 steps cap the
            // wait near 10 s.
            ShadowSystemClock.advanceBy(Duration.ofHours(1));
            submitted.await(100, TimeUnit.MILLISECONDS);
        }
        return submitted.getCount() == 0;
    }

    /** The threads alive that Client started to run retries. */
    protected static int retryThreads() {
        int alive = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Counts threads by name only, so any live thread named "retry" is included.
            alive += thread.getName().equals("retry") ? 1 : 0;
        }
        return alive;
    }

    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Holds the view for over 2 s of real time, which Recorder times, then releases it. */
    static void hold(View view) throws InterruptedException {
        // 2100 ms leaves a 100 ms margin over the 2 s that Recorder needs.
        hold(view, 2100);
    }

    /** Holds the view for the given real time, then releases it. */
    static void hold(View view, long millis) throws InterruptedException {
        touch(view, MotionEvent.ACTION_DOWN);
        Thread.sleep(millis);
        touch(view, MotionEvent.ACTION_UP);
    }

    static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
