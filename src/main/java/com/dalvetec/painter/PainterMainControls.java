/*
 * Maps volume keys and on-screen gestures on the painting screen to message codes posted to
 * Main.handler, which carries out the actions. Volume up and down each turn the configured
 * VOLUME_* code into a message code of their own. The fit and flip gestures start a Camera
 * animation that posts message 2 on every frame.
 */
package com.dalvetec.painter;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.MainControls;
import com.dalvetec.infinitestudio.sketchbook.Camera;

public class PainterMainControls extends MainControls
{
    //PREFS
    public static final String PREF_SETUP_VOLUME = "PREF_SETUP_VOLUME";

    //VOLUME KEYS
    public static final int VOLUME_NONE = 0;
    /**
     * Possible values of z in handleVolumeUp and handleVolumeDown; VOLUME_NONE and any unlisted
     * value send nothing.
     */
    public static final int VOLUME_UNDO = 1;
    public static final int VOLUME_LAYERS = 2;
    public static final int VOLUME_SIZE = 3;
    public static final int VOLUME_OPACITY = 4;

    //DOUBLE TAP
    public static final int DOUBLE_TAP_NONE = 0;
    public static final int DOUBLE_TAP_FIT = 1;
    public static final int DOUBLE_TAP_FLIP = 2;

    public static final int LONGPRESS_NONE = 0;
    public static final int LONGPRESS_EYEDROPPER = 1;
    public static final int LONGPRESS_FIT = 2;
    public static final int LONGPRESS_FLIP = 3;

    public static final int STYLUS_1_NONE = 0;
    public static final int STYLUS_1_BLEND = 1;
    public static final int STYLUS_1_MENUS = 2;
    public static final int STYLUS_1_UNDO = 3;
    public static final int STYLUS_1_ERASER = 4;
    public static final int STYLUS_1_EYEDROPPER = 5;

    public static final int GESTURE_NONE = 0;
    public static final int GESTURE_FIT = 1;
    public static final int GESTURE_FLIP = 2;

    /**
     * Only passes the context on to MainControls.
     */
    public PainterMainControls(Context c)
    {
        super(c);
    }

    @Override
    public void handleVolumeUp(int z)
    {
        // Returning true from setupVolumKeys would end handling here; it returns false, so the
        // switch always runs.
        if(setupVolumKeys(z)) return;

        switch (z)
        {
            // Up and down post different codes for each choice, for example 5 for up and 4 for
            // down under VOLUME_UNDO.
            case VOLUME_UNDO:
            	Main.handler.sendEmptyMessage(5);
                break;
            case VOLUME_LAYERS:
            	Main.handler.sendEmptyMessage(220);
                break;
            case VOLUME_SIZE:
            	Main.handler.sendEmptyMessage(222);
                break;
            case VOLUME_OPACITY:
            	Main.handler.sendEmptyMessage(224);
                break;
        }
    }

    @Override
    public void handleVolumeDown(int z)
    {
        if(setupVolumKeys(z)) return;

        switch (z)
        {
            case VOLUME_UNDO:
            	Main.handler.sendEmptyMessage(4);
                break;
            case VOLUME_LAYERS:
            	Main.handler.sendEmptyMessage(219);
                break;
            case VOLUME_SIZE:
            	Main.handler.sendEmptyMessage(221);
                break;
            case VOLUME_OPACITY:
            	Main.handler.sendEmptyMessage(223);
                break;
        }
    }

    @Override
    protected void handleGestureEvent(int gesture)
    {
        switch(gesture) {
            case GESTURE_NONE:
                break;
            // Message 2 is posted on every animation update, not only at the end, so the receiver
            // gets each intermediate camera state.
            case GESTURE_FIT:
                Camera.animateCenter(new AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator arg0) {
                        Main.handler.sendEmptyMessage(2);
                    }
                });
                break;
            case GESTURE_FLIP:
                // Flips about the screen center, at half of Camera.screen_w and half of
                // Camera.screen_h, posting message 2 on each update like the fit gesture.
                Camera.flip(Camera.screen_w / 2.0f, Camera.screen_h / 2.0f, true, new AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        Main.handler.sendEmptyMessage(2);
                    }
                });
                break;
        }
    }

    private boolean setupVolumKeys(int z)
    {
        return false;

    }

}
