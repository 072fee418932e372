/*
 * Keeps the app-wide theme colors, UI scale and fullscreen flag in static fields, loads them from
 * the default SharedPreferences and writes them back whenever they change. init must run before
 * any color getter: it reads the scale and fullscreen prefs, captures the display density once and
 * rescales if needed. It then stores Resources for getHighlightColor and builds a Theme from saved
 * colors or a legacy mode index, which it hands to setTheme. setTheme picks the activity style
 * from the foreground's lightness, forces the foreground alpha, derives the inactive color and
 * persists the four colors.
 */
package com.dalvetec.infinitestudio.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;

import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.color.ColorUtils;
import com.dalvetec.infinitestudio.color.HSLColor;

public class ThemeManager{
    private static Resources res;
    private static Theme theme = new Theme();
    /**
     * Alpha forced onto the foreground in setTheme; 240 unless init ran with pixelGridEnabled
     * false, which sets 255, and nothing here sets it back to 240.
     */
    private static int alpha = 240;
    public static boolean refresh = false;
    public static float uiScale = 1f;
    /**
     * Zero means not yet captured; the first init records the unscaled system values, and every
     * rescale multiplies these rather than the already changed metrics.
     */
    private static float defaultDensity = 0, defaultScaledDensity = 0;
    public static boolean fullscreenMode = true;
    public static final String PREF_THEME = "PREF_THEME";
    public static final String PREF_THEME_FOREGROUND = "PREF_THEME_FOREGROUND";
    public static final String PREF_THEME_BACKGROUND = "PREF_THEME_BACKGROUND";
    public static final String PREF_THEME_ICON = "PREF_THEME_ICON";
    public static final String PREF_THEME_ACCENT = "PREF_THEME_ACCENT";
    public static final String PREF_UI_SCALE = "PREF_UI_SCALE";
    public static final String PREF_FULLSCREEN_MODE = "PREF_FULLSCREEN_MODE";

    public static void init(Activity act) {
        init(act, false);
    }

    public static void init(Activity act, boolean pixelGridEnabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
        uiScale = prefs.getFloat(PREF_UI_SCALE, 1f);
        fullscreenMode = prefs.getBoolean(PREF_FULLSCREEN_MODE, false);
        if (defaultDensity == 0 || defaultScaledDensity == 0)
        {
        		DisplayMetrics metrics = new DisplayMetrics();
	    	    act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    	    defaultDensity = metrics.density;
	    	    defaultScaledDensity = metrics.scaledDensity;
        }
        // Only a non-default scale, or a return to 1f from one, touches the metrics, so otherwise
        // the system values are left alone.
        if (uiScale != 1f || act.getResources().getDisplayMetrics().density != defaultDensity){
            rescaleUI(act, uiScale);
        }
        // Without the pixel grid the foreground is made fully opaque.
        if (!pixelGridEnabled){
            alpha = 255;
        }

        // Must be set before getOldTheme below, because the accent preset reads its highlight
        // color through res.
        res = act.getResources();

        // Local variable shadowing the static field; it only becomes current in setTheme.
        Theme theme = new Theme();
        // The presence of the foreground key selects the per-color format, so the defaults below
        // only apply if some of the other keys are missing.
        if(prefs.contains(PREF_THEME_FOREGROUND)) {
            theme.foregroundColor = prefs.getInt(PREF_THEME_FOREGROUND, Color.WHITE);
            theme.backgroundColor = prefs.getInt(PREF_THEME_BACKGROUND, Color.DKGRAY);
            theme.iconColor = prefs.getInt(PREF_THEME_ICON, 0xFF666666);
            theme.accentColor = prefs.getInt(PREF_THEME_ACCENT, 0xFF666666);
        } else {
            // Legacy single-index setting; with no key at all the default 0 selects the dark
            // neutral preset.
            theme = getOldTheme(prefs.getInt(PREF_THEME, 0));
        }
        setTheme(act, theme);
    }

    public static void setTheme(Activity act, Theme theme){
        ThemeManager.theme = theme;
        // Four styles: action bar or not, times dark or light; isDark reads the field assigned
        // just above, so it must follow that assignment.
        if (act.getActionBar() != null) {
            if (isDark()) {
                act.setTheme(R.style.DarkWithActionBarTheme);
            } else {
                act.setTheme(R.style.LightWithActionBarTheme);
            }
        } else {
            if (isDark()) {
                act.setTheme(R.style.DarkThemeNoBackground);
            } else {
                act.setTheme(R.style.LightThemeNoBackground);
            }
        }
        int foregroundColor = ThemeManager.theme.foregroundColor;
        // Keeps RGB and replaces alpha, e.g. 0xFFF2F3F4 with alpha 240 becomes 0xF0F2F3F4.
        ThemeManager.theme.foregroundColor = Color.argb(alpha, Color.red(foregroundColor), Color.green(foregroundColor), Color.blue(foregroundColor));
        // Interpolates at 0.7 between the icon color and the already alpha-adjusted foreground.
        ThemeManager.theme.inactiveColor = ColorUtils.interpolate(ThemeManager.theme.iconColor, ThemeManager.theme.foregroundColor, 0.7f);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_THEME_FOREGROUND, ThemeManager.theme.foregroundColor);
        editor.putInt(PREF_THEME_BACKGROUND, ThemeManager.theme.backgroundColor);
        editor.putInt(PREF_THEME_ICON, ThemeManager.theme.iconColor);
        editor.putInt(PREF_THEME_ACCENT, ThemeManager.theme.accentColor);
        // commit writes synchronously.
        editor.commit();
    }

    public static int getIconColor() {
        return theme.iconColor;
    }

    public static int getActiveColor() {
        return theme.accentColor;
    }

    public static int getInactiveColor() {
        return theme.inactiveColor;
    }

    public static int getTileColor() {
        return 0x66111111;
    }

    public static int getTopBarColor() {
        return 0;
    }

    public static int getBackgroundColor() {
        return theme.backgroundColor;
    }

    public static int getForegroundColor() {
        return theme.foregroundColor;
    }

    /**
     * Background lightness below 0.5 gets light gray icons, otherwise dark gray.
     */
    public static int getTopBarIconColor() {
        float[] hsl = new float[3];
        HSLColor.fromRGB(theme.backgroundColor, hsl);
        if (hsl[2] < 0.5f) {
            return 0xFFDDDDDD;
        } else {
            return 0xFF333333;
        }
    }

    public static int getTrackColor() {
        return theme.iconColor;
    }

    public static int getFABButtonColor() {
        return theme.accentColor;
    }

    public static int getFABIconColor() {
        return theme.foregroundColor;
    }

    public static int getLockedColor() {
        int icon = getIconColor();
        // Quarter of the icon alpha, truncated: alpha 255 gives 63.
        return Color.argb((int) ((float) Color.alpha(icon) * 0.25f), Color.red(icon), Color.green(icon), Color.blue(icon));
    }

    public static int getHighlightColor() {
        // res is only set in init, so this needs init to have run first.
        return res.getColor(R.color.highlight);
    }

    /**
     * Judged by the foreground's HSL lightness, not the background's.
     */
    public static boolean isDark() {
        float[] hsl = new float[3];
        HSLColor.fromRGB(theme.foregroundColor, hsl);
        return hsl[2] < 0.5f;
    }

    /**
     * Foregrounds are compared with alpha stripped because setTheme rewrites the stored alpha, so
     * a preset still matches the theme built from it.
     */
    public static boolean isTheme(Theme theme){
        return ThemeManager.theme.backgroundColor == theme.backgroundColor
                && ColorUtils.getOpaqueColor(ThemeManager.theme.foregroundColor) == ColorUtils.getOpaqueColor(theme.foregroundColor)
                && ThemeManager.theme.accentColor == theme.accentColor
                && ThemeManager.theme.iconColor == theme.iconColor;
    }

    /**
     * Maps 0 to dark neutral, 1 to gray neutral, 2 to accent, and 3 or any other value to light
     * neutral.
     */
    public static Theme getOldTheme(int mode){
        Theme theme;
        switch (mode) {
            case 0:
                theme = getDarkNeutralTheme();
                break;
            case 1:
                theme = getGrayNeutralTheme();
                break;
            case 2:
                theme = getAccentTheme();
                break;
            case 3:
            default:
                theme = getLightNeutralTheme();
                break;
        }
        return theme;
    }

    public static Theme getLightNeutralTheme(){
        Theme theme = new Theme();
        theme.foregroundColor = 0xFFF2F3F4;
        theme.iconColor = 0xff636364;
        theme.accentColor = theme.iconColor;
        theme.backgroundColor = 0xFF202122;

        return theme;
    }

    public static Theme getGrayNeutralTheme(){
        Theme theme = new Theme();
        theme.foregroundColor = 0xFFe0e0e0;
        theme.iconColor = 0xFF616161;
        theme.accentColor = theme.iconColor;
        theme.backgroundColor = 0xFF373737;

        return theme;
    }

    public static Theme getDarkNeutralTheme(){
        Theme theme = new Theme();
        theme.foregroundColor = 0xFF292A2B;
        theme.iconColor = 0xFFA9ABAD;
        theme.accentColor = 0xffe0e0e1;
        theme.backgroundColor = 0xFF202122;

        return theme;
    }

    /**
     * Reads the highlight color through res, so it needs init to have run.
     */
    public static Theme getAccentTheme(){
        Theme theme = new Theme();
        theme.foregroundColor = 0xFFFAFAFA;
        theme.iconColor = 0xFF616161;
        theme.accentColor = getHighlightColor();
        theme.backgroundColor = 0xFFE0E0E0;

        return theme;
    }

    /**
     * Mutable color holder; inactiveColor is only filled in by setTheme.
     */
    public static class Theme{
        public int foregroundColor, backgroundColor, accentColor, iconColor, inactiveColor;
    }

    /**
     * Persists the scale, then changes the Activity's resource display metrics in place.
     */
    public static void rescaleUI(Activity act, float f) {
        uiScale = f;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(PREF_UI_SCALE, uiScale);
        editor.commit();
        DisplayMetrics metrics = act.getResources().getDisplayMetrics();
        setUIScale(metrics, f);

    }

    /**
     * Scales from the base values captured in init, e.g. base density 2.0 and scale 1.25 give 2.5;
     * rescaleUI sets uiScale to f first, so both factors match on that path.
     */
    public static void setUIScale(DisplayMetrics metrics, float f)
    {
        metrics.density = defaultDensity * uiScale;
        metrics.scaledDensity = defaultScaledDensity * f;
    }

    public static void setFullscreenMode(Activity act, boolean value) {
        // An unchanged value writes nothing and leaves the system UI flags alone.
        if(value == fullscreenMode) return;
        fullscreenMode = value;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_FULLSCREEN_MODE, fullscreenMode);
        editor.commit();
        handleFullscreen(act);
    }

    public static void handleFullscreen(Activity act) {
        View mDecorView = act.getWindow().getDecorView();
        int uiOptions =
            View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // With fullscreen off only LAYOUT_STABLE is set, which clears the hide flags.
        if(!fullscreenMode) uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // API levels 12 to 18 get a single visibility value instead of the combined flags, which
        // only apply from 19 up; 11 and below are left unchanged.
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
            View view2 = act.getWindow().getDecorView();
            if (fullscreenMode) {
                view2.setSystemUiVisibility(8);
            } else {
                view2.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        } else if (Build.VERSION.SDK_INT >= 19) {
            mDecorView.setSystemUiVisibility(uiOptions);
        }
    }
}
