/*
 * Decides from the API level and a ChromebookUtils check whether front-buffer drawing and its
 * rotated form may be used, and applies a buffer rotation through a surface transaction.
 */
package com.dalvetec.painter.zeroLatency;

import android.content.Context;
import android.os.Build;
import android.view.SurfaceControl;
import android.view.SurfaceView;

import com.dalvetec.infinitestudio.ChromebookUtils;

/**
 * Which low-latency features the device offers. Zero-latency (front buffer) drawing is offered on
 * Chromebooks from Android 9, whose EGL has the mutable render buffer; turning the buffer with
 * the display needs the buffer transform of Android 13.
 */
public class ZeroLatencyCompat {

    public static boolean hasZeroLatencySupport(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && ChromebookUtils.isChromebook(context);
    }

    public static boolean hasZeroLatencyWithRotationSupport(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && hasZeroLatencySupport(context);
    }

    /** Turns the view's buffer a quarter turn (rotation 1) or back (rotation 0). */
    public static void setBufferRotation(SurfaceView view, int rotation) {
        // Below Android 13 the call does nothing, the same level hasZeroLatencyWithRotationSupport
        // requires. Any rotation other than 1 sets the identity transform.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        SurfaceControl control = view.getSurfaceControl();
        // A missing or invalid control also returns quietly, so callers cannot tell whether the
        // transform was applied.
        if (control == null || !control.isValid()) return;
        new SurfaceControl.Transaction()
                .setBufferTransform(control, rotation == 1 ? SurfaceControl.BUFFER_TRANSFORM_ROTATE_90
                        : SurfaceControl.BUFFER_TRANSFORM_IDENTITY)
                .apply();
    }
}
