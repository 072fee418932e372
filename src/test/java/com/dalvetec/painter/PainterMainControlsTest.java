/*
 * Checks PainterMainControls: volume actions post messages to Main.handler, and gestures start
 * Camera animations that run on the main looper. Camera's statics are set by hand for an 800 x 600
 * screen showing a 400 x 300 canvas at zoom 2.
 */
package com.dalvetec.painter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.sketchbook.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PainterMainControlsTest {

    @Test
    public void volumeKeysSendTheirActionsAndGesturesMoveTheCamera() {
        Main.handler = new Handler(Looper.getMainLooper());
        PainterMainControls controls = new PainterMainControls(RuntimeEnvironment.getApplication());
        controls.handleVolumeUp(PainterMainControls.VOLUME_SIZE);
        controls.handleVolumeDown(PainterMainControls.VOLUME_UNDO);
        // Only the presence of the two message codes is checked; nothing in the test handles them.
        assertTrue(Main.handler.hasMessages(222));
        assertTrue(Main.handler.hasMessages(4));

        Camera.screen_w = 800;
        Camera.screen_h = 600;
        Camera.w = 400;
        Camera.h = 300;
        Camera.matrix.setScale(2, 2);
        Camera.matrix.postTranslate(-100, 50);
        controls.handleGestureEvent(PainterMainControls.GESTURE_FLIP);
        assertTrue(Camera.isAnimating());
        // Moves the looper clock forward one second so the flip animation runs to its end.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertFalse(Camera.isAnimating());
        assertTrue(Camera.isFlipped());

        // Fit centres the canvas: its middle ends under the screen's.
        controls.handleGestureEvent(PainterMainControls.GESTURE_FIT);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // After Fit, the canvas centre (200, 150) lands on the screen centre (400, 300). The zoom
        // stays 2 because 400 x 300 at zoom 2 fills 800 x 600 exactly.
        float[] mid = {200, 150};
        Camera.getMatrix().mapPoints(mid);
        assertEquals(400f, mid[0], 1e-3);
        assertEquals(300f, mid[1], 1e-3);
        assertEquals(2f, Camera.getZoom(), 1e-4);
    }
}
