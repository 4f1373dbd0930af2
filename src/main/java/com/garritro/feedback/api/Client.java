/*
 * Moves stored feedback from the local database to the server. uploadFeedback walks the unuploaded
 * rows and either uploads each audio file through Api or, when a server id is already stored, goes
 * straight to the metadata step. A 200 file upload stores the server id and posts the row as JSON.
 * A 201 metadata reply marks the row uploaded, deletes its file and row, and notifies the app's
 * listener. Any failure schedules one delayed rerun of the whole pass.
 */
package com.garritro.feedback.api;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;

import com.garritro.feedback.FeedbackInfo;
import com.garritro.feedback.Logger;
import com.garritro.feedback.db.CursorSerializer;
import com.garritro.feedback.db.DBContract;
import com.garritro.feedback.db.DBHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Random;

public class Client extends Callbacks {

    private static final int FEEDBACK_RETRY_DELAY = 5 * 60 * 1000;
    private static final int MAX_BACKOFF = 60 * 60 * 1000;

    private static Client apiClient;
    private Gson feedbackSerializer;
    private DBHelper dbHelper;
    private Random rand;
    /**
     * True from scheduling a retry until that retry starts running, so failures arriving in
     * between add no second retry.
     */
    private boolean pendingRetry;
    /**
     * Counts failures since the last metadata success; each retry raises it and so widens the
     * backoff range.
     */
    private int tries;

    public static Client getInstance(Context context) {
        if (apiClient == null)
            apiClient = new Client(context);
        return apiClient;
    }

    private Client(Context context) {
        dbHelper = DBHelper.getInstance(context);
        GsonBuilder feedbackBuilder = new GsonBuilder();
        // Cursor values go through CursorSerializer, so a cursor on one row can be serialized as
        // the metadata JSON.
        feedbackBuilder.registerTypeAdapter(Cursor.class, new CursorSerializer(dbHelper));
        feedbackSerializer = feedbackBuilder.create();
        rand = new Random();
    }

    public void uploadFeedback() {
        Cursor cachedFeedback = dbHelper.getUnuploadedFeedback();
        if (cachedFeedback.getCount() <= 0) {
            Logger.LOGI("No unuploaded feedback.");
            cachedFeedback.close();
            return;
        }
        try {
            while (cachedFeedback.moveToNext()) {
                int pathIndex = cachedFeedback.getColumnIndex(DBContract.FeedbackEntry.COLUMN_NAME_FILEPATH);
                int idIndex = cachedFeedback.getColumnIndex(DBContract.FeedbackEntry._ID);
                String filepath = cachedFeedback.getString(pathIndex);
                int id = cachedFeedback.getInt(idIndex);
                // A server id other than "error" means the audio reached the server before but its
                // metadata did not, so the pass resumes at the metadata step instead of sending
                // the file again.
                String serverId = dbHelper.getServerId(id);
                if (serverId != null && !serverId.equals("error")) {
                    onFileUploaded(Api.RESPONSE_OK, id, serverId);
                } else {
                    Api.uploadFile(id, filepath, this);
                }
            }
        } catch (Exception ee) {
            Logger.LOGE("Could not execute API upload call", ee);
        } finally {
            cachedFeedback.close();
        }
    }

    /**
     * Negative ids are ignored. The file is deleted first and then the row, which is removed even
     * if the file was already gone.
     */
    public void deleteFeedback(int id) {
        if (id < 0) return;
        String path = dbHelper.getFilePathById(id);
        File file = new File(path);
        if (file.exists()) {
            Logger.LOGD("Deleting file " + path);
            file.delete();
        } else {
            Logger.LOGD("No file at " + path);
        }
        dbHelper.deleteMetadataById(id);
    }

    public void deleteFeedback(String filepath) {
        if (filepath == null || filepath.equals("")) return;
        File file = new File(filepath);
        if (file.exists()) {
            Logger.LOGD("Deleting file " + filepath);
            file.delete();
        } else {
            Logger.LOGD("No file at " + filepath);
        }
        dbHelper.deleteMetadataById(dbHelper.getIdByFilePath(filepath));
    }

    /**
     * The row is marked uploaded and then deleted along with its file by deleteFeedback.
     */
    private void markUploaded(int id) {
        dbHelper.markUploadedById(id);
        deleteFeedback(id);
    }

    protected @Override void onFileUploaded(int respCode, int id, String serverFeedbackId) {

        Logger.LOGD("onFileUploaded " + respCode);

        if (respCode == Api.RESPONSE_OK) {

            // The server id is stored before the metadata post, so if that post fails the next
            // pass skips the file upload.
            dbHelper.setServerId(id, serverFeedbackId);
            Cursor cursor = dbHelper.getCursorById(id);

            // The TypeToken makes Gson pick the adapter registered for Cursor instead of going by
            // the cursor's runtime class.
            Type cursorType = new TypeToken<Cursor>() {}.getType();
            String metadataJsonString = feedbackSerializer.toJson(cursor, cursorType);
            cursor.close();

            Api.postMetadata(metadataJsonString, id, this);
        } else {
            Logger.LOGE("Could not upload feedback.");
            retryDelayed();
        }
    }

    /**
     * Called synchronously from Api.uploadFile. If a server id is stored, the audio already
     * reached the server and only the metadata is posted; otherwise the row is deleted and not
     * retried.
     */
    protected @Override void onFileNotFound(int localId, String filepath) {
        Logger.LOGE("tried to upload a file that doesn't exist!");
        String serverId = dbHelper.getServerId(localId);
        if (serverId != null && !serverId.equals("error")) {
            onFileUploaded(Api.RESPONSE_OK, localId, serverId);
        } else {
            dbHelper.deleteMetadataById(localId);
        }
    }

    protected @Override void onMetadataUploaded(int respCode, int uploadedFeedbackId) {

        Logger.LOGD("onMetadataUploaded");

        // Only 201 counts as success; a 200 or a -1 also leads to a retry.
        if (respCode == Api.RESPONSE_CREATED) {
            // Resetting tries makes the next failure start again from an immediate retry.
            resetUploadAttempts();
            Logger.LOGD("Mark uploaded");
            markUploaded(uploadedFeedbackId);
            resetUploadAttempts();

            // The listener is called on the Api pool thread.
            FeedbackInfo.getFeedbackSubmittedListener().onFeedbackSubmitted();

        } else {
            Logger.LOGE("Could not upload metadata");
            retryDelayed();
        }
    }

    private void resetUploadAttempts() {
        this.tries = 0;
    }

    /**
     * Synchronized so that failure callbacks from several pool threads check and set pendingRetry
     * one at a time.
     */
    private synchronized void retryDelayed() {
        if (!pendingRetry) {
            // Each scheduled retry gets its own HandlerThread, which quits once the retry has run.
            // getLooper waits until that thread's looper exists.
            RetryThread thread = new RetryThread("retry");
            thread.start();
            Handler handler = new Handler(thread.getLooper());
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    pendingRetry = false;
                    Logger.LOGI("retrying");
                    // Reruns the whole pass, rereading every unuploaded row and not just the one
                    // that failed.
                    uploadFeedback();
                    thread.quit();
                }
            };
            // The delay is a random count of 5-minute slots below 2^tries - 1. The first failure
            // gives nextInt(1) = 0, an immediate retry. The third picks 0 to 6 slots, up to 30
            // minutes. Anything above 12 slots is capped at one hour; the delay is a long, since
            // 8,190 slots would overflow an int.
            long backoff = rand.nextInt((int) Math.pow(2, ++tries) - 1);
            backoff *= FEEDBACK_RETRY_DELAY;
            backoff = (backoff > MAX_BACKOFF) ? MAX_BACKOFF : backoff;
            Logger.LOGI("Posting retry to handler");
            // Set before posting: an immediate retry clears it on the retry thread, and setting
            // it afterwards would block every later retry.
            pendingRetry = true;
            handler.postDelayed(r, backoff);
        }
    }

    /* thread whose looper runs the delayed upload retries */
    private class RetryThread extends HandlerThread {
        public RetryThread(String name) {
            super(name);
        }
    }

}
