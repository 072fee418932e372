/*
 * ColorHistory is static state filled by init and changed by add, and ColorPickerView's toneLock
 * flag and gamma are static too, so the After method clears the flag to keep one test from
 * affecting the next. The history test traces, with numbers, which added colours count as repeats
 * and how the cap drops the oldest entry.
 */
package com.dalvetec.infinitestudio.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the color panel rests on: the history's matching and cap, and the tone lock. */
@RunWith(RobolectricTestRunner.class)
public class ColorRulesTest {

    @After
    public void unlock() {
        // gamma is left as the test set it; the first assertion of the tone test shows the flag
        // alone decides whether toneLock changes a colour.
        ColorPickerView.toneLock = false;
    }

    @Test
    public void historyIgnoresCloseMatchesAndKeepsTheNewestTwelve() {
        ColorHistory.init();
        int first = ColorHistory.getColor(0);
        // A colour 4 off in red and green from the newest entry counts as a match: nothing is
        // added and the size stays at MAX_SIZE, so init fills the history to the cap.
        ColorHistory.add(Color.rgb(Color.red(first) + 4, Color.green(first) - 4, Color.blue(first)));
        assertEquals(first, ColorHistory.getColor(0));
        assertEquals(ColorHistory.MAX_SIZE, ColorHistory.colors.size());

        int last = ColorHistory.getColor(ColorHistory.MAX_SIZE - 1);
        // A colour 5 off in red alone is treated as new: it goes to the front, first moves down
        // one, and the oldest entry falls off to keep the cap.
        ColorHistory.add(Color.rgb(Color.red(first) + 5, Color.green(first), Color.blue(first)));
        // The two-argument getColor with (1, 1) and (1, 2) returns the entries at 0 and 1: the new
        // colour, then first.
        assertEquals(Color.rgb(Color.red(first) + 5, Color.green(first), Color.blue(first)), ColorHistory.getColor(1, 1));
        assertEquals(first, ColorHistory.getColor(1, 2));
        assertEquals(ColorHistory.MAX_SIZE, ColorHistory.colors.size());
        assertTrue(!ColorHistory.colors.contains(last));
        // An index one past the end gives 0 instead of throwing.
        assertEquals(0, ColorHistory.getColor(ColorHistory.MAX_SIZE));
    }

    @Test
    public void toneLockKeepsTheHueAndTakesTheLockedLuma() {
        assertEquals(Color.YELLOW, ColorPickerView.toneLock(Color.YELLOW));
        ColorPickerView.toneLock = true;
        // The locked gamma comes from a mid grey, rgb 60 on every channel.
        ColorPickerView.gamma = ColorHarmonizer.getGammaFromColor(Color.rgb(60, 60, 60));
        int c = ColorPickerView.toneLock(Color.YELLOW);
        float[] hsv = new float[3];
        Color.colorToHSV(c, hsv);
        // Hue stays within 2 degrees of yellow's 60, while the luma of the result matches the
        // locked gamma within 0.01.
        assertEquals(60, hsv[0], 2);
        assertEquals(ColorPickerView.gamma, ColorHarmonizer.getGammaFromColor(c), 0.01f);
    }
}
