/*
 * Checks the rotate knob of a SymKaleido centred at (100, 100) and set to 170 degrees: a tap on
 * the knob snaps the angle to the nearest quarter, and a drag then sets it from the finger's
 * direction around the centre. Main.res and Main.handler are static, and the test fills them
 * before building the guide.
 */
package com.dalvetec.infinitestudio.sketchbook.symmetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.geometry.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SymKaleidoTest {

    @Test
    public void rotateKnobSnapsToTheNearestQuarterAndFollowsTheFingerAcrossTheWrap() {
        Main.res = RuntimeEnvironment.getApplication().getResources();
        Main.handler = new Handler(Looper.getMainLooper());
        SymKaleido sym = new SymKaleido(100, 100, 3, (float) Math.toRadians(170));

        Point knob = sym.getRotateControl();
        assertTrue(sym.onTap(knob.x, knob.y));
        assertEquals(180, sym.getAngle(), 1e-3);

        // The finger at -170 degrees from the centre is 10 degrees on from 180, not 350 back.
        knob = sym.getRotateControl();
        assertTrue(sym.onDown(knob.x, knob.y));
        double a = Math.toRadians(-170);
        // The finger is placed 300 units out at −170 degrees; atan2 reports −170, and the guide
        // reads that as 190 so that it stays next to its 180.
        sym.onMove(100 + 300 * (float) Math.cos(a), 100 + 300 * (float) Math.sin(a));
        assertEquals(190, sym.getAngle(), 1e-2);
        knob = sym.getRotateControl();
        // The knob is placed again along the finger's direction.
        assertEquals(-170, Math.toDegrees(Math.atan2(knob.y - 100, knob.x - 100)), 1e-2);
    }
}
