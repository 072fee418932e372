/*
 * Wraps the EGL10 config attribute query so that failure comes back as a plain zero.
 */
package com.dalvetec.painter.zeroLatency.gpu;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * EGL helpers for the zero-latency (front buffer) drawing.
 */
public class InkEGL {

    /** The value of one attribute of the config, or 0 when EGL cannot tell. */
    public static int eglGetConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
        int[] value = new int[1];
        // A null config and a failed query both give 0, which cannot be told apart from an
        // attribute whose real value is 0.
        if (config == null || !egl.eglGetConfigAttrib(display, config, attribute, value)) {
            return 0;
        }
        return value[0];
    }
}
