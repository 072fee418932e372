/*
 * A single shared object with no methods, while the library's also logs events.
 */
package com.google.firebase.analytics;

import android.content.Context;

/**
 * Stands in for Firebase Analytics (not served from Maven Central): a plain object that records
 * and sends nothing.
 */
public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }
}
