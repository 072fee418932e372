/*
 * Holds an image, its placement matrix and an opacity, draws the image through the matrix, and
 * saves or loads only the matrix's nine values, in either a binary or a text form. The binary pair
 * writes 36 bytes and reads them back with DataInputStream, whose big-endian floats match
 * ByteBuffer's default order. The text pair writes and parses a single line. Neither form keeps
 * the image or the opacity.
 */
package com.dalvetec.infinitestudio.sketchbook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An object layer: an image placed on the canvas by a transform, drawn at an opacity. Only the
 * transform is saved (binary: nine big-endian floats; text: an "OBJECT:" line of nine values).
 */
public class SceneObject {

    public float opacity = 1f;

    public Bitmap image;

    public Matrix transform = new Matrix();

    public void draw(Canvas canvas) {
        if (image != null) draw(canvas, image);
    }

    /** Draws the given bitmap in the object's place. */
    public void draw(Canvas canvas, Bitmap bitmap) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Opacity 1 gives 255, and 0.5 gives 127 after truncation.
        paint.setAlpha((int) (255 * opacity));
        canvas.drawBitmap(bitmap, transform, paint);
    }

    public void draw(Canvas canvas, Paint paint) {
        if (image == null) return;
        // The caller's paint is copied, so its own alpha is left alone; the opacity scales that
        // alpha, e.g. 200 at 0.5 gives 100.
        Paint p = new Paint(paint);
        p.setAlpha((int) (paint.getAlpha() * opacity));
        canvas.drawBitmap(image, transform, p);
    }

    public void save(FileOutputStream fos) throws IOException {
        float[] v = new float[9];
        transform.getValues(v);
        // Nine floats of four bytes each, written big-endian, which is ByteBuffer's default order.
        ByteBuffer b = ByteBuffer.allocate(36);
        for (float f : v) b.putFloat(f);
        fos.write(b.array());
    }

    public void save(FileWriter fw) throws IOException {
        float[] v = new float[9];
        transform.getValues(v);
        StringBuilder line = new StringBuilder("OBJECT:");
        for (float f : v) line.append(' ').append(f);
        fw.write(line.toString());
        fw.write(System.getProperty("line.separator"));
    }

    public static SceneObject load(BufferedInputStream bis, int version) throws IOException {
        SceneObject object = new SceneObject();
        DataInputStream in = new DataInputStream(bis);
        float[] v = new float[9];
        // readFloat throws EOFException if the stream ends before 36 bytes; version is not read
        // here.
        for (int i = 0; i < 9; i++) v[i] = in.readFloat();
        object.transform.setValues(v);
        return object;
    }

    /** Reads the values of the OBJECT line; br is left at the line after it. */
    public void load(String header, BufferedReader br) throws IOException {
        // The values are split on single spaces, as save writes them; a double space would make an
        // empty part that fails to parse.
        String[] parts = header.substring("OBJECT:".length()).trim().split(" ");
        // Fewer than nine values, or any value that fails to parse, leaves the transform as it was
        // and throws nothing to the caller.
        if (parts.length < 9) return;
        float[] v = new float[9];
        try {
            for (int i = 0; i < 9; i++) v[i] = Float.parseFloat(parts[i]);
        } catch (NumberFormatException e) {
            return;
        }
        transform.setValues(v);
    }
}
