/*
 * Plain mutable holder for one stroke sample whose public fields are read and written directly,
 * for example by the predictor.
 */
package com.dalvetec.painter.zeroLatency;

import android.view.MotionEvent;

/**
 * One sample of a stroke in canvas coordinates: time (ms), position and pressure.
 */
public class InkPoint {

    public long mTime;
    public float mX, mY;
    public float mPressure;

    /** The event the sample came from, or null when it was made up (a prediction). */
    public MotionEvent mEvent;

    /**
     * Stores the arguments as given; the predictor passes a null event for the points it makes up.
     */
    public InkPoint(long time, float x, float y, float pressure, MotionEvent event) {
        mTime = time;
        mX = x;
        mY = y;
        mPressure = pressure;
        mEvent = event;
    }
}
