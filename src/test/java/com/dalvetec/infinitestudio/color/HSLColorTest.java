/*
 * Checks HSLColor conversion with all three components in 0 to 1, hue as a fraction of a turn
 * rather than degrees, and ColorUtils' helpers that read and set channels of packed ARGB ints.
 */
package com.dalvetec.infinitestudio.color;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HSLColorTest {

    @Test
    public void convertsBetweenRgbAndHslInUnitRanges() {
        float[] hsl = new float[3];
        HSLColor.fromRGB(0xFF0000FF, hsl);
        // Pure blue: hue 240 degrees is 2/3 of a turn, saturation is full, and lightness is (1 +
        // 0) / 2 = 0.5.
        assertArrayEquals(new float[]{2f / 3f, 1f, 0.5f}, hsl, 0.001f);

        HSLColor.fromRGB(Color.DKGRAY, hsl);
        assertEquals(0f, hsl[1], 0.001f);
        // DKGRAY is 0xFF444444: a grey has saturation 0 and lightness 0x44 / 255, about 0.267.
        assertEquals(0x44 / 255f, hsl[2], 0.001f);

        int color = 0xFF3A7FC4;
        HSLColor.fromRGB(color, hsl);
        // The round trip returns the exact int, so converting back to 8-bit channels loses nothing
        // for this colour.
        assertEquals(color, HSLColor.toRGB(hsl));
        // Lightness 1 gives white whatever the hue and saturation.
        assertEquals(Color.WHITE, HSLColor.toRGB(0.3f, 0.8f, 1f));
    }

    @Test
    public void colorUtilsKeepChannelsApart() {
        // getOpaqueColor sets alpha to 0xFF and leaves RGB; getTransparentColor sets alpha to 200,
        // which is 0xC8.
        assertEquals(0xFF123456, ColorUtils.getOpaqueColor(0x20123456));
        assertEquals(0xC8123456, ColorUtils.getTransparentColor(0xFF123456, 200));
        // Halfway from 0 to 255 on each channel is 127.5 and comes out as 0x80, that is 128.
        assertEquals(0xFF808080, ColorUtils.interpolate(Color.BLACK, Color.WHITE, 0.5f));
        // Splitting into an array and packing it back keeps the alpha of 0x80 intact.
        assertEquals(0x80FF0000, ColorUtils.getARGBInt(ColorUtils.getARGBArray(0x80FF0000)));
    }
}
