/*
 * A quadratic curve evaluated with Bernstein weights and split by de Casteljau's construction. It
 * follows the same pattern as CubicBezier but has one control point.
 */
package com.dalvetec.infinitestudio.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * A quadratic curve from (x1, y1) bent toward the control (x2, y2) to (x3, y3).
 */
public class QuadraticBezier extends Bezier<QuadraticBezier> {

    public float x1, y1, x2, y2, x3, y3;

    public QuadraticBezier(float x1, float y1, float x2, float y2, float x3, float y3) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.x3 = x3;
        this.y3 = y3;
    }

    @Override
    public Point getPointAtT(float t) {
        float u = 1 - t;
        // The weights u², 2ut and t² sum to 1; at t = 0.5 they are 1/4, 1/2 and 1/4.
        return new Point(u * u * x1 + 2 * u * t * x2 + t * t * x3,
                u * u * y1 + 2 * u * t * y2 + t * t * y3);
    }

    @Override
    List<QuadraticBezier> split(float t) {
        // de Casteljau: the control points of both halves lie on the control polygon.
        float ax = x1 + (x2 - x1) * t, ay = y1 + (y2 - y1) * t;
        float bx = x2 + (x3 - x2) * t, by = y2 + (y3 - y2) * t;
        // The point at t equals the interpolation between a and b at t, the last de Casteljau
        // step.
        Point m = getPointAtT(t);
        List<QuadraticBezier> halves = new ArrayList<>();
        // Both halves share that point, so they meet without a gap.
        halves.add(new QuadraticBezier(x1, y1, ax, ay, m.x, m.y));
        halves.add(new QuadraticBezier(m.x, m.y, bx, by, x3, y3));
        return halves;
    }
}
