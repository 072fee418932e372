/*
 * Holds one gradient stop, so sorting a list of stops orders them along the gradient.
 */
package com.dalvetec.infinitestudio.color;

/**
 * A gradient stop: its place f along the gradient (0..1) and its colour as four channels in
 * 0..1. Stops sort by f.
 */
public class ColorPoint implements Comparable<ColorPoint> {

    public float f;
    public float[] color = new float[4];

    public ColorPoint() {
    }

    public ColorPoint(float f, float[] color) {
        this.f = f;
        // The array is held as given, so later changes to it show up in this stop.
        this.color = color;
    }

    @Override
    public int compareTo(ColorPoint other) {
        // Uses Float.compare, so stops with equal f compare as equal and keep their order under a
        // stable sort.
        return Float.compare(f, other.f);
    }
}
