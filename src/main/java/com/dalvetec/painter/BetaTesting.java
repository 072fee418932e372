/*
 * A build counts as a test build when its application info carries the debuggable flag. init must
 * run before isTestVersion is read.
 */
package com.dalvetec.painter;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

/**
 * Tells whether this build is a test (beta) build: one made debuggable for testers. The splash
 * screen marks its version as Beta.
 */
public class BetaTesting {

    public static boolean isTestVersion;

    public static void init(Activity activity) {
        isTestVersion = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
