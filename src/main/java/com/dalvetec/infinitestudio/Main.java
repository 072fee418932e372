package com.dalvetec.infinitestudio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

/**
 * Base activity of the drawing screen. It holds what the rest of the app reaches statically: the
 * handler that carries message codes to the screen, the preferences, the resources and the name
 * of the open project.
 */
public abstract class Main extends Activity {

    public static Handler handler;
    public static SharedPreferences prefs;
    public static Resources res;
    public static String projectName;

    protected MainControls controls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res = getResources();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        projectName = prefs.getString("PREF_PROJECT_NAME", null);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleMessageCall(msg);
            }
        };
        controls = getMainControls();
        setContentView(getLayout());
        setup();
    }

    public abstract int getLayout();

    public abstract void setup();

    public abstract MainControls getMainControls();

    public abstract void handleMessageCall(Message msg);

    /** Steps back inside the screen (closes a panel, a menu...); false when there is nothing to close. */
    public abstract boolean back();

    public abstract void launchExitOptions();
}
