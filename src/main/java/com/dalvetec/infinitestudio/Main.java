/*
 * Static fields set in onCreate give other classes the main-thread handler, preferences, resources
 * and project name, so onCreate must run before anything reads them. The handler handles messages
 * 8 and 9 itself and passes every other code to handleMessageCall. onCreate then calls the
 * abstract hooks in a fixed order: getMainControls, then setContentView with getLayout, then
 * setup.
 */
package com.dalvetec.infinitestudio;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.dalvetec.infinitestudio.ui.TypefaceTextView;

/**
 * Base activity of the drawing screen. It holds what the rest of the app reaches statically: the
 * handler that carries message codes to the screen, the preferences, the resources and the name
 * of the open project. Messages 8 (show the text in obj) and 9 (hide it) drive the short note in
 * the zoom toast; the rest go to the screen. A FragmentActivity, for the screen's tabbed panels.
 */
public abstract class Main extends FragmentActivity {

    /**
     * Bound to the main looper, so messages sent from any thread are handled on the UI thread.
     */
    public static Handler handler;
    public static SharedPreferences prefs;
    public static Resources res;
    public static String projectName;

    protected MainControls controls;
    protected TypefaceTextView zoom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res = getResources();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Restores the project name that ProjectGallery.Project.open saved, or null if none was
        // saved.
        projectName = prefs.getString("PREF_PROJECT_NAME", null);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // While zoom is still null, messages 8 and 9 fall through to handleMessageCall.
                if (msg.what == 8 && zoom != null) {
                    zoom.setText((String) msg.obj);
                    zoom.setVisibility(View.VISIBLE);
                    // Cancelling the pending hide restarts the 1.5 s timer, so a burst of notes
                    // stays visible until 1.5 s after the last one.
                    removeMessages(9);
                    sendEmptyMessageDelayed(9, 1500);
                } else if (msg.what == 9 && zoom != null) {
                    zoom.setVisibility(View.GONE);
                } else {
                    handleMessageCall(msg);
                }
            }
        };
        // The controls exist before the layout is inflated, and setup runs last so that it can
        // find the inflated views.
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
