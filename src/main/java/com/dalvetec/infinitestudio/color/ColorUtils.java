/*
 * Bit operations and per-channel arithmetic on ARGB ints, plus conversion to and from float
 * channel arrays in red, green, blue, alpha order.
 */
package com.dalvetec.infinitestudio.color;

import android.graphics.Color;

/**
 * Small conversions on packed ARGB colors.
 */
public class ColorUtils {

    public static int getOpaqueColor(int color) {
        // Sets alpha to 255 and leaves the RGB as it is.
        return color | 0xFF000000;
    }

    public static int getTransparentColor(int color, int alpha) {
        // alpha replaces the top byte, e.g. alpha 150 over 0xFF336699 gives 0x96336699.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * The color t of the way from a to b, channel by channel, alpha included.
     */
    public static int interpolate(int a, int b, float t) {
        // Each channel is rounded separately, e.g. alpha going from 0 to 255 at t 0.5 gives 128
        // (127.5 rounded up).
        return Color.argb(
                Math.round(Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * t),
                Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    /**
     * Channels as 0..1 floats in the order the gradient tools keep them: red, green, blue, alpha.
     */
    public static float[] getARGBArray(int color) {
        return new float[]{Color.red(color) / 255f, Color.green(color) / 255f,
                Color.blue(color) / 255f, Color.alpha(color) / 255f};
    }

    /**
     * The inverse of getARGBArray: index 3 is read as alpha and indexes 0 to 2 as red, green and
     * blue, so an alpha of 0.5 becomes 128.
     */
    public static int getARGBInt(float[] color) {
        return Color.argb(Math.round(color[3] * 255), Math.round(color[0] * 255),
                Math.round(color[1] * 255), Math.round(color[2] * 255));
    }
}
