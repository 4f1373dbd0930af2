/*
 * Follows a recording from press to delivery. Holding the power button records, and releasing it
 * stores a database row and an audio file and starts a 5-second send countdown. When the countdown
 * ends, the audio is uploaded, the metadata is posted and both row and file are deleted. Other
 * tests cover recordings under 2 s, the 30-second limit, cancelling by button or back key, leaving
 * the app, a stopped server with retries, a stored server id and the compat dialog. Real sleeps
 * supply the time Recorder measures, and looper idling drives the timers.
 */
package com.garritro.feedback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.garritro.Garritro;
import com.garritro.feedback.db.DBHelper;
import com.garritro.feedback.res.Animations;
import com.garritro.feedback.res.Layouts;
import com.garritro.stubs.FeedbackServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecordAndSendTest extends FeedbackTestSupport {

    /**
     * Sets an email, an int and a bool custom key, plus the counting listener, so tests can check
     * the stored row and wait on submitted.
     */
    private Layouts.FeedbackDialogLayout showDialog() throws Exception {
        Garritro.createFeedbackDialog(activity).withApiKey("key").forUser("ann@example.com")
                .setInt("level", 7).setBool("paid", true)
                .setOnFeedbackSubmittedListener(countingListener()).show();
        return layoutOf(shownFragment());
    }

    private Cursor entries() {
        return DBHelper.getInstance(activity).getUnuploadedFeedback();
    }

    /**
     * Asserts that exactly one unuploaded row exists and returns its audio file path, closing the
     * cursor.
     */
    private String onlyEntryPath() {
        Cursor cursor = entries();
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        String path = cursor.getString(cursor.getColumnIndex("filepath"));
        cursor.close();
        return path;
    }

    private void assertNothingLeft(String path) {
        Cursor cursor = entries();
        assertEquals(0, cursor.getCount());
        cursor.close();
        // Requires that no unuploaded row remains and that the audio file itself is gone from
        // disk.
        assertFalse(new File(path).exists());
    }

    @Test
    public void holdingRecordsAndReleasingStoresEntryAndStartsSendCountdown() throws Exception {
        // Granting VIBRATE lets the 200 ms vibration on release be checked at the end.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.VIBRATE");
        Layouts.FeedbackDialogLayout layout = showDialog();
        // The timer shows the 30-second limit before the hold and counts down once recording
        // starts.
        assertEquals("30", layout.timer_time.getText().toString());
        touch(layout.power_button_white, MotionEvent.ACTION_DOWN);
        assertTrue(Recorder.getInstance(activity).isRecording());
        assertTrue(Animations.alpha_loop.isStarted());
        assertEquals(layout.microphone_imageview_white, Animations.alpha_loop.getTarget());
        idle(1);
        // Robolectric moves its clock on further while the flashing animation runs.
        assertTrue(Integer.parseInt(layout.timer_time.getText().toString()) < 30);
        // A real sleep makes the recorded span pass 2 s, because idle(1) above does not advance
        // real time.
        Thread.sleep(2100);
        touch(layout.power_button_white, MotionEvent.ACTION_UP);

        assertFalse(Recorder.getInstance(activity).isRecording());
        assertFalse(Animations.alpha_loop.isStarted());
        Cursor cursor = entries();
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("ann@example.com", cursor.getString(cursor.getColumnIndex("user_email")));
        assertEquals(FeedbackInfo.getAppName(), cursor.getString(cursor.getColumnIndex("app")));
        assertEquals("Android", cursor.getString(cursor.getColumnIndex("os_type")));
        assertEquals(FeedbackInfo.getLocale(), cursor.getString(cursor.getColumnIndex("user_language")));
        assertEquals(FeedbackInfo.getDeviceType(), cursor.getString(cursor.getColumnIndex("device")));
        assertEquals(FeedbackInfo.getOSVersion(), cursor.getString(cursor.getColumnIndex("os_version")));
        assertTrue(cursor.getLong(cursor.getColumnIndex("end_time"))
                - cursor.getLong(cursor.getColumnIndex("start_time")) >= 2);
        // Custom values are stored as JSON strings, so setInt 7 and setBool true come back as "7"
        // and "true".
        JsonObject keys = JsonParser.parseString(
                cursor.getString(cursor.getColumnIndex("custom_keys"))).getAsJsonObject();
        assertEquals("7", keys.get("level").getAsString());
        assertEquals("true", keys.get("paid").getAsString());
        assertTrue(new File(cursor.getString(cursor.getColumnIndex("filepath"))).length() > 0);
        cursor.close();

        assertEquals(View.GONE, layout.instructions.getVisibility());
        assertEquals(View.GONE, layout.power_button_white.getVisibility());
        assertEquals(View.VISIBLE, layout.time_to_send_label.getVisibility());
        // After release, the timer switches to the 5-second send countdown.
        assertEquals("5", layout.timer_time.getText().toString());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void sendCountdownUploadsPostsMetadataAndDeletesEntry() throws Exception {
        Layouts.FeedbackDialogLayout layout = showDialog();
        hold(layout.power_button_white);
        String path = onlyEntryPath();
        byte[] audio = Files.readAllBytes(new File(path).toPath());

        idle(5);
        // The upload happens off the main thread, so after idling through the countdown the test
        // waits in real time for the listener.
        assertTrue(submitted.await(10, TimeUnit.SECONDS));

        // The upload comes first. The metadata row posted next carries the id the server stored
        // the audio under, along with the local file path.
        assertEquals(2, server.received.size());
        FeedbackServer.Received upload = server.received.get(0);
        assertEquals(FeedbackServer.UPLOAD, upload.path);
        assertEquals("key", upload.apiKey);
        assertEquals(FeedbackInfo.getAppName(), upload.appName);
        String serverId = server.uploads.keySet().iterator().next();
        assertArrayEquals(audio, server.uploads.get(serverId));
        FeedbackServer.Received create = server.received.get(1);
        assertEquals(FeedbackServer.CREATE, create.path);
        JsonObject row = JsonParser.parseString(new String(create.body, "UTF-8"))
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(serverId, row.get("id").getAsString());
        assertEquals(path, row.get("filepath").getAsString());
        assertNothingLeft(path);
        assertEquals(null, shownFragment());
    }

    @Test
    public void shortRecordingIsDeletedAndNothingSent() throws Exception {
        // 100 ms is under the 2 s minimum. A row is still stored at first, but it and its file are
        // deleted when the countdown ends, and no request is sent.
        hold(showDialog().power_button_white, 100);
        String path = onlyEntryPath();

        idle(5);
        assertNothingLeft(path);
        // Waits in real time so that a send started off the main thread would have reached the
        // server.
        Thread.sleep(200);
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void recordingStopsByItselfAfter30Seconds() throws Exception {
        Layouts.FeedbackDialogLayout layout = showDialog();
        touch(layout.power_button_white, MotionEvent.ACTION_DOWN);
        // 20 s of looper time, below the 30 s limit, leaves the recorder running. The next 10 s
        // reach the limit, and recording stops and moves to the send countdown as if released.
        idle(20);
        assertTrue(Recorder.getInstance(activity).isRecording());

        idle(10);
        assertFalse(Recorder.getInstance(activity).isRecording());
        onlyEntryPath();
        assertEquals(View.VISIBLE, layout.time_to_send_label.getVisibility());
        assertEquals("5", layout.timer_time.getText().toString());
    }

    @Test
    public void cancelOrBackKeyWhileRecordingOrDuringCountdownDeletesEntry() throws Exception {
        // Four runs: cancel button or back key, each while still recording and again during the
        // send countdown. Every run must leave no row, file, send timer or fragment.
        for (boolean backKey : new boolean[] {false, true}) {
            for (boolean duringCountdown : new boolean[] {false, true}) {
                Layouts.FeedbackDialogLayout layout = showDialog();
                FeedbackDialogFragment fragment = shownFragment();
                touch(layout.power_button_white, MotionEvent.ACTION_DOWN);
                Thread.sleep(100);
                if (duringCountdown) {
                    touch(layout.power_button_white, MotionEvent.ACTION_UP);
                    idle(2);
                }
                // The path is read before cancelling, because the cancel deletes the file it
                // names.
                String path = Recorder.getInstance(activity).lastFeedbackPath;
                if (backKey) {
                    fragment.getDialog().onBackPressed();
                } else {
                    layout.cancel_button.performClick();
                }

                assertEquals(null, shownFragment());
                assertFalse(Recorder.getInstance(activity).isRecording());
                assertFalse(sendTimerRunning(fragment));
                assertNothingLeft(path);
            }
        }
        // Idles past any countdown to show that none of the cancelled runs sends anything later.
        idle(5);
        Thread.sleep(200);
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void leavingTheAppDuringCountdownStillDeletesOrSends() throws Exception {
        // The 100 ms hold must still be deleted, and the 2100 ms hold still sent, after the host
        // activity is paused, saved and stopped mid-countdown.
        for (long heldMillis : new long[] {100, 2100}) {
            ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
            activity = controller.get();
            hold(showDialog().power_button_white, heldMillis);
            String path = onlyEntryPath();
            // The state is saved before stop, as happens when the app goes to the background.
            controller.pause().saveInstanceState(new Bundle()).stop();

            idle(5);
            if (heldMillis > 2000) {
                assertTrue(submitted.await(10, TimeUnit.SECONDS));
            }
            assertNothingLeft(path);
        }
    }

    @Test
    public void stoppedServerKeepsEntryAndRetries() throws Exception {
        // Counts the retry threads already alive from earlier tests, so the final check compares
        // against this baseline.
        int threads = retryThreads();
        int port = URI.create(server.url()).getPort();
        // With the server down the send fails, and the row and its file must stay while a retry is
        // pending.
        server.stop();
        try {
            hold(showDialog().power_button_white);
            String path = onlyEntryPath();
            idle(5);
            assertTrue(awaitRetryPending());
            assertEquals(path, onlyEntryPath());
            assertTrue(new File(path).exists());
        } finally {
            // Restarted in finally on the same port, so the pending retry reaches it and later
            // tests get a live server even if an assertion failed.
            server = startServer(port);
        }
        assertTrue(awaitSubmittedThroughRetries());
        assertEquals(1, server.uploads.size());
        // Retry threads can take a moment to end after the listener fires, so this waits up to
        // about 1 s for the count to fall back to the baseline.
        for (int i = 0; i < 50 && retryThreads() > threads; i++) {
            Thread.sleep(20);
        }
        assertTrue(retryThreads() <= threads);
    }

    @Test
    public void storedServerIdPostsOnlyMetadataAndAnErrorAnswerRetries() throws Exception {
        hold(showDialog().power_button_white);
        DBHelper db = DBHelper.getInstance(activity);
        // A stored server id makes the send skip the upload and post only the metadata. The server
        // does not hold this id yet, so that post fails and a retry is left pending.
        db.setServerId(db.getIdByFilePath(onlyEntryPath()), "held-by-server");

        idle(5);
        assertTrue(awaitRetryPending());
        onlyEntryPath();

        // Putting the id into the server's uploads lets the next retry's metadata post succeed.
        server.uploads.put("held-by-server", new byte[1]);
        assertTrue(awaitSubmittedThroughRetries());
        // Every request, failed or not, must have been the metadata post; none may be an upload.
        for (FeedbackServer.Received request : server.received) {
            assertEquals(FeedbackServer.CREATE, request.path);
        }
    }

    @Test
    public void compatDialogHoldsSendsAndCancels() throws Exception {
        FeedbackDialogCompat dialog = new FeedbackDialogCompat(activity, "Tell us",
                Color.parseColor("#336699"), "Hold me");
        // What Garritro.show() sets before it builds this dialog on versions before Honeycomb.
        FeedbackInfo.setApiKey("key");
        FeedbackInfo.setFeedbackSubmittedListener(countingListener());
        dialog.show();
        Layouts.FeedbackDialogLayout layout = layoutOf(dialog);
        hold(layout.power_button_white);
        String sent = onlyEntryPath();
        assertEquals(View.VISIBLE, layout.time_to_send_label.getVisibility());
        idle(5);
        assertTrue(submitted.await(10, TimeUnit.SECONDS));
        // The compat dialog closes itself after a successful send.
        assertFalse(dialog.isShowing());
        assertNothingLeft(sent);
        assertEquals(1, server.uploads.size());

        // A second compat dialog, cancelled while recording, must stop its send timer and delete
        // its entry.
        dialog = new FeedbackDialogCompat(activity, "Tell us", Color.BLUE, "Hold me");
        dialog.show();
        layout = layoutOf(dialog);
        touch(layout.power_button_white, MotionEvent.ACTION_DOWN);
        Thread.sleep(100);
        String cancelled = Recorder.getInstance(activity).lastFeedbackPath;
        layout.cancel_button.performClick();
        assertFalse(dialog.isShowing());
        assertFalse(sendTimerRunning(dialog));
        assertNothingLeft(cancelled);
    }
}
