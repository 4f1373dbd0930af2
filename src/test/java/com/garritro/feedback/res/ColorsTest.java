/*
 * Pins Colors to exact ARGB values. darken and grayOut halve each colour channel, for example 0x81
 * to 0x40, and no dropped bit reaches the next channel. lighten doubles each channel and caps it,
 * so 0x61 becomes 0xC2 and 0xE0 becomes 0xFF.
 */
package com.garritro.feedback.res;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ColorsTest {

    @Test
    public void darkenGrayOutAndLightenShiftEachChannelWithoutCarry() {
        assertEquals(0xFF70302F, Colors.darken(0xFFE0615E));
        assertEquals(0xFF70302F, Colors.grayOut(0xFFE0615E));
        assertEquals(0xFF204060, Colors.lighten(0xFF102030));
        assertEquals(0xFFFFC2BC, Colors.lighten(0xFFE0615E));
        assertEquals(0x3F400000, Colors.darken(0x7F810100));
    }
}
