/*
 * Checks the curve shapes by calling interpolate with a total change, a progress fraction and 1,
 * comparing results with the straight line, then checks that a delay holds the start and an early
 * arrival finishes ahead of time.
 */
package com.dalvetec.infinitestudio.interpolators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InterpolatorTest {

    @Test
    public void curvesFollowTheirNames() {
        assertEquals(0.5f, new LinearInterpolator().interpolate(1, 0.5f, 1), 1e-6);
        Interpolator accel = new AccelInterpolator(1.1f);
        Interpolator decel = new DecelInterpolator(1.1f);
        // Both run from 0 to the full change t; accel lags the straight line, decel leads it.
        assertEquals(0, accel.interpolate(300, 0, 1), 1e-4);
        assertEquals(300, accel.interpolate(300, 1, 1), 1e-3);
        assertTrue(accel.interpolate(1, 0.5f, 1) < 0.5f);
        assertTrue(decel.interpolate(1, 0.5f, 1) > 0.5f);
        // The new-project dialog maps area to progress with decel and back with accel.
        float progress = decel.interpolate(1000, 0.3f, 1);
        // Decel turns 0.3 into a progress out of 1000, and dividing by 1000 gives a fraction that
        // accel carries back to 300, so the two 1.1 curves undo each other.
        assertEquals(300, accel.interpolate(1000, progress / 1000, 1), 0.01);
    }

    @Test
    public void smoothDecelRunsOnTheLinearCurveAndReverses() {
        SmoothDecelInterpolator smooth = new SmoothDecelInterpolator();
        assertEquals(0, smooth.interpolate(2, 0, 1), 1e-5);
        assertEquals(2, smooth.interpolate(2, 1, 1), 1e-5);
        float forward = smooth.interpolate(2, 0.25f, 1);
        assertEquals(2 - forward, smooth.reverse().interpolate(2, 0.25f, 1), 1e-5);
        // With the line above this needs forward = 2 − forward, so the curve sits at exactly 1,
        // half of 2, at fraction 0.25.
        assertEquals(forward, smooth.reverse().interpolate(2, 0.25f, 1), 1e-5);
    }

    @Test
    public void delayHoldsTheStartAndEarlyArrivalTheEnd() {
        Interpolator linear = new LinearInterpolator().setDelay(0.5f);
        assertEquals(0, linear.interpolate(1, 0.4f, 1), 1e-6);
        // With delay 0.5 the rest of the time runs the line: (0.75 − 0.5) / 0.5 = 0.5.
        assertEquals(0.5f, linear.interpolate(1, 0.75f, 1), 1e-6);
        linear = new LinearInterpolator().setPrematureArrival(0.5f);
        assertEquals(1, linear.interpolate(1, 0.8f, 1), 1e-6);
        // Arriving at 0.5 doubles the pace, so 0.25 / 0.5 = 0.5, and any fraction past 0.5 stays
        // at 1.
        assertEquals(0.5f, linear.interpolate(1, 0.25f, 1), 1e-6);
    }
}
