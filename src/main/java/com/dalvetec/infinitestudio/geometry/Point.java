package com.dalvetec.infinitestudio.geometry;

import android.graphics.Matrix;

/**
 * A point in canvas coordinates.
 */
public class Point {

    public float x;
    public float y;

    public Point() {
    }

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void set(Point p) {
        set(p.x, p.y);
    }

    public Point copy() {
        return new Point(x, y);
    }

    /**
     * Maps this point through the matrix, in place.
     */
    public void transform(Matrix m) {
        float[] pts = {x, y};
        m.mapPoints(pts);
        x = pts[0];
        y = pts[1];
    }
}
