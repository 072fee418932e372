/*
 * Holds the application's Resources in a static field so that any code can look up a string by id.
 * init must run before the first get, or res is still null.
 */
package com.dalvetec.infinitestudio;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's strings by id, usable from code that has no context at hand. init is called again
 * on configuration changes so the strings follow the current locale.
 */
public class Strings {

    private static Resources res;

    public static void init(Context context) {
        res = context.getApplicationContext().getResources();
    }

    public static String get(int id) {
        return res.getString(id);
    }
}
