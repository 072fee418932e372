package com.dalvetec.infinitestudio.geometry;

/**
 * A segment from (x1, y1) to (x2, y2). Angles are in radians unless a name says degrees.
 */
public class Line {

    public float x1, y1, x2, y2;

    public Line(float x1, float y1, float x2, float y2) {
        init(x1, y1, x2, y2);
    }

    public Line(Point a, Point b) {
        this(a.x, a.y, b.x, b.y);
    }

    public void init(float x1, float y1, float x2, float y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public float getLength() {
        return length(x1, y1, x2, y2);
    }

    /** Direction from the first end to the second, in radians. */
    public float getAngle() {
        return angle(x1, y1, x2, y2);
    }

    public Point getCenter() {
        return getPointAtT(0.5f);
    }

    /** The point at fraction t of the way from the first end to the second. */
    public Point getPointAtT(float t) {
        return new Point(x1 + (x2 - x1) * t, y1 + (y2 - y1) * t);
    }

    /** The point of the segment nearest to p (the ends when p projects past them). */
    public Point getClosestPoint(Point p) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float lengthSq = dx * dx + dy * dy;
        if (lengthSq == 0) return new Point(x1, y1);
        float t = ((p.x - x1) * dx + (p.y - y1) * dy) / lengthSq;
        return getPointAtT(Math.max(0, Math.min(1, t)));
    }

    /** The nearest to p of the points that walk the segment in steps of the given length. */
    public Point getClosestPoint(Point p, float step) {
        float length = getLength();
        Point closest = new Point(x1, y1);
        float best = dist(p.x, p.y, x1, y1);
        for (float i = step; i <= length; i += step) {
            Point q = getPointAtT(i / length);
            float d = dist(p.x, p.y, q.x, q.y);
            if (d < best) {
                best = d;
                closest = q;
            }
        }
        return closest;
    }

    /** Where the two lines, taken as endless, cross; null when they are parallel. */
    public Point intersectsAt(Line l) {
        float d = (x1 - x2) * (l.y1 - l.y2) - (y1 - y2) * (l.x1 - l.x2);
        if (d == 0) return null;
        float a = x1 * y2 - y1 * x2;
        float b = l.x1 * l.y2 - l.y1 * l.x2;
        return new Point((a * (l.x1 - l.x2) - (x1 - x2) * b) / d,
                (a * (l.y1 - l.y2) - (y1 - y2) * b) / d);
    }

    public static float length(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    public static float dist(float x1, float y1, float x2, float y2) {
        return length(x1, y1, x2, y2);
    }

    public static float angle(float x1, float y1, float x2, float y2) {
        return (float) Math.atan2(y2 - y1, x2 - x1);
    }

    /** The point at the given distance from p in the direction angle (radians). */
    public static Point project(Point p, float length, float angle) {
        return new Point(p.x + length * (float) Math.cos(angle), p.y + length * (float) Math.sin(angle));
    }

    /** The signed turn in degrees, within (-180, 180], that brings angle from onto angle to. */
    public static float getDifferenceAngle(float from, float to) {
        float d = (to - from) % 360;
        if (d <= -180) d += 360;
        if (d > 180) d -= 360;
        return d;
    }

    /**
     * The turn in degrees that snaps an angle onto the nearest of the divisions of a full turn
     * (their grid shifted by offset steps), or 0 when the angle lies farther from it than
     * tolerance times half a step (tolerance 1 always snaps).
     */
    public static float snapAngle(float degrees, float tolerance, int divisions, float offset) {
        float step = 360f / divisions;
        float shift = offset * step;
        float nearest = Math.round((degrees - shift) / step) * step + shift;
        float diff = nearest - degrees;
        return Math.abs(diff) <= tolerance * step / 2 ? diff : 0;
    }
}
