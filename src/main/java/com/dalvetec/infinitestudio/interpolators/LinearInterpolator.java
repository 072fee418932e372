/*
 * Turns elapsed time into a fraction of the change through a fixed pipeline. It maps b into the
 * window from the delay to the arrival, repeats it for loops, shapes it with curve, passes it
 * through the optional transform, and mirrors it if reversed. Subclasses override only curve and
 * add fields to save. Setters change this object and return it.
 */
package com.dalvetec.infinitestudio.interpolators;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * The straight curve; AccelInterpolator and DecelInterpolator bend it through curve().
 */
public class LinearInterpolator implements Interpolator {

    /**
     * Both are fractions of the duration; a preArrive_ of 0 means arriving at the end.
     */
    float delay_ = 0, preArrive_ = 0;
    /**
     * A loop count of 0 or 1 runs the curve once.
     */
    int loops_ = 0;
    boolean reverse_ = false;

    Interpolator transform_ = null;

    @Override
    public float interpolate(float t, float b, float d) {
        // The window runs from the delay to the arrival, both as fractions of d, as in
        // SmoothDecelInterpolator; an arrival at or before the start means the end of d.
        float start = Math.max(0, delay_ * d);
        float end = preArrive_ * d;
        end = end > start ? Math.min(end, d) : d;
        // For example, d = 10, delay 0.2 and arrival 0.6 give start 2 and end 6, so b = 4 gives x
        // = 0.5. A window of zero width jumps from 0 to 1 at start.
        float x = end > start ? (b - start) / (end - start) : (b >= start ? 1 : 0);
        x = Math.max(0, Math.min(1, x));
        // x = 1 is left alone so the last loop ends at 1 instead of wrapping to 0. For example, 3
        // loops at x = 0.5 give 1.5 % 1 = 0.5.
        if (loops_ > 1 && x < 1) {
            x = (x * loops_) % 1f;
        }
        float f = curve(x);
        if (transform_ != null) {
            // Hands this curve's value to the transform as elapsed time, with total 1 and duration
            // 1, so the transform reshapes it within 0..1.
            f = transform_.interpolate(1, f, 1);
        }
        if (reverse_) {
            f = 1 - f;
        }
        return t * f;
    }

    /** The curve's shape on 0..1. */
    float curve(float x) {
        return x;
    }

    @Override
    public LinearInterpolator setDelay(float delay) {
        this.delay_ = delay;
        return this;
    }

    @Override
    public LinearInterpolator setPrematureArrival(float amount) {
        this.preArrive_ = amount;
        return this;
    }

    @Override
    public LinearInterpolator loop(int amount) {
        this.loops_ = amount;
        return this;
    }

    @Override
    public LinearInterpolator reverse() {
        this.reverse_ = !this.reverse_;
        return this;
    }

    @Override
    public LinearInterpolator setTransform(Interpolator interpolator) {
        this.transform_ = interpolator;
        return this;
    }

    @Override
    public Interpolator getTransform() {
        return transform_;
    }

    @Override
    public void save(BufferedWriter writer) throws IOException {
        // Same fields and order as SmoothDecelInterpolator: type, reverse, delay, premature arrival.
        writer.write(Integer.toString(getType())); writer.write(":");
        writer.write(Boolean.toString(reverse_)); writer.write(":");
        writer.write(Float.toString(delay_)); writer.write(":");
        writer.write(Float.toString(preArrive_));
    }

    @Override
    public int getType() {
        return 1;
    }
}
