/*
 * Sends stored feedback to the server without blocking the caller, using one shared cached thread
 * pool. uploadFile reads an audio file, Base64-encodes it and posts it to the upload path, while
 * postMetadata posts a JSON string to the create path. Each reports its outcome through the given
 * Callbacks on a pool thread and passes back the local feedback id, so the receiver can match the
 * reply to its database row.
 */
package com.garritro.feedback.api;

import android.util.Base64;

import com.garritro.feedback.FeedbackInfo;
import com.garritro.feedback.Logger;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class Api {

    /**
     * A cached pool starts threads as needed and reuses idle ones, so several uploads can run at
     * once and their callbacks may overlap.
     */
    private static ExecutorService threadPool = Executors.newCachedThreadPool();
    private static Gson gson = new Gson();

    /**
     * Read once when the class loads. The system property garritro.server overrides the default,
     * and the endpoint paths are appended to it as they are.
     */
    private static final String SERVER = System.getProperty("garritro.server",
            "https://api.voicefeedback.example");
    private static final String CREATE = "/api/v1/create";
    private static final String UPLOAD = "/api/v1/upload";

    protected static final int RESPONSE_OK = 200;
    protected static final int RESPONSE_CREATED = 201;

    protected static void postMetadata(String json, int localFeedbackId, Callbacks callback) {
        Logger.LOGI("Posting metadata");
        threadPool.submit(
                postMetadata(CREATE, json, localFeedbackId, callback));
    }

    protected static void uploadFile(int localFeedbackId, String feedbackFileLocation, Callbacks callback) {
        Logger.LOGI("Uploading feedback with filepath " + feedbackFileLocation);
        File feedbackFile = new File(feedbackFileLocation);
        // The existence check runs on the caller's thread, so onFileNotFound fires before this
        // method returns, while a real upload answers later from the pool.
        if (feedbackFile.exists()) {
            threadPool.submit(uploadFile(localFeedbackId, feedbackFile, callback));
        } else {
            callback.onFileNotFound(localFeedbackId, feedbackFileLocation);
        }
    }

    private static Runnable uploadFile(final int localFeedbackId, final File data, final Callbacks callback) {
        return new Runnable() {
            @Override
            public void run() {
                HttpRequest request = HttpRequest.post(SERVER+UPLOAD);
                request.header("X-Requested-With", "AndroidAudobox/v1");
                request.header("X-Garritro-Appname", FeedbackInfo.getAppName());
                request.header("X-Garritro-Apikey", FeedbackInfo.getApiKey());
                request.contentType("application/octet-stream");
                byte[] dataBytes;
                try {
                    BufferedInputStream dataIn = new BufferedInputStream(new FileInputStream(data));
                    dataBytes = new byte[(int) data.length()];
                    dataIn.read(dataBytes);
                    dataIn.close();
                    // The body sent is Base64 text in the URL-safe alphabet with no line breaks,
                    // under the octet-stream content type.
                    dataBytes = Base64.encode(dataBytes, Base64.NO_WRAP | Base64.URL_SAFE);
                    request.send(dataBytes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The value stays -1 if no code could be read. Any code but 200 makes the server
                // id "error", which Client treats as having no server id.
                int response = -1;
                String serverFeedbackId = "";
                try {
                    response = request.code();
                    serverFeedbackId = request.body();
                } catch (HttpRequest.HttpRequestException io) {
                    io.printStackTrace();
                }
                Logger.LOGD("Got response " + response);
                // TODO more robust handling of json responses (fromJson will crash on invalid json)
                if (response == RESPONSE_OK) {
                    // A 200 body is JSON whose id field becomes the server's feedback id; for
                    // example, {"id":"abc"} gives "abc".
                    Json.UploadResponse uploadResponse = gson.fromJson(serverFeedbackId, Json.UploadResponse.class);
                    serverFeedbackId = uploadResponse.id;
                } else {
                    serverFeedbackId = "error";
                }
                callback.onFileUploaded(response, localFeedbackId, serverFeedbackId);
            }
        };
    }

    private static Runnable postMetadata(final String endpoint,
            final String json,
            final int localFeedbackId,
            final Callbacks callback) {
        return new Runnable() {
            @Override
            public void run() {
                HttpRequest request = HttpRequest.post(SERVER+endpoint);
                request.header("X-Requested-With", "AndroidAudobox/v1");
                request.header("X-Garritro-Apikey", FeedbackInfo.getApiKey());
                request.header("X-Garritro-Version", FeedbackInfo.VERSION_2);

                int response = -1;
                try {
                     request.send(json);
                     response = request.code();
                } catch (HttpRequest.HttpRequestException io) {
                    io.printStackTrace();
                }

                // Called whatever happened, with -1 if the request failed or no code could be read.
                callback.onMetadataUploaded(response, localFeedbackId);
            }
        };
    }

}
