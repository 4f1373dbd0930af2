package com.garritro.stubs;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the microphone: Robolectric's MediaRecorder writes no file, so this shadow
 * writes, on stop(), as many bytes of silence to the output path as the recording's length holds
 * at the set encoding bit rate. Registered with shadows= in robolectric.properties.
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {

    private long startMillis;

    @Override
    @Implementation
    protected void start() {
        super.start();
        startMillis = System.currentTimeMillis();
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        long millis = System.currentTimeMillis() - startMillis;
        byte[] silence = new byte[(int) (millis * getAudioEncodingBitRate() / 8 / 1000)];
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(silence);
        } catch (IOException e) {
            throw new IllegalStateException("could not write " + getOutputPath(), e);
        }
    }
}
