/*
 * Converts packed Android colors to hue, saturation and lightness and back. fromRGB fills a
 * three-float array the caller supplies. toRGB rebuilds a color from those values, and hueToRGB
 * gives each channel from the hue shifted by a third of a turn. Alpha is dropped: Color.rgb always
 * yields an opaque color.
 */
package com.dalvetec.infinitestudio.color;

import android.graphics.Color;

/**
 * Converts between packed RGB colors and hue, saturation, lightness, each in 0..1.
 */
public class HSLColor {

    public static void fromRGB(int color, float[] hsl) {
        float r = Color.red(color) / 255f;
        float g = Color.green(color) / 255f;
        float b = Color.blue(color) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float l = (max + min) / 2f;
        float h = 0, s = 0;
        float d = max - min;
        // A grey (max equal to min) keeps hue and saturation at 0, so the divisions by d are only
        // reached when d is not 0.
        if (d != 0) {
            s = l > 0.5f ? d / (2f - max - min) : d / (max + min);
            // Hue is counted in sixths of a turn. When red is the maximum the value lies in -1..1
            // and is lifted by 6 when negative. For example, pure blue (0, 0, 1) takes the last
            // branch: (0 - 0) / 1 + 4 = 4, and 4 / 6 = 0.667.
            if (max == r) h = (g - b) / d + (g < b ? 6 : 0);
            else if (max == g) h = (b - r) / d + 2;
            else h = (r - g) / d + 4;
            h /= 6f;
        }
        hsl[0] = h;
        hsl[1] = s;
        hsl[2] = l;
    }

    public static int toRGB(float[] hsl) {
        return toRGB(hsl[0], hsl[1], hsl[2]);
    }

    public static int toRGB(float h, float s, float l) {
        float r, g, b;
        if (s == 0) {
            r = g = b = l;
        } else {
            // q and p are the highest and lowest channel values. For example, l 0.5 and s 1 take
            // the second form, giving q = 1 and p = 0.
            float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
            float p = 2 * l - q;
            r = hueToRGB(p, q, h + 1f / 3f);
            g = hueToRGB(p, q, h);
            b = hueToRGB(p, q, h - 1f / 3f);
        }
        return Color.rgb(Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
    }

    private static float hueToRGB(float p, float q, float t) {
        // A single wrap is enough, because h in 0..1 shifted by a third stays within -1/3..4/3.
        if (t < 0) t += 1;
        if (t > 1) t -= 1;
        // The channel rises from p to q over the first sixth, holds q until a half, and falls back
        // to p by two thirds.
        if (t < 1f / 6f) return p + (q - p) * 6 * t;
        if (t < 1f / 2f) return q;
        if (t < 2f / 3f) return p + (q - p) * (2f / 3f - t) * 6;
        return p;
    }
}
