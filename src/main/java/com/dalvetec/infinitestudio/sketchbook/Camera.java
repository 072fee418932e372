/*
 * Keeps the app-wide view transform as static state and changes it either directly or by
 * animation. Callers set the screen and canvas sizes, then read zoom, rotation and flip back out
 * of the matrix's coefficients. Every animated change goes through moveTo, which turns the wanted
 * matrix into two screen quads, and then animate, which morphs between them on a single
 * ValueAnimator and cancels any run already in progress. The animation writes matrix on every
 * frame, so code that reads it meanwhile sees the in-between view.
 */
package com.dalvetec.infinitestudio.sketchbook;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.view.animation.DecelerateInterpolator;

/**
 * The canvas view transform, shared by the whole app. matrix maps canvas (image) coordinates to
 * screen coordinates; its inverse maps touches back onto the canvas. A flip mirrors the screen
 * image, so rotation is read from the matrix's first row and stays the turn of the canvas.
 */
public class Camera {

    /**
     * Screen size in pixels; reset, centring and moveTo read it, so it must be set before they
     * run.
     */
    public static int screen_w, screen_h;

    /** Canvas size in canvas pixels. */
    public static int w, h;

    public static Matrix matrix = new Matrix();

    /** When false, the canvas is kept at quarter turns. */
    public static boolean rotate = true;

    /** Maps tool and guide coordinates onto the canvas; the camera matrix is applied after it. */
    private static Matrix globalMatrix = new Matrix();

    /**
     * The one running view animation, or null; animate cancels it before starting another, and its
     * end listener clears it.
     */
    private static ValueAnimator animator;

    public static Matrix getMatrix() {
        // A copy, so edits to the returned matrix do not move the view.
        return new Matrix(matrix);
    }

    public static void setMatrix(Matrix m) {
        matrix.set(m);
    }

    public static Matrix getReverseMatrix() {
        Matrix reverse = new Matrix();
        matrix.invert(reverse);
        return reverse;
    }

    public static Matrix getGlobalMatrix() {
        return new Matrix(globalMatrix);
    }

    public static float getZoom() {
        return getZoom(matrix);
    }

    /** Zoom from tool coordinates to the screen: the global matrix followed by the camera. */
    public static float getGlobalZoom() {
        // The global matrix is applied first and the camera after it, so the product scales tool
        // units to screen pixels.
        Matrix m = getGlobalMatrix();
        m.postConcat(matrix);
        return getZoom(m);
    }

    private static float getZoom(Matrix m) {
        float[] v = new float[9];
        m.getValues(v);
        // For scale s turned by angle a, MSCALE_X is s·cos a and MSKEW_X is -s·sin a, so their
        // hypotenuse is s at any turn; e.g. s=2 at 90 degrees gives (0, -2) and zoom 2. A
        // horizontal flip only negates this row, so the result stays the same.
        return (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_X]);
    }

    /** Canvas rotation in degrees. */
    public static float getRotation() {
        float[] v = new float[9];
        matrix.getValues(v);
        // With the same terms this is atan2(s·sin a, s·cos a) = a; e.g. MSCALE_X 0 and MSKEW_X -1
        // give 90 degrees.
        return (float) Math.toDegrees(Math.atan2(-v[Matrix.MSKEW_X], v[Matrix.MSCALE_X]));
    }

    public static float getRotationInDegrees() {
        return getRotation();
    }

    public static float getRotationInRadians() {
        return (float) Math.toRadians(getRotation());
    }

    public static boolean isFlipped() {
        float[] v = new float[9];
        matrix.getValues(v);
        // The determinant of the 2x2 linear part; turns and uniform scales keep it positive, and a
        // mirror makes it negative, e.g. a plain flip (-1, 0; 0, 1) gives -1.
        return v[Matrix.MSCALE_X] * v[Matrix.MSCALE_Y] - v[Matrix.MSKEW_X] * v[Matrix.MSKEW_Y] < 0;
    }

    public static boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    /**
     * Fits the canvas rect (left, top, right, bottom) to the screen, centred, unrotated and
     * unflipped. It animates when a listener is given and instant is false.
     */
    public static void reset(float left, float top, float right, float bottom, boolean instant,
                             ValueAnimator.AnimatorUpdateListener listener) {
        float rw = right - left, rh = bottom - top;
        // An empty or inverted rect cannot be fitted, and a zero side would divide by zero below,
        // so the view is left unchanged.
        if (rw <= 0 || rh <= 0) return;
        // The smaller ratio makes both sides fit; e.g. a 1000x500 rect on a 1080x1920 screen gives
        // min(1.08, 3.84) = 1.08, so the width fills the screen.
        float scale = Math.min(screen_w / rw, screen_h / rh);
        Matrix target = new Matrix();
        // Applied in order: the rect's centre moves to the origin, is scaled, then moves to the
        // screen centre, so the rect lands centred.
        target.setTranslate(-(left + right) / 2f, -(top + bottom) / 2f);
        target.postScale(scale, scale);
        target.postTranslate(screen_w / 2f, screen_h / 2f);
        // With no listener nothing would redraw each frame, so the move is made at once.
        moveTo(target, instant || listener == null, listener);
    }

    /** Centres the w by h canvas on the screen, keeping zoom, rotation and flip. */
    public static void center() {
        matrix.set(getCenteredMatrix());
    }

    public static void animateCenter(ValueAnimator.AnimatorUpdateListener listener) {
        moveTo(getCenteredMatrix(), false, listener);
    }

    private static Matrix getCenteredMatrix() {
        // The canvas centre is mapped to the screen, and its offset from the screen centre is
        // added as a post translation, which leaves the linear part (zoom, rotation, flip)
        // unchanged.
        float[] c = {w / 2f, h / 2f};
        matrix.mapPoints(c);
        Matrix m = getMatrix();
        m.postTranslate(screen_w / 2f - c[0], screen_h / 2f - c[1]);
        return m;
    }

    /** Mirrors the view horizontally about the screen point (x, y). */
    public static void flip(float x, float y, boolean animate, ValueAnimator.AnimatorUpdateListener listener) {
        Matrix target = getMatrix();
        // Post-scaling by -1 about (x, y) mirrors in screen space, so the screen point (x, y)
        // stays where it is.
        target.postScale(-1, 1, x, y);
        moveTo(target, !animate, listener);
    }

    /**
     * Turns the view about the canvas point (cx, cy) to the nearest quarter turn.
     */
    public static void snapToOrthagonalDirection(float cx, float cy) {
        float rotation = getRotation();
        // E.g. a rotation of 130 gives 130/90 = 1.44, which rounds to 1, so snapped is 90 and,
        // unflipped, delta is -40; at exactly 135, Math.round takes 1.5 up to 2, which gives 180.
        float snapped = Math.round(rotation / 90f) * 90f;
        float[] p = {cx, cy};
        matrix.mapPoints(p);
        // A mirrored view turns the other way on screen.
        float delta = isFlipped() ? rotation - snapped : snapped - rotation;
        // The turn is made about the screen image of (cx, cy), so that canvas point stays put on
        // screen.
        matrix.postRotate(delta, p[0], p[1]);
    }

    /**
     * Animates the view so that the screen quad from (four corners, x/y pairs) moves onto the quad
     * to. Both quads are the same canvas corners under the current and the wanted view.
     */
    public static void animate(final float[] from, final float[] to, ValueAnimator.AnimatorUpdateListener listener) {
        // Cancelling runs the old animator's end listener at once, which clears animator before
        // the new one is assigned below.
        if (animator != null) animator.cancel();
        // Each frame starts from the view as it was at the start, not from the last frame, so the
        // steps do not add up.
        final Matrix base = getMatrix();
        final float[] quad = new float[8];
        final Matrix step = new Matrix();
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = animation.getAnimatedFraction();
                // The quad moves a fraction t of the way, and setPolyToPoly gives the screen-space
                // matrix that takes from onto it: the identity at t=0, and at t=1 the map onto to,
                // so the view ends exactly on the target.
                for (int i = 0; i < 8; i++) quad[i] = from[i] + (to[i] - from[i]) * t;
                step.setPolyToPoly(from, 0, quad, 0, 4);
                Matrix m = new Matrix(base);
                m.postConcat(step);
                matrix.set(m);
            }
        });
        // Added after the internal listener, so it runs once matrix already holds the new frame.
        if (listener != null) animator.addUpdateListener(listener);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
            }
        });
        animator.start();
    }

    private static void moveTo(Matrix target, boolean instant, ValueAnimator.AnimatorUpdateListener listener) {
        if (instant) {
            if (animator != null) animator.cancel();
            matrix.set(target);
            // The listener is called once, with a new unstarted animator, so it can redraw after
            // the jump.
            if (listener != null) listener.onAnimationUpdate(ValueAnimator.ofFloat(0, 1));
            return;
        }
        // The screen corners, and where the target view puts the canvas points now under them.
        float[] from = {0, 0, screen_w, 0, screen_w, screen_h, 0, screen_h};
        float[] to = new float[8];
        Matrix m = getReverseMatrix();
        m.postConcat(target);
        m.mapPoints(to, from);
        animate(from, to, listener);
    }
}
