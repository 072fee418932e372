/*
 * The decelerating counterpart of AccelInterpolator, raising x to 1 / (1 + factor). It is saved as
 * type 3 with the factor appended.
 */
package com.dalvetec.infinitestudio.interpolators;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Starts fast and slows down: x to the power 1 / (1 + factor), the inverse of
 * AccelInterpolator with the same factor.
 */
public class DecelInterpolator extends LinearInterpolator {

    final float factor;

    public DecelInterpolator(float factor) {
        this.factor = factor;
    }

    @Override
    float curve(float x) {
        // For example, factor 1 at x = 0.25 gives the square root, 0.5. The exponent uses float
        // division because factor is a float.
        return (float) Math.pow(x, 1 / (1 + factor));
    }

    @Override
    public void save(BufferedWriter writer) throws IOException {
        // Writes the base fields first and then the factor, the same layout AccelInterpolator
        // uses.
        super.save(writer);
        writer.write(":");
        writer.write(Float.toString(factor));
    }

    @Override
    public int getType() {
        return 3;
    }
}
