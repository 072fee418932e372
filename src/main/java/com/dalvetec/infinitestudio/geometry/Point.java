/*
 * A mutable 2D point with in-place matrix mapping and binary save and load. save writes 8 bytes.
 * load reads them back four at a time through a 4-byte buffer that the caller owns.
 */
package com.dalvetec.infinitestudio.geometry;

import android.graphics.Matrix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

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
        // mapPoints works on arrays, so the point passes through a two-element array and is copied
        // back.
        float[] pts = {x, y};
        m.mapPoints(pts);
        x = pts[0];
        y = pts[1];
    }

    /** Writes x and y as 4-byte big-endian floats, the layout load reads. */
    public void save(OutputStream out) throws IOException {
        // ByteBuffer defaults to big-endian, so the buffer handed to load must use that order to
        // read the same values back.
        out.write(ByteBuffer.allocate(8).putFloat(x).putFloat(y).array());
    }

    /**
     * Reads x and y as save wrote them, through the 4-byte buffer, which is left rewound as
     * PathTracer's binary loader expects.
     */
    public void load(InputStream in, ByteBuffer buffer) throws IOException {
        x = readFloat(in, buffer);
        y = readFloat(in, buffer);
    }

    private static float readFloat(InputStream in, ByteBuffer buffer) throws IOException {
        // The buffer must start at position 0 with room for 4 bytes. The rewind at the end of each
        // call leaves it that way for the next read.
        for (int i = 0; i < 4; i++) buffer.put((byte) in.read());
        buffer.rewind();
        float f = buffer.getFloat();
        // getFloat moved the position to 4, so it is rewound again.
        buffer.rewind();
        return f;
    }
}
