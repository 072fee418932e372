/*
 * Measures a color's luma, and finds by bisection on HSL lightness the color with the same hue and
 * saturation but a chosen luma.
 */
package com.dalvetec.infinitestudio.color;

import android.graphics.Color;

/**
 * Tone lock: the gamma of a color is its luma (0..1, the eye's weighting of red, green and blue);
 * a harmonized color keeps the hue and saturation of the color given and takes the lightness
 * that brings its luma to the gamma.
 */
public class ColorHarmonizer {

    /**
     * Example: opaque pure red gives 0.299, white gives 1 and black gives 0.
     */
    public static float getGammaFromColor(int color){
        return (0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color)) / 255f;
    }

    public static int getHarmonizedColorFromGamma(int color, float gamma){
        float[] hsl = new float[3];
        HSLColor.fromRGB(color, hsl);
        // Luma grows with lightness at a fixed hue and saturation, so halve the range to the gamma.
        float low = 0, high = 1;
        // Each step keeps the half of the lightness range whose luma lies on the gamma's side.
        // Twenty halvings narrow lightness to within 1/2^20, about one millionth. Example: gamma
        // 0.299 on a fully saturated red hue settles at lightness 0.5, which is pure red.
        for(int i = 0; i < 20; i++){
            hsl[2] = (low + high) / 2;
            if(getGammaFromColor(HSLColor.toRGB(hsl)) < gamma) low = hsl[2];
            else high = hsl[2];
        }
        hsl[2] = (low + high) / 2;
        // The alpha of the given color is kept; only the RGB comes from the new lightness.
        return (color & 0xFF000000) | (HSLColor.toRGB(hsl) & 0x00FFFFFF);
    }
}
