/*
 * Turns raw pointer pressure into the pressure used for drawing, with all stroke state kept in
 * static fields. init must run first, because it creates the velocity tracker and the stylus and
 * finger PressureCookers that hold the calibration. Each stroke calls onDown, then onMove for each
 * sample, then onUp. onDown resets the path, speed and curve, and onMove writes the computed
 * pressure back into the pointer it was given. Depending on type, pressure comes from the
 * calibrated and curved hardware value (FADE), from how fast the stroke moves along its path
 * (BOTH), or stays unchanged (NONE).
 */
package com.dalvetec.infinitestudio.sketchbook;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.VelocityTracker;

import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.interpolators.AccelInterpolator;
import com.dalvetec.infinitestudio.interpolators.DecelInterpolator;
import com.dalvetec.infinitestudio.interpolators.Interpolator;
import com.dalvetec.infinitestudio.interpolators.LinearInterpolator;

public class Pressure {

    public static final int NONE = 0;
    public static final int FADE = 1;
    public static final int BOTH = 2;
    public static final int SCREEN = 1;

    public static final int SIZE = 0;
    public static final int SPEED = 2;

    public static int x, y;
    public static float pressure;
    public static float speed;
    public static int amp = 1;
    public static int type = FADE;
    public static int mode = NONE;
    public static int mul = 1;
    public static float buffer;
    public static float intensity = 1f;
    public static Pointer prevPointer = new Pointer(0);
    public static boolean on = true;

    private static Path path = new Path();
    public static float prevLength;
    private static Interpolator interp = new DecelInterpolator(1);
    public static float curve = 0;

    public static VelocityTracker velocityTracker;

    private static PressureCooker stylusCooker, fingerCooker;

    public static int prevX, prevY;

    public static long then;

    /**
     * Must run before any other method, since onDown and getPressure use the objects created here.
     */
    public static void init(Context context) {
        stylusCooker = new PressureCooker(context, "STYLUS");
        fingerCooker = new PressureCooker(context, "FINGER");
        velocityTracker = VelocityTracker.obtain();
    }

    /**
     * Picks the pressure curve once per stroke, so a change to curve takes effect on the next
     * stroke. Speed starts at 0.5 and the path starts at the touch point.
     */
    public static void onDown(Pointer p) {
        velocityTracker.clear();
        if(p.event != null) {
            velocityTracker.addMovement(p.event);
        }

        interp = getPressureCurve();
        speed = .5f;
        then = System.currentTimeMillis();
        prevLength = 0;
        prevPointer = p.copy();
        // When pressure is off, the cooker adjusts a constant 1.
        pressure = on?p.pressure:1f;

        PressureCooker cooker = getCooker(p);
        pressure = cooker.getAdjustedPressure(pressure);

        prevPointer.pressure = pressure;
        prevX = (int) p.x;
        prevY = (int) p.y;

        path = new Path();
        path.moveTo(p.x, p.y);
    }

    /**
     * Only stylus pointers use the stylus calibration; fingers, mice, erasers and unknown tools
     * all share the finger one.
     */
    private static PressureCooker getCooker(Pointer pointer) {

        if(pointer.isStylus())
            return Pressure.stylusCooker;
        else
            return Pressure.fingerCooker;
    }

    public static void onMove(Pointer p) {

        if(p.event != null) {
            velocityTracker.addMovement(p.event);
            velocityTracker.computeCurrentVelocity(1000, Float.MAX_VALUE);
        }

        path.lineTo(p.x, p.y);

        PathMeasure measure = new PathMeasure(path, false);
        float length = measure.getLength();
        float ldiff = length-prevLength;
        // Speed is updated only after the path grows by more than 100 px. For example, 120 px in
        // 60 ms gives (120/60)*0.8 = 1.6 px/ms.
        if(ldiff > 100) {
            long now = System.currentTimeMillis();
            float t = (int) (now-then);
            speed = (ldiff/t)*.8f;
            then = now;
            prevLength = length;
        }

        if(on) {
            Line line = new Line(prevX, prevY, p.x, p.y);

            switch (type) {
                case NONE:
                    break;

                case FADE:
                    pressure = getCooker(p).getAdjustedPressure(p.pressure);
                    pressure = interp.interpolate(1, pressure, 1);
                    if (pressure < 0) pressure = 0;
                    if (pressure > 1f) pressure = 1f;
                    break;

                case BOTH:
                    // Uses the path speed, clamped to 0.2-1, so the 1.6 above becomes 1.
                    pressure = speed;
                    if (pressure < .2f) pressure = .2f;
                    if (pressure > 1f) pressure = 1f;
                    break;

                default: break;
            }
        } else pressure = 1f;

        // Writes the result into the caller's pointer and keeps a copy as prevPointer for the next
        // sample.
        prevPointer.pressure = pressure;
        prevPointer = p.copy();
        p.pressure = pressure;
        prevX = (int) p.x;
        prevY = (int) p.y;
    }

    public static void onUp() {
        path.rewind();
        // Halves the last pressure when the stroke ends.
        if(on) pressure *= .5f;
    }

    public static Interpolator getPressureCurve() {
        // A curve of 0 gives a linear response. A negative curve gives a decelerating curve of
        // that size, and a positive one an accelerating curve.
        if(curve == 0f) return new LinearInterpolator();
        if(curve < 0) return new DecelInterpolator(Math.abs(curve));
        return new AccelInterpolator(curve);
    }

    public static float getSpeed() {
        float x = velocityTracker.getXVelocity();
        float y = velocityTracker.getYVelocity();
        // Velocity is in px per second, because onMove computes it per 1000 ms. For example, 3000
        // and -4000 give 7000/20000 = 0.35.
        return (Math.abs(x)+Math.abs(y))/20000f;
    }

    public static float getPressure(Pointer p) {

        // Calibrates and clamps to 0-1 without the curve or speed used in onMove.
        pressure = getCooker(p).getAdjustedPressure(p.pressure);
        if(pressure < 0) pressure = 0;
        if(pressure > 1f) pressure = 1f;
        return pressure;
    }
}
