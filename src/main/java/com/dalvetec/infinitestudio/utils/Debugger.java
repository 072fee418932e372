/*
 * print always writes to the log and copies the line into the static logs list only while showLogs
 * is true, locking that list so the log view can read it under the same lock. startTracking and
 * stopTracking share one start time, so only one timing runs at once, and stopTracking reports
 * through print.
 */
package com.dalvetec.infinitestudio.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug output: prints to the log, keeps the lines for the on-screen log view when showLogs is
 * on, and times a piece of work between startTracking and stopTracking.
 */
public class Debugger {

    private static final String TAG = "Painter";

    public static boolean showLogs;
    public static boolean showFiles;
    public static final List<String> logs = new ArrayList<String>();

    private static long trackingStart;

    public static void print(String message) {
        Log.d(TAG, message);
        if (showLogs) {
            // The list is the lock, so a reader that also locks it sees no half-done add.
            synchronized (logs) {
                logs.add(message);
            }
        }
    }

    public static void startTracking() {
        trackingStart = System.currentTimeMillis();
    }

    public static void stopTracking(String task) {
        // A stop 250 ms after the start prints "<task> took 250 ms".
        print(task + " took " + (System.currentTimeMillis() - trackingStart) + " ms");
    }
}
