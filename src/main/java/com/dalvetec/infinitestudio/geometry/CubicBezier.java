/*
 * A cubic curve whose points come from the Bernstein weights and whose split uses de Casteljau's
 * construction; both read the eight public coordinates directly.
 */
package com.dalvetec.infinitestudio.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * A cubic curve from (x1, y1) with the controls (x2, y2) and (x3, y3) to (x4, y4).
 */
public class CubicBezier extends Bezier<CubicBezier> {

    public float x1, y1, x2, y2, x3, y3, x4, y4;

    public CubicBezier(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.x3 = x3;
        this.y3 = y3;
        this.x4 = x4;
        this.y4 = y4;
    }

    @Override
    public Point getPointAtT(float t) {
        float u = 1 - t;
        // These Bernstein weights always sum to 1; at t = 0.5 they are 1/8, 3/8, 3/8 and 1/8.
        float a = u * u * u, b = 3 * u * u * t, c = 3 * u * t * t, d = t * t * t;
        return new Point(a * x1 + b * x2 + c * x3 + d * x4, a * y1 + b * y2 + c * y3 + d * y4);
    }

    @Override
    List<CubicBezier> split(float t) {
        // de Casteljau: the control points of both halves lie on the control polygon.
        float ax = x1 + (x2 - x1) * t, ay = y1 + (y2 - y1) * t;
        float bx = x2 + (x3 - x2) * t, by = y2 + (y3 - y2) * t;
        float cx = x3 + (x4 - x3) * t, cy = y3 + (y4 - y3) * t;
        // Second level of interpolation. The third level, the point at t itself, is taken from
        // getPointAtT, which lands on the same point.
        float abx = ax + (bx - ax) * t, aby = ay + (by - ay) * t;
        float bcx = bx + (cx - bx) * t, bcy = by + (cy - by) * t;
        Point m = getPointAtT(t);
        List<CubicBezier> halves = new ArrayList<>();
        // The halves share the point at t, so they join without a gap; the first keeps the start
        // and the second keeps the end.
        halves.add(new CubicBezier(x1, y1, ax, ay, abx, aby, m.x, m.y));
        halves.add(new CubicBezier(m.x, m.y, bcx, bcy, cx, cy, x4, y4));
        return halves;
    }
}
