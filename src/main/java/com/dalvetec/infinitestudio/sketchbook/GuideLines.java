/*
 * Holds static paints and a touch size for drawing guides over the canvas, all set up once when
 * the class loads. Every guide shares the same Paint objects, so a change to one of them shows on
 * all guides.
 */
package com.dalvetec.infinitestudio.sketchbook;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * Paints and touch size shared by the on-screen guides of the tools (symmetry, gradients,
 * patterns, paths). The guides themselves are drawn in screen space, over the canvas.
 */
public class GuideLines {

    /** Touch radius of a guide handle, in screen pixels. */
    public static final int TOUCH_SIZE = 40;

    /** The guide line itself. */
    public static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** A wider dark outline drawn under lines and handles so they show on any colour. */
    public static final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** A guide segment that snapped to a direction or a neighbour. */
    public static final Paint snapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        // The 2 px line drawn over the 6 px shadow on the same path leaves a 2 px dark edge on
        // each side.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeWidth(6);
        // Half-transparent black, so the outline darkens what lies under it instead of hiding it.
        shadowPaint.setColor(0x80000000);
        snapPaint.setStyle(Paint.Style.STROKE);
        snapPaint.setStrokeWidth(3);
        snapPaint.setColor(0xFF00B0FF);
    }

    /**
     * Ends a guide touch. The guides and their edits live in the engine (PainterLib), which ends
     * them on its own up and cancel, so the Java side holds nothing to release.
     */
    public static void onUp(Pointer p) {
    }
}
