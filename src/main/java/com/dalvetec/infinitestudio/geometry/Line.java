/*
 * A straight segment that is also the simplest Bezier, plus static helpers for distances, angles,
 * projection and angle snapping that work without a segment. Coordinates are public and mutable,
 * so init can reuse an existing object. Intersection tests the signs of cross products from side,
 * then falls back to box checks for ends lying exactly on the other line.
 */
package com.dalvetec.infinitestudio.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * A segment from (x1, y1) to (x2, y2). Angles are in radians unless a name says degrees.
 */
public class Line extends Bezier<Line> {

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

    @Override
    public float getLength() {
        // Replaces the 64-chord sum with the exact distance between the ends.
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
    @Override
    public Point getPointAtT(float t) {
        return new Point(x1 + (x2 - x1) * t, y1 + (y2 - y1) * t);
    }

    /** The point of the segment nearest to p (the ends when p projects past them). */
    public Point getClosestPoint(Point p) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float lengthSq = dx * dx + dy * dy;
        // A zero-length segment has no direction, so its single point is the answer and the
        // division below is never reached with 0.
        if (lengthSq == 0) return new Point(x1, y1);
        // t is the projection of p onto the segment, in units of its length. For example, the
        // segment (0,0)-(10,0) and p (15,3) give t = 1.5, which is clamped to 1 and yields (10,0).
        float t = ((p.x - x1) * dx + (p.y - y1) * dy) / lengthSq;
        return getPointAtT(Math.max(0, Math.min(1, t)));
    }

    @Override
    List<Line> split(float t) {
        Point m = getPointAtT(t);
        List<Line> halves = new ArrayList<>();
        halves.add(new Line(x1, y1, m.x, m.y));
        halves.add(new Line(m.x, m.y, x2, y2));
        return halves;
    }

    /** Whether the two segments cross or touch. */
    public boolean intersectSegments(Line l) {
        float d1 = side(l.x1, l.y1, l.x2, l.y2, x1, y1);
        float d2 = side(l.x1, l.y1, l.x2, l.y2, x2, y2);
        float d3 = side(x1, y1, x2, y2, l.x1, l.y1);
        float d4 = side(x1, y1, x2, y2, l.x2, l.y2);
        // A proper crossing: each segment's ends lie strictly on opposite sides of the other's
        // line.
        if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
            return true;
        }
        // Otherwise the segments touch only where an end lies on the other's line and inside its
        // box, which also covers collinear overlaps.
        return (d1 == 0 && l.bounds(x1, y1)) || (d2 == 0 && l.bounds(x2, y2))
                || (d3 == 0 && bounds(l.x1, l.y1)) || (d4 == 0 && bounds(l.x2, l.y2));
    }

    /** Which side of the line through a and b the point p lies on (the sign), 0 on it. */
    private static float side(float ax, float ay, float bx, float by, float px, float py) {
        // Cross product of b - a and p - a. Its absolute value is the length of ab times the
        // distance of p from the line, which distanceFromLine relies on.
        return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
    }

    /** Whether p lies in the box the segment spans. */
    private boolean bounds(float px, float py) {
        return px >= Math.min(x1, x2) && px <= Math.max(x1, x2) && py >= Math.min(y1, y2) && py <= Math.max(y1, y2);
    }

    /** Where the two lines, taken as endless, cross; null when they are parallel. */
    public Point intersectsAt(Line l) {
        // Determinant of the two direction vectors; 0 means the lines are parallel or the same.
        float d = (x1 - x2) * (l.y1 - l.y2) - (y1 - y2) * (l.x1 - l.x2);
        if (d == 0) return null;
        float a = x1 * y2 - y1 * x2;
        float b = l.x1 * l.y2 - l.y1 * l.x2;
        // For example, (0,0)-(2,2) against (0,2)-(2,0) gives d = -8, a = 0 and b = -4, so the
        // crossing is (-8 / -8, -8 / -8) = (1, 1).
        return new Point((a * (l.x1 - l.x2) - (x1 - x2) * b) / d,
                (a * (l.y1 - l.y2) - (y1 - y2) * b) / d);
    }

    /** The distance from p to the endless line through l. */
    public static float distanceFromLine(Line l, Point p) {
        float length = l.getLength();
        // A zero-length l has no direction, so the result falls back to the distance to its single
        // point.
        if (length == 0) return length(l.x1, l.y1, p.x, p.y);
        return Math.abs(side(l.x1, l.y1, l.x2, l.y2, p.x, p.y)) / length;
    }

    public static float length(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    /**
     * Gives the same value as length.
     */
    public static float dist(float x1, float y1, float x2, float y2) {
        return length(x1, y1, x2, y2);
    }

    public static float angle(float x1, float y1, float x2, float y2) {
        // atan2 returns radians in -pi..pi, measured from the positive x axis.
        return (float) Math.atan2(y2 - y1, x2 - x1);
    }

    /** The point at the given distance from p in the direction angle (radians). */
    public static Point project(Point p, float length, float angle) {
        return new Point(p.x + length * (float) Math.cos(angle), p.y + length * (float) Math.sin(angle));
    }

    /** The signed turn in degrees, within (-180, 180], that brings angle from onto angle to. */
    public static float getDifferenceAngle(float from, float to) {
        // Java's % keeps the sign of the dividend, so d lies in (-360, 360) before the two folds.
        // For example, from 350 to 10 gives -340, which becomes 20.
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
        // Rounds to the nearest grid line, shifted by offset steps. For example, 8 divisions (step
        // 45), offset 0 and 50 degrees give nearest 45 and diff -5. That diff is returned when
        // tolerance is at least 5 / 22.5, about 0.22.
        float nearest = Math.round((degrees - shift) / step) * step + shift;
        float diff = nearest - degrees;
        return Math.abs(diff) <= tolerance * step / 2 ? diff : 0;
    }
}
