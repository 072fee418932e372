/*
 * Both methods forward to the static ui once one has been assigned. With none, setPressAction does
 * nothing and setSliderControl only attaches the plain listener, so the slider still reports
 * changes but gets no display callback.
 */
package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

/**
 * The app's UI in force (set by the app's startup and main screen), reachable from any screen
 * for the touch feedback and slider look it gives views. A screen opened before any UI is set
 * keeps its views' own look.
 */
public class UIManager {

    public static UI ui;

    public static void setPressAction(View view) {
        if (ui != null) ui.setPressAction(view);
    }

    public static void setSliderControl(Context context, CustomSeekBar control, UI.OnDisplayProgressValue display, SeekBar.OnSeekBarChangeListener listener) {
        if (ui != null) ui.setSliderControl(context, control, display, listener);
        else control.setOnSeekBarChangeListener(listener);
    }
}
