/*
 * Feeds pinch gestures through Hand and calls Camera's flip, reset, center and snap methods, then
 * checks the static Camera matrix by mapping points through getMatrix, canvas to screen, and
 * getReverseMatrix, screen to canvas. Camera keeps its screen size, canvas size, matrix and rotate
 * flag in static fields shared by every test, so setUp puts them back before each one.
 */
package com.dalvetec.infinitestudio.sketchbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;

import com.dalvetec.infinitestudio.sketchbook.tools.Hand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {

    @Before
    public void setUp() {
        // A 400 by 300 canvas on an 800 by 600 screen fits at zoom 2, which the reset test
        // expects.
        Camera.screen_w = 800;
        Camera.screen_h = 600;
        Camera.w = 400;
        Camera.h = 300;
        Camera.matrix.reset();
        Camera.rotate = true;
    }

    @Test
    public void pinchZoomsRotatesAndPansAboutTheFingers() {
        // Fingers 100 px apart around (400, 300) spread to 200 px and turn a quarter.
        Hand.onMultiDown(350, 300, 450, 300);
        assertTrue(Hand.lock);
        // Finger distance goes from 100 to 200, giving zoom 2; the line between the fingers turns
        // from horizontal to vertical, giving 90 degrees; and the midpoint moves from (400, 300)
        // to (410, 300), carrying the canvas point that sat under it.
        Hand.onMultiMove(410, 200, 410, 400);
        assertEquals(2f, Camera.getZoom(), 1e-4);
        assertEquals(90f, Camera.getRotation(), 1e-3);
        float[] mid = map(Camera.getMatrix(), 400, 300);
        assertEquals(410f, mid[0], 1e-3);
        assertEquals(300f, mid[1], 1e-3);

        // With rotation off only zoom and pan follow; a quick pinch in asks for a fit.
        final boolean[] pinched = {false};
        Hand.pinchListener = new Hand.OnPinchListener() {
            @Override
            public void onPinch() {
                pinched[0] = true;
            }
        };
        Camera.rotate = false;
        Camera.matrix.reset();
        Hand.onMultiDown(300, 300, 500, 300);
        // The fingers go from 200 apart to 20 apart, giving zoom 0.1, and the quarter turn between
        // them is ignored because rotate is off.
        Hand.onMultiMove(390, 290, 390, 310);
        assertEquals(0f, Camera.getRotation(), 1e-3);
        assertEquals(0.1f, Camera.getZoom(), 1e-4);
        Hand.onMultiUp(null);
        assertFalse(Hand.lock);
        assertTrue(pinched[0]);
    }

    private static float[] map(Matrix m, float x, float y) {
        // mapPoints writes the mapped point back into the same array, which is returned.
        float[] p = {x, y};
        m.mapPoints(p);
        return p;
    }

    @Test
    public void zoomRotateFlipRoundTrips() {
        Camera.matrix.postScale(2, 2);
        Camera.matrix.postRotate(30, 100, 50);
        assertEquals(2f, Camera.getZoom(), 1e-4);
        assertEquals(30f, Camera.getRotation(), 1e-3);
        assertFalse(Camera.isFlipped());

        Camera.flip(400, 300, false, null);
        assertTrue(Camera.isFlipped());
        assertEquals(2f, Camera.getZoom(), 1e-4);

        float[] screen = map(Camera.getMatrix(), 123, 45);
        // Going back from screen to canvas returns (123, 45), so the reverse matrix inverts the
        // scaled, rotated and flipped one.
        float[] back = map(Camera.getReverseMatrix(), screen[0], screen[1]);
        assertEquals(123f, back[0], 1e-3);
        assertEquals(45f, back[1], 1e-3);
        // A flip about a screen point leaves that point where it was.
        float[] c = map(Camera.getReverseMatrix(), 400, 300);
        Camera.flip(400, 300, false, null);
        float[] again = map(Camera.getMatrix(), c[0], c[1]);
        assertEquals(400f, again[0], 1e-3);
        assertEquals(300f, again[1], 1e-3);
        assertFalse(Camera.isFlipped());
    }

    @Test
    public void resetFitsCropAndCenterKeepsZoom() {
        Camera.matrix.postRotate(50);
        // Fitting the 400 by 300 area to the 800 by 600 screen gives zoom 2 and clears the 50
        // degree turn, so the far corner lands on (800, 600).
        Camera.reset(0, 0, 400, 300, false, null);
        assertEquals(2f, Camera.getZoom(), 1e-4);
        assertEquals(0f, Camera.getRotation(), 1e-3);
        float[] corner = map(Camera.getMatrix(), 400, 300);
        assertEquals(800f, corner[0], 1e-3);
        assertEquals(600f, corner[1], 1e-3);

        Camera.matrix.postTranslate(-70, 20);
        // After a pan of (−70, 20), center brings the canvas middle (200, 150) back to the screen
        // middle without changing zoom.
        Camera.center();
        float[] mid = map(Camera.getMatrix(), 200, 150);
        assertEquals(400f, mid[0], 1e-3);
        assertEquals(300f, mid[1], 1e-3);
        assertEquals(2f, Camera.getZoom(), 1e-4);
    }

    @Test
    public void snapTurnsToNearestQuarterAboutCanvasPoint() {
        Camera.matrix.postRotate(100, 400, 300);
        float[] c = map(Camera.getReverseMatrix(), 400, 300);
        // 100 degrees snaps to 90, and the turn is made about c, the canvas point under screen
        // (400, 300), so c still maps there.
        Camera.snapToOrthagonalDirection(c[0], c[1]);
        assertEquals(90f, Camera.getRotation(), 1e-3);
        float[] still = map(Camera.getMatrix(), c[0], c[1]);
        assertEquals(400f, still[0], 1e-3);
        assertEquals(300f, still[1], 1e-3);

        // A mirrored view turns the other way on screen.
        Camera.flip(400, 300, false, null);
        Camera.matrix.postRotate(-100, 400, 300);
        Camera.snapToOrthagonalDirection(c[0], c[1]);
        assertEquals(0f, Camera.getRotation(), 1e-3);
    }
}
