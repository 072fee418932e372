/*
 * Scales raw pressure readings by a learned maximum for each name, and keeps the maximum and the
 * sample count in a private SharedPreferences file so calibration survives restarts. Each call to
 * getAdjustedPressure both updates what has been learned and returns the adjusted value. A new
 * instance with the same name resumes from the stored figures.
 */
package com.dalvetec.infinitestudio.sketchbook;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Calibrates the pressure of one input (stylus, finger...). Devices report their own pressure
 * range, often well under 1, so the highest pressure seen is learned and kept in the preferences
 * under the cooker's name, and pressures are scaled so that it reads as 1. Until CALIBRATION
 * samples are seen, pressures pass through unchanged.
 */
public class PressureCooker {

    private static final int CALIBRATION = 200;

    private final SharedPreferences prefs;
    private final String name;

    private float max;
    private int samples;

    public PressureCooker(Context context, String name) {
        this.name = name;
        prefs = context.getSharedPreferences("PressureCooker", Context.MODE_PRIVATE);
        // With nothing stored these are 0 and 0, so a new name starts uncalibrated.
        max = prefs.getFloat(name + "_MAX", 0f);
        samples = prefs.getInt(name + "_SAMPLES", 0);
    }

    public float getAdjustedPressure(float pressure) {
        boolean changed = false;
        if (pressure > max) {
            max = pressure;
            changed = true;
        }
        if (samples < CALIBRATION) {
            samples++;
            // The count stops at CALIBRATION; the preferences are written on the call that reaches
            // it, and after that only when max rises, which keeps writes rare.
            changed |= samples == CALIBRATION;
        }
        if (changed) {
            prefs.edit().putFloat(name + "_MAX", max).putInt(name + "_SAMPLES", samples).apply();
        }
        if (samples < CALIBRATION || max <= 0) return pressure;
        // E.g. once calibrated with max 0.6, a reading of 0.3 gives 0.5 and 0.6 gives 1; a higher
        // reading raises max first, so the result is never above 1.
        return Math.min(1f, pressure / max);
    }
}
