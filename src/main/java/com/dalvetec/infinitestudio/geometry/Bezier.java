/*
 * Gives every curve kind its length, nearest-point search and cutting, built only on getPointAtT
 * and split, so subclasses supply just those two. Cutting walks along the curve: the second piece
 * of each split becomes the rest, and the next t is rescaled into that rest.
 */
package com.dalvetec.infinitestudio.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * What Line, QuadraticBezier and CubicBezier share: a curve over t in 0..1 that can be measured,
 * searched for its nearest point and cut into pieces of the same kind.
 */
public abstract class Bezier<T extends Bezier<T>> {

    public abstract Point getPointAtT(float t);

    /** The two pieces the curve splits into at t. */
    abstract List<T> split(float t);

    /** The length of the curve, measured along 64 chords. */
    public float getLength() {
        float length = 0;
        Point prev = getPointAtT(0);
        for (int i = 1; i <= 64; i++) {
            Point p = getPointAtT(i / 64f);
            length += Line.length(prev.x, prev.y, p.x, p.y);
            prev = p;
        }
        return length;
    }

    /** The t of the nearest to p of the points that walk the curve in steps of about step long. */
    float getClosestT(Point p, float step) {
        // The number of sample intervals is the length over the step, with the step floored at
        // 1e-3 so it is never 0. For example, length 100 and step 1 give 100 intervals, which is
        // 101 points.
        int n = (int) Math.ceil(getLength() / Math.max(step, 1e-3f));
        // Clamped to 1..100000, so a zero-length curve still samples both ends and a very small
        // step has a capped cost.
        n = Math.max(1, Math.min(n, 100000));
        float best = -1, bestT = 0;
        for (int i = 0; i <= n; i++) {
            Point q = getPointAtT(i / (float) n);
            float d = Line.length(p.x, p.y, q.x, q.y);
            if (best < 0 || d < best) {
                best = d;
                bestT = i / (float) n;
            }
        }
        return bestT;
    }

    /** The nearest to p of the points that walk the curve in steps of the given length. */
    public Point getClosestPoint(Point p, float step) {
        return getPointAtT(getClosestT(p, step));
    }

    /** Cuts the curve at the point nearest to p: two pieces, or the whole curve at an end. */
    public List<T> cut(Point p) {
        // The step is a 1024th of the length, so the cut lies within about that distance of the
        // true nearest point.
        float t = getClosestT(p, getLength() / 1024f);
        if (t <= 0 || t >= 1) {
            List<T> whole = new ArrayList<>();
            // split(1) yields the whole curve as its first piece, a new object of the same kind.
            whole.add(split(1).get(0));
            return whole;
        }
        return cut(new float[]{t});
    }

    /** Cuts the curve at each of the rising values of t: one more piece than values. */
    public List<T> cut(float[] ts) {
        List<T> pieces = new ArrayList<>();
        List<T> rest = split(1);
        float done = 0;
        for (float t : ts) {
            // Rescales the global t into the rest, which began at done. For example, with ts
            // {0.25, 0.5} the curve is first split at 0.25, then the rest (0.25..1) is split at
            // (0.5 - 0.25) / 0.75 = 1/3. The values must rise and lie inside 0..1.
            rest = rest.get(0).split((t - done) / (1 - done));
            pieces.add(rest.get(0));
            // Drops the piece just kept, which leaves the rest at index 0 for the next round.
            rest.remove(0);
            done = t;
        }
        pieces.add(rest.get(0));
        return pieces;
    }
}
