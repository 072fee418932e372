/*
 * Bends LinearInterpolator's straight curve by raising x to the power 1 + factor. It is saved as
 * the base fields plus the factor.
 */
package com.dalvetec.infinitestudio.interpolators;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Starts slow and speeds up: x to the power 1 + factor (factor 0 is linear, 1 is x squared).
 * DecelInterpolator with the same factor is its inverse.
 */
public class AccelInterpolator extends LinearInterpolator {

    final float factor;

    public AccelInterpolator(float factor) {
        this.factor = factor;
    }

    @Override
    float curve(float x) {
        // For example, factor 1 at x = 0.5 gives 0.25. x stays in 0..1, so the ends still map to 0
        // and 1.
        return (float) Math.pow(x, 1 + factor);
    }

    @Override
    public void save(BufferedWriter writer) throws IOException {
        // Appends the factor after the four base fields, so a type-2 record has five fields
        // separated by colons.
        super.save(writer);
        writer.write(":");
        writer.write(Float.toString(factor));
    }

    @Override
    public int getType() {
        return 2;
    }
}
