package com.garritro.feedback;

import android.content.Context;
import android.media.MediaRecorder;

import com.garritro.feedback.db.DBHelper;

import java.io.File;
import java.io.IOException;

/**
 * One recorder per process. A new MediaRecorder is built for each recording and released in
 * stopRecording.
 */
class Recorder {

    private static Recorder instance;  // this is a singleton service

    private String FILE_EXTENSION = ".m4a";
    private int BITRATE = 32000;
    private int SAMPLING_RATE = 16000;
    private int MIN_LENGTH = 2;

    private long startTime;
    private long endTime;
    private boolean isRecording;

    private MediaRecorder recorder;
    protected String lastFeedbackPath;

    private File audioDirectory;
    private String audioPath;
    private MediaRecorder.OnErrorListener onErrorListener;

    private DBHelper dbHelper;

    protected static Recorder getInstance(Context context) {
        if (instance == null)
            instance = new Recorder(context);

        return instance;
    }

    protected void startRecording() {
        if (isRecording) return;

        // The file is named by the start time in milliseconds, e.g. a start at 1000 s gives
        // 1000000.m4a, so a recording started within the same second gets a file of its own.
        long unixTime = System.currentTimeMillis()/1000;
        String filename = Long.toString(System.currentTimeMillis()) + FILE_EXTENSION;
        String filepath = audioPath + filename;
        recorder = buildMediaRecorder(filepath);

        try {
            recorder.prepare();
        } catch (IOException io) {
            Logger.LOGE("MediaRecorder.prepare() failed due to I/O");
            io.printStackTrace();
            recorder.release();
            return;
        } catch (IllegalStateException state) {
            Logger.LOGE("MediaRecorder attempted to prepare() in illegal state");
            recorder.release();
            return;
        }

        recorder.start();
        isRecording = true;
        // startTime and endTime are both whole seconds, the unit tooShort compares with
        // MIN_LENGTH.
        startTime = unixTime;
        lastFeedbackPath = filepath;
    }

    protected void pauseRecording() {
    }

    protected void stopRecording() {
        if (!isRecording) return;
        // stop() sets up endTime before the entry is written. The recorder is released and nulled
        // so the next start builds a fresh one, also when stop() throws because no audio was
        // captured yet.
        isRecording = false;
        try {
            recorder.stop();
            endTime = System.currentTimeMillis() / 1000;
            createFeedbackEntry();
        } finally {
            recorder.release();
            recorder = null;
        }
    }

    protected boolean isRecording() {
        return isRecording;
    }

    /**
     * Only meaningful after stopping, and always false while recording. Because times are
     * truncated to seconds, a start at 100 s and a stop at 101 s gives 1, which is under
     * MIN_LENGTH of 2.
     */
    protected boolean tooShort() {
        if (!isRecording) {  // should only call when not recording
            if ((endTime - startTime) < MIN_LENGTH) {
                return true;
            }
        }
        return false;
    }

    private void createFeedbackEntry() {
        String appName = FeedbackInfo.getAppName();
        String userEmail = FeedbackInfo.getUserEmail();
        String userLanguage = FeedbackInfo.getLocale();
        String deviceType = FeedbackInfo.getDeviceType();
        String osType = FeedbackInfo.getOSType();
        String osVersion = FeedbackInfo.getOSVersion();
        String customKeysJsonString = FeedbackInfo.getCustomKeys();
        // New entries start as not uploaded, which is what Client.uploadFeedback looks for.
        boolean uploaded = false;

        dbHelper.createFeedbackEntry(
                null,
                appName,
                userEmail,
                userLanguage,
                deviceType,
                osType,
                osVersion,
                startTime,
                endTime,
                customKeysJsonString,
                lastFeedbackPath,
                uploaded
        );
    }

    private Recorder(Context context) {
        // Recordings go in app-private storage. The trailing slash lets filenames be appended
        // directly.
        audioDirectory = context.getDir("feedback", Context.MODE_PRIVATE);
        audioPath = audioDirectory.getAbsolutePath() + "/";
        dbHelper = DBHelper.getInstance(context);
        onErrorListener = new MediaRecorder.OnErrorListener() {
            public void onError(MediaRecorder mr, int what, int extra) {
                Logger.LOGE("MediaRecorder had error " + what);
                // Once this flag is cleared, stopRecording returns at once and no feedback entry
                // is written, so the recorder is released here.
                isRecording = false;
                mr.release();
            }
        };
    }

    private MediaRecorder buildMediaRecorder(String filepath) {
        MediaRecorder recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFile(filepath);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // MediaRecorder requires the encoder, bitrate and sampling rate to be set after
        // setOutputFormat.
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioEncodingBitRate(BITRATE);
        recorder.setAudioSamplingRate(SAMPLING_RATE);
        recorder.setOnErrorListener(onErrorListener);
        return recorder;
    }

}
