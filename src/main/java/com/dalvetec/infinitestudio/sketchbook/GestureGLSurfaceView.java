/*
 * Routes all input of this GL surface to one GestureViewController, which each constructor creates
 * with the view itself. Touch events are handed over whole, and the controller's answer is the
 * result. Generic motion falls back to the default handling when the controller declines it, and
 * window focus changes reach the controller after the view's own handling. The public setters only
 * pass each gesture listener on, so callers register listeners here without touching the
 * controller.
 */
package com.dalvetec.infinitestudio.sketchbook;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A GLSurfaceView whose touch, hover and mouse input goes through a GestureViewController, which
 * turns it into the gestures whose listeners are set here.
 */
public class GestureGLSurfaceView extends GLSurfaceView {

    /**
     * Created in both constructors and not replaced by this class, so it is set before any event
     * can arrive.
     */
    protected GestureViewController controller;

    public GestureGLSurfaceView(Context context) {
        super(context);
        controller = new GestureViewController(this);
    }

    public GestureGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        controller = new GestureViewController(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The default View touch handling is never called, so only the controller decides whether
        // the event stream is consumed.
        return controller.onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // The || short-circuits, so the default handling runs only when the controller returns
        // false for the event.
        return controller.onGenericMotionEvent(event) || super.onGenericMotionEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // The superclass handles the change first; the controller is told afterwards.
        controller.onWindowFocusChanged(hasWindowFocus);
    }

    /**
     * This and the setters below only forward the listener to the controller; the view keeps no
     * listener of its own.
     */
    public void setTopEdgePullListener(GestureViewController.OnPullListener l) {
        controller.setTopEdgePullListener(l);
    }

    public void setMouseScrollListener(GestureViewController.OnMouseScrollListener l) {
        controller.setMouseScrollListener(l);
    }

    public void setFingerListener(GestureViewController.OnFingerListener l) {
        controller.setFingerListener(l);
    }

    public void setStylusListener(GestureViewController.OnStylusListener l) {
        controller.setStylusListener(l);
    }

    public void setTwoFingerListener(GestureViewController.OnTwoFingerListener l) {
        controller.setTwoFingerListener(l);
    }

    public void setThreeFingerListener(GestureViewController.OnThreeFingerListener l) {
        controller.setThreeFingerListener(l);
    }

    public void setThreeFingerSlideVerticalListener(GestureViewController.OnThreeFingerSlideVerticalListener l) {
        controller.setThreeFingerSlideVerticalListener(l);
    }

    public void setThreeFingerSlideHorizontalListener(GestureViewController.OnThreeFingerSlideHorizontalListener l) {
        controller.setThreeFingerSlideHorizontalListener(l);
    }

    public void setFourFingerListener(GestureViewController.OnFourFingerListener l) {
        controller.setFourFingerListener(l);
    }

    public void setHoverListener(GestureViewController.HoverListener l) {
        controller.setHoverListener(l);
    }

    public void setOnDoubleTapListener(GestureViewController.OnDoubleTapListener l) {
        controller.setOnDoubleTapListener(l);
    }

    public void setOnLongpressListener(GestureViewController.OnLongpressListener l) {
        controller.setOnLongpressListener(l);
    }

    public void setOnLongpressMoveListener(GestureViewController.OnLongpressMoveListener l) {
        controller.setOnLongpressMoveListener(l);
    }
}
