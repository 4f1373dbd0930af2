/*
 * Checks Recorder, taken from Recorder.getInstance, in two ways. Its private startTime and endTime
 * are set directly by reflection, and it also runs real start and stop cycles in which the output
 * directory is removed or time is too short.
 */
package com.garritro.feedback;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest extends FeedbackTestSupport {

    /**
     * Sets both fields by reflection, so tooShort can be checked on exact values without timing a
     * real recording.
     */
    private static void times(Recorder recorder, long start, long end) throws Exception {
        setField(Recorder.class, recorder, "startTime", start);
        setField(Recorder.class, recorder, "endTime", end);
    }

    @Test
    public void tooShortIsUnderTwoWholeSecondsAndNeverWhileRecording() throws Exception {
        Recorder recorder = Recorder.getInstance(activity);
        times(recorder, 100, 101);
        // A gap of 1 between start and end counts as too short and a gap of 2 does not, so the
        // threshold lies between them.
        assertTrue(recorder.tooShort());
        times(recorder, 100, 102);
        assertFalse(recorder.tooShort());

        recorder.startRecording();
        // While recording, tooShort is expected to be false even with a zero gap.
        times(recorder, 100, 100);
        assertFalse(recorder.tooShort());
        // Lets enough time pass for stop to find audio captured; otherwise stop throws and the
        // test fails here.
        Thread.sleep(100);
        recorder.stopRecording();
    }

    @Test
    public void failedPrepareOrStopLeavesTheRecorderFree() throws Exception {
        Recorder recorder = Recorder.getInstance(activity);
        File directory = activity.getDir("feedback", Context.MODE_PRIVATE);
        // The output file can't be opened, so prepare fails.
        assertTrue(directory.delete());
        // startRecording must not throw when prepare fails; it only leaves the recorder not
        // recording.
        recorder.startRecording();
        assertFalse(recorder.isRecording());

        assertTrue(directory.mkdir());
        recorder.startRecording();
        try {
            // Called right after start, so too little time has passed for any audio, and stop
            // throws.
            recorder.stopRecording();
            fail("stop() before any audio is captured must fail");
        } catch (RuntimeException noAudio) {
            assertFalse(recorder.isRecording());
        }
    }
}
