/*
 * Handles each two-finger gesture through three static calls made in order. onMultiDown records
 * the camera matrix and the finger positions, onMultiMove rebuilds the camera matrix from that
 * record on every move, and onMultiUp clears lock and checks for a quick pinch. Because each move
 * starts from the matrix saved at down, rounding errors do not build up over the gesture.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import android.graphics.Matrix;
import android.os.SystemClock;

import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.Pointer;

/**
 * Two-finger navigation of the canvas: the view follows the fingers, so moving them pans, spreading
 * them zooms and turning them rotates (unless Camera.rotate is off). Coordinates are on screen.
 * A quick pinch in (the fingers closing to under PINCH_RATIO of their spread within PINCH_TIME)
 * is reported to pinchListener.
 */
public class Hand {

    public interface OnPinchListener {
        void onPinch();
    }

    public static OnPinchListener pinchListener;

    /** Set while two fingers hold the canvas, so one-finger panning keeps off it. */
    public static boolean lock;

    private static final float PINCH_RATIO = 0.6f;
    private static final long PINCH_TIME = 300;

    private static final Matrix start = new Matrix();
    private static float downX1, downY1, downX2, downY2;
    private static float downSpread, spread;
    private static long downTime;

    public static void onMultiDown(float x1, float y1, float x2, float y2) {
        lock = true;
        start.set(Camera.matrix);
        downX1 = x1;
        downY1 = y1;
        downX2 = x2;
        downY2 = y2;
        // spread starts equal to downSpread, so an up with no move in between is never taken as a
        // pinch.
        downSpread = spread = (float) Math.hypot(x2 - x1, y2 - y1);
        downTime = SystemClock.uptimeMillis();
    }

    public static void onMultiMove(float x1, float y1, float x2, float y2) {
        spread = (float) Math.hypot(x2 - x1, y2 - y1);
        // A zero spread, at down or now, would give a zero or infinite scale, so that move is
        // skipped and the view keeps its last position.
        if (downSpread <= 0 || spread <= 0) return;
        Matrix m = new Matrix(start);
        // The down midpoint moves to the origin, the view scales and turns about it, and then
        // moves to the current midpoint; e.g. fingers at x 100 and 300 moving to 0 and 400 on the
        // same line give scale 2 about the shared middle at 200.
        m.postTranslate(-(downX1 + downX2) / 2f, -(downY1 + downY2) / 2f);
        float scale = spread / downSpread;
        m.postScale(scale, scale);
        if (Camera.rotate) {
            // The turn is the change in angle of the line from finger one to finger two.
            double turn = Math.atan2(y2 - y1, x2 - x1) - Math.atan2(downY2 - downY1, downX2 - downX1);
            m.postRotate((float) Math.toDegrees(turn));
        }
        m.postTranslate((x1 + x2) / 2f, (y1 + y2) / 2f);
        Camera.matrix.set(m);
    }

    public static void onMultiUp(Pointer pointer) {
        lock = false;
        // E.g. a spread of 500 that ends at 250 within 300 ms is under 0.6 × 500 = 300, so it
        // counts as a pinch.
        boolean quick = SystemClock.uptimeMillis() - downTime < PINCH_TIME;
        if (quick && spread < downSpread * PINCH_RATIO && pinchListener != null) {
            pinchListener.onPinch();
        }
    }
}
