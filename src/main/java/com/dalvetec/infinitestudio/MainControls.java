/*
 * Holds the context and declares the key and gesture hooks subclasses implement.
 */
package com.dalvetec.infinitestudio;

import android.content.Context;

/**
 * Maps hardware keys and gestures of the main screen to actions; the app's subclass says which.
 */
public abstract class MainControls {

    protected Context context;

    public MainControls(Context c) {
        context = c;
    }

    /**
     * mode is passed through as given; subclasses decide what each value means.
     */
    public abstract void handleVolumeUp(int mode);

    public abstract void handleVolumeDown(int mode);

    protected abstract void handleGestureEvent(int gesture);
}
