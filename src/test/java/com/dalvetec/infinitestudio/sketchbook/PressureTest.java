/*
 * Runs one stroke through Pressure's static onDown and onMove at an input pressure of 0.5 and
 * reads the static pressure it leaves, once for each curve setting. Because curve is static, the
 * @After method sets it back to 0 so that later tests start with no curve.
 */
package com.dalvetec.infinitestudio.sketchbook;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PressureTest {

    @After
    public void reset() {
        Pressure.curve = 0;
    }

    /** A stroke at half pressure: the pressure it leaves after one move. */
    private static float strokeAtHalfPressure(float curve) {
        Pressure.curve = curve;
        Pointer p = new Pointer(0);
        p.pressure = 0.5f;
        Pressure.onDown(p);
        p.x = 30;
        p.y = 40;
        Pressure.onMove(p);
        return Pressure.pressure;
    }

    @Test
    public void pressureCurveFollowsTheSignOfTheSetting() {
        // init receives the application context once, before the three strokes.
        Pressure.init(RuntimeEnvironment.getApplication());
        assertEquals(0.5f, strokeAtHalfPressure(0), 1e-6);
        // A positive curve accelerates (0.5 squared), a negative one decelerates (its root).
        assertEquals(0.25f, strokeAtHalfPressure(1), 1e-6);
        assertEquals(0.7071f, strokeAtHalfPressure(-1), 1e-4);
    }
}
