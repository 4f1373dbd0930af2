package com.garritro.feedback;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest extends FeedbackTestSupport {

    private static void times(Recorder recorder, long start, long end) throws Exception {
        for (Object[] time : new Object[][] {{"startTime", start}, {"endTime", end}}) {
            Field field = Recorder.class.getDeclaredField((String) time[0]);
            field.setAccessible(true);
            field.set(recorder, time[1]);
        }
    }

    @Test
    public void tooShortIsUnderTwoWholeSecondsAndNeverWhileRecording() throws Exception {
        Recorder recorder = Recorder.getInstance(activity);
        times(recorder, 100, 101);
        assertTrue(recorder.tooShort());
        times(recorder, 100, 102);
        assertFalse(recorder.tooShort());

        recorder.startRecording();
        times(recorder, 100, 100);
        assertFalse(recorder.tooShort());
        recorder.stopRecording();
    }
}
