/*
 * Reports whether the device declares the ARC device-management system feature, and caches the
 * answer in static fields.
 */
package com.dalvetec.infinitestudio;

import android.content.Context;

public class ChromebookUtils {

    private static boolean firstCheck = true;
    private static boolean isChromebook = false;
    private static boolean displayOrientation;
    public static boolean isChromebook(Context context) {
        // Only the first call queries the package manager; every later call returns that cached
        // result, whatever Context it passes.
        if(firstCheck) {
            firstCheck = false;
            isChromebook = context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
            displayOrientation = context.getPackageManager().hasSystemFeature("ro.surface_flinger.primary_display_orientation");
        }
        return isChromebook;
    }
}
