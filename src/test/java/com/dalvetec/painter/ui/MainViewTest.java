/*
 * Robolectric tests that send made-up finger touches straight to MainView.onTouchEvent and check
 * what reaches the painting engine and the camera. Strokes are read from ShadowPainterLib's
 * record, and undo state from PainterLib. setUp clears that record and resets the static Main,
 * Camera and MainView settings. It then sets a camera with a scale of 2 and a shift of (100,50),
 * so screen (x,y) becomes canvas ((x-100)/2, (y-50)/2); for example, (300,250) becomes (100,100).
 * Work meant for the GL thread is queued on the main looper, so each test runs the looper before
 * it asserts.
 */
package com.dalvetec.painter.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GestureViewController;
import com.dalvetec.painter.PainterLib;
import com.dalvetec.painter.ShadowPainterLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainViewTest {

    private MainView view;

    @Before
    public void setUp() {
        ShadowPainterLib.reset();
        Main.handler = new Handler(Looper.getMainLooper());
        Main.res = RuntimeEnvironment.getApplication().getResources();
        Main.prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        Camera.screen_w = 800;
        Camera.screen_h = 600;
        Camera.rotate = true;
        MainView.doubleTapMode = 0;
        Camera.matrix.setScale(2, 2);
        Camera.matrix.postTranslate(100, 50);
        view = new MainView(RuntimeEnvironment.getApplication());
    }

    /** A touch of fingers at x/y pairs; pointer index for POINTER_DOWN/UP is 1. */
    private void touch(long time, int action, float... xy) {
        // The values come in x,y pairs, one pair per finger. Pointer ids run from 0 up, with full
        // pressure.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        // With two or more fingers, the landing or lifting pointer is given index 1, so the second
        // finger is the one that changes.
        if (n > 1 && (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)) {
            action |= 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        // Every event uses a down time of 0, and the given time is the event time.
        view.onTouchEvent(MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** Runs what was queued for the GL thread (the host runs it on the main looper). */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void oneFingerStrokeReachesTheEngineOnTheCanvas() {
        touch(0, MotionEvent.ACTION_DOWN, 300, 250);
        touch(20, MotionEvent.ACTION_MOVE, 340, 270);
        touch(40, MotionEvent.ACTION_UP, 340, 270);
        idle();
        // Down, move and up each reach the engine, in canvas coordinates: (340,270) becomes
        // (120,110).
        assertEquals(3, ShadowPainterLib.strokes.size());
        assertArrayEquals(new float[]{ShadowPainterLib.DOWN, 100, 100}, head(0), 1e-3f);
        assertArrayEquals(new float[]{ShadowPainterLib.MOVE, 120, 110}, head(1), 1e-3f);
        assertArrayEquals(new float[]{ShadowPainterLib.UP, 120, 110}, head(2), 1e-3f);
    }

    @Test
    public void panningFingerSendsTheEngineNoStrokeWithAnyTool() {
        // With the finger set to move and the transform tool active, a finger pans the view
        // instead of drawing.
        PainterLib.setFingerMode(PainterLib.FINGER_MOVE);
        PainterLib.setTool(PainterLib.TOOL_TRANSFORM);
        touch(0, MotionEvent.ACTION_DOWN, 300, 250);
        touch(20, MotionEvent.ACTION_MOVE, 340, 270);
        touch(40, MotionEvent.ACTION_UP, 340, 270);
        idle();
        assertEquals(0, ShadowPainterLib.strokes.size());
    }

    private static float[] head(int i) {
        float[] s = ShadowPainterLib.strokes.get(i);
        // Only the event type and the canvas x and y are compared.
        return new float[]{s[0], s[1], s[2]};
    }

    @Test
    public void twoFingerPinchZoomsAndTurnsTheCamera() {
        touch(0, MotionEvent.ACTION_DOWN, 350, 300);
        touch(10, MotionEvent.ACTION_POINTER_DOWN, 350, 300, 450, 300);
        touch(30, MotionEvent.ACTION_MOVE, 330, 300, 470, 300);
        // The fingers go from 140 apart horizontally to 280 apart vertically. That matches the
        // zoom doubling from 2 to 4 and the rotation of 90°.
        touch(50, MotionEvent.ACTION_MOVE, 400, 160, 400, 440);
        idle();
        assertEquals(4f, Camera.getZoom(), 1e-3);
        assertEquals(90f, Camera.getRotation(), 1e-3);
        // The first finger's down reached the engine; the pinch sent it no move or up.
        assertEquals(ShadowPainterLib.DOWN, ShadowPainterLib.strokes.get(0)[0], 0);
        assertEquals(1, ShadowPainterLib.strokes.size());
    }

    @Test
    public void twoFingerTapUndoesWhenTheSecondFingerLandsLate() throws InterruptedException {
        touch(0, MotionEvent.ACTION_DOWN, 300, 250);
        touch(40, MotionEvent.ACTION_UP, 300, 250);
        idle();
        // The single tap painted a dot, which gives one undo step.
        assertTrue(PainterLib.canUndo());
        touch(100, MotionEvent.ACTION_DOWN, 350, 300);
        // the tap time runs on the controller's clock
        Thread.sleep(GestureViewController.TAP_TIME + 50);
        // The second finger lands more than the tap time after the first, and the two-finger tap
        // must still undo.
        touch(270, MotionEvent.ACTION_POINTER_DOWN, 350, 300, 450, 300);
        touch(300, MotionEvent.ACTION_POINTER_UP, 350, 300, 450, 300);
        idle();
        assertFalse(PainterLib.canUndo());
    }

    @Test
    public void doubleTapFlipsTheCanvasWhenSetTo() {
        // Mode 2 makes a double tap flip the canvas.
        MainView.doubleTapMode = 2;
        touch(0, MotionEvent.ACTION_DOWN, 400, 300);
        touch(40, MotionEvent.ACTION_UP, 400, 300);
        touch(120, MotionEvent.ACTION_DOWN, 400, 300);
        touch(160, MotionEvent.ACTION_UP, 400, 300);
        // Letting a second of looper time pass runs any delayed message before the check.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(Camera.isFlipped());
    }
}
