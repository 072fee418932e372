/*
 * Holds bitmaps shared statically by the Java tools: a current-layer bitmap that callers set and
 * read, and a 1x1 ARGB_8888 sample bitmap with a canvas bound to it, both made on first use.
 */
package com.dalvetec.infinitestudio.sketchbook;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * The bitmaps the Java tools read: the current layer's pixels, and a 1x1 sample bitmap (with its
 * canvas) to test what a drawing covers at one point.
 */
public class BitmapManager {

    private static Bitmap currentLayer;

    private static Bitmap sample;

    private static Canvas sampleCanvas;

    public static Bitmap getCurrentLayerBitmap() {
        return currentLayer;
    }

    public static void setCurrentLayerBitmap(Bitmap bitmap) {
        currentLayer = bitmap;
    }

    public static Bitmap getSampleBitmap() {
        // The bitmap is made once; later calls return the same bitmap, so whatever was drawn into
        // it before is still there.
        if (sample == null) {
            sample = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            sampleCanvas = new Canvas(sample);
        }
        return sample;
    }

    public static Canvas getSampleCanvas() {
        // Called first so that the canvas exists even when no one has asked for the bitmap yet.
        getSampleBitmap();
        return sampleCanvas;
    }
}
