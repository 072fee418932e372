/*
 * Maps canvas y to EPS page y by subtracting it from Camera.h as it stands at the call. For
 * example, Camera.h 800 turns canvas y 100 into 700.
 */
package com.dalvetec.infinitestudio.image.eps;

import com.dalvetec.infinitestudio.sketchbook.Camera;

/**
 * Helpers for writing the canvas as Encapsulated PostScript.
 */
public class EPSUtils {

    /** EPS y grows upward from the bottom of the page; canvas y grows downward from the top. */
    public static float flip(float y) {
        return Camera.h - y;
    }
}
