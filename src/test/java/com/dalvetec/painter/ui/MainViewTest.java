package com.dalvetec.painter.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.painter.PainterLib;
import com.dalvetec.painter.R;
import com.dalvetec.painter.ShadowPainterLib;
import com.dalvetec.painter.activities.ActivityMain;
import com.dalvetec.painter.activities.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The canvas: fingers on the running ActivityMain's MainView reach the engine and the camera. */
@RunWith(RobolectricTestRunner.class)
public class MainViewTest {

    @Test
    public void oneFingerPaintsWhereTheCameraShowsTheCanvas() {
        MainView canvas = canvas();
        Camera.matrix.setScale(2, 2);
        Camera.matrix.postTranslate(10, 20);
        ShadowPainterLib.strokes.clear();

        touch(canvas, MotionEvent.ACTION_DOWN, 110, 220);
        touch(canvas, MotionEvent.ACTION_MOVE, 150, 240);
        touch(canvas, MotionEvent.ACTION_UP, 150, 240);
        MainScreen.settle();

        // screen points mapped back onto the canvas: (x - 10) / 2, (y - 20) / 2
        assertEquals(3, ShadowPainterLib.strokes.size());
        assertArrayEquals(new float[]{ShadowPainterLib.DOWN, 50, 100}, head(ShadowPainterLib.strokes.get(0)), 0.01f);
        assertArrayEquals(new float[]{ShadowPainterLib.MOVE, 70, 110}, head(ShadowPainterLib.strokes.get(1)), 0.01f);
        assertArrayEquals(new float[]{ShadowPainterLib.UP, 70, 110}, head(ShadowPainterLib.strokes.get(2)), 0.01f);
    }

    @Test
    public void twoFingersSpreadingApartZoomIn() {
        MainView canvas = canvas();
        Camera.matrix.reset();

        long down = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 140, 200));
        canvas.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 200, 180, 200));
        // the pinch starts once the fingers have moved past a tap: here 80 pixels apart
        for (int step = 1; step <= 3; step++) {
            canvas.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, 140 - 20 * step, 200, 180 + 20 * step, 200));
        }
        canvas.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 200, 240, 200));
        canvas.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, 80, 200));
        MainScreen.settle();

        // then 160 apart
        assertEquals(2f, Camera.getZoom(), 0.01f);
        // the stroke the first finger began was called off: nothing to undo
        assertFalse(PainterLib.canUndo());
    }

    private static MainView canvas() {
        ActivityMain main = MainScreen.start();
        return (MainView) ((ViewGroup) main.findViewById(R.id.inking_container)).getChildAt(0);
    }

    private static float[] head(float[] stroke) {
        return new float[]{stroke[0], stroke[1], stroke[2]};
    }

    private static void touch(MainView canvas, int action, float x, float y) {
        canvas.dispatchTouchEvent(event(SystemClock.uptimeMillis(), action, x, y));
    }

    /** A finger event; xy holds each finger's x and y. */
    private static MotionEvent event(long downTime, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
