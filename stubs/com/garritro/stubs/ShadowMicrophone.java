package com.garritro.stubs;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the microphone: Robolectric's MediaRecorder writes no file, so this shadow
 * writes, on stop(), as many bytes of silence to the output path as the recording's length holds
 * at the set encoding bit rate. The length is taken by real time or by the looper clock that
 * tests move on, whichever ran longer. As a device's recorder does, prepare() opens the output
 * file and fails when it can't, start() fails unless prepared, and stop() fails when not one AAC
 * frame (1024 samples) was captured. Registered with shadows= in robolectric.properties.
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {

    private static final int SAMPLES_PER_FRAME = 1024;

    private long startMillis;
    private long startUptime;

    /** MediaRecorder.prepare(), which may throw IOException as the shadow's own prepare may not. */
    @Implementation(methodName = "prepare")
    protected void openOutput() throws IOException {
        new FileOutputStream(getOutputPath()).close();
        super.prepare();
    }

    @Override
    @Implementation
    protected void start() {
        if (getState() != STATE_PREPARED) {
            throw new IllegalStateException("start() called before prepare()");
        }
        super.start();
        startMillis = System.currentTimeMillis();
        startUptime = SystemClock.uptimeMillis();
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        long millis = Math.max(System.currentTimeMillis() - startMillis,
                SystemClock.uptimeMillis() - startUptime);
        if (millis * getAudioSamplingRate() / 1000 < SAMPLES_PER_FRAME) {
            throw new RuntimeException("stop failed: no audio was captured");
        }
        // These bytes are zeros with no container or AAC header, unlike a device's MediaRecorder,
        // which writes encoded audio in the set output format; only the file's size follows the
        // recording's length.
        byte[] silence = new byte[(int) (millis * getAudioEncodingBitRate() / 8 / 1000)];
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(silence);
        } catch (IOException e) {
            throw new IllegalStateException("could not write " + getOutputPath(), e);
        }
    }
}
