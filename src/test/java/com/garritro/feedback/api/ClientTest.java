/*
 * Drives Client.uploadFeedback against the inherited loopback server, with feedback rows written
 * straight into DBHelper. Each test stores one row whose server id and file path pick the branch:
 * no id with a missing file, a held id with a missing file, a server that is down, a forced
 * longest backoff, or the "error" id with a real file. Outcomes are read from server.received,
 * from the count of unuploaded rows, and from the submitted signal awaited after the listener set
 * in add.
 */
package com.garritro.feedback.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.garritro.feedback.FeedbackInfo;
import com.garritro.feedback.FeedbackTestSupport;
import com.garritro.feedback.db.DBHelper;
import com.garritro.stubs.FeedbackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ClientTest extends FeedbackTestSupport {

    /**
     * Only serverId and path change between tests; every other column gets the same fixed value.
     */
    private void add(String serverId, String path) {
        FeedbackInfo.setApiKey("key");
        FeedbackInfo.setFeedbackSubmittedListener(countingListener());
        DBHelper.getInstance(activity).createFeedbackEntry(serverId, "app", "ann@example.com",
                "en_US", "Acme X1", "Android", "15", 100, 104, "{}", path, false);
    }

    /**
     * Closes the cursor after counting, so no cursor stays open between calls.
     */
    private int entries() {
        Cursor cursor = DBHelper.getInstance(activity).getUnuploadedFeedback();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void missingFileWithoutServerIdIsDroppedUnsent() throws Exception {
        add(null, new File(activity.getFilesDir(), "gone.m4a").getPath());
        Client.getInstance(activity).uploadFeedback();
        assertEquals(0, entries());
        // Gives any background request time to arrive before the check that none did.
        Thread.sleep(200);
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void missingFileWithServerIdPostsOnlyMetadata() throws Exception {
        // The server only answers 201 to create when each row's id names an upload it holds, so
        // s-1 must be put there first.
        server.uploads.put("s-1", new byte[1]);
        add("s-1", new File(activity.getFilesDir(), "gone.m4a").getPath());
        Client.getInstance(activity).uploadFeedback();
        assertTrue(submitted.await(10, TimeUnit.SECONDS));
        assertEquals(1, server.received.size());
        // Only the create request is sent; the missing file is never uploaded.
        assertEquals(FeedbackServer.CREATE, server.received.get(0).path);
        assertEquals(0, entries());
    }

    @Test
    public void networkErrorOnMetadataSchedulesRetry() throws Exception {
        // Keeps the port so that a retry sent to the old address reaches the restarted server.
        int port = URI.create(server.url()).getPort();
        server.stop();
        try {
            add("s-1", new File(activity.getFilesDir(), "gone.m4a").getPath());
            Client.getInstance(activity).uploadFeedback();
            assertTrue(awaitRetryPending());
        } finally {
            // Restarting in finally leaves a server running even when the assertion above fails.
            server = startServer(port);
        }
        // The restarted server holds no uploads, so s-1 is registered only now, after the failed
        // attempt.
        server.uploads.put("s-1", new byte[1]);
        assertTrue(awaitSubmittedThroughRetries());
    }

    @Test
    public void longestBackoffIsCappedAtAnHour() throws Exception {
        Client client = Client.getInstance(activity);
        setField(Client.class, client, "tries", 12);
        // The 13th failure in a row draws the most of its 8,190 five-minute slots.
        setField(Client.class, client, "rand", new Random() {
            @Override
            public int nextInt(int bound) {
                return bound - 1;
            }
        });
        add("s-1", new File(activity.getFilesDir(), "gone.m4a").getPath());
        client.uploadFeedback();
        assertTrue(awaitRetryPending());
        Thread.sleep(500);
        // s-1 is not yet held, so create is refused; exactly one request arrives and a retry stays
        // pending.
        assertEquals(1, server.received.size());

        server.uploads.put("s-1", new byte[1]);
        // One hour of clock time is enough to fire the retry, so the longest delay stays within an
        // hour even though that many five-minute slots would run far past it.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        assertTrue(submitted.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void errorServerIdUploadsTheFileAgain() throws Exception {
        File file = new File(activity.getFilesDir(), "kept.m4a");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        add("error", file.getPath());
        Client.getInstance(activity).uploadFeedback();
        assertTrue(submitted.await(10, TimeUnit.SECONDS));
        assertEquals(FeedbackServer.UPLOAD, server.received.get(0).path);
        // The decoded upload holds the file's three bytes, so the whole file was sent.
        assertEquals(3, server.uploads.values().iterator().next().length);
        // The local file is removed once the feedback has been submitted.
        assertFalse(file.exists());
    }
}
