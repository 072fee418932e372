/*
 * Its setters return the interpolator so that calls can be chained. save writes the interpolator
 * as text, and getType gives the number naming its kind.
 */
package com.dalvetec.infinitestudio.interpolators;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * A curve over time: interpolate(t, b, d) gives the part of a total change t reached at time b of
 * a duration d (0 at b = 0, t at b = d).
 */
public interface Interpolator {

    /**
     * LinearInterpolator and its subclasses return t times a fraction, so t = 1 gives the fraction
     * itself, which the transform step relies on.
     */
    float interpolate(float t, float b, float d);

    /** The curve starts after this fraction of the duration. */
    Interpolator setDelay(float delay);

    /** The curve arrives at this fraction of the duration instead of at its end. */
    Interpolator setPrematureArrival(float amount);

    /** The curve runs this many times within the duration. */
    Interpolator loop(int amount);

    /** Mirrors the curve: it falls from t to 0. Calling it twice restores it. */
    Interpolator reverse();

    /** The curve this one is built on or passed through. */
    Interpolator setTransform(Interpolator interpolator);

    Interpolator getTransform();

    void save(BufferedWriter writer) throws IOException;

    /**
     * LinearInterpolator, AccelInterpolator and DecelInterpolator return 1, 2 and 3.
     */
    int getType();
}
