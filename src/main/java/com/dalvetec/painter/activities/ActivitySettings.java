/*
 * Builds the settings screen by binding each control to one SharedPreferences key with a default,
 * through bindSpinner, bindCheck and bindSeek. When the screen opens, each binder shows the stored
 * value, or the default, and it writes a new value with apply on every change. Theme and
 * interface-scale changes also set ThemeManager.refresh so that the main screen rebuilds its
 * interface. The result is always RESULT_OK, so the caller reloads settings whether or not
 * anything changed.
 */
package com.dalvetec.painter.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.activities.ActivityMaster;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.painter.PainterLib;
import com.dalvetec.painter.PlaybackManager;
import com.dalvetec.painter.R;

import java.util.Arrays;

/**
 * The app's settings. Each control writes its preference as soon as it changes; ActivityMain
 * reads them back (updateFromPreferences) when this screen returns with request code 8. The
 * defaults here are the ones ActivityMain, ThemeManager and PlaybackManager read with.
 */
public class ActivitySettings extends ActivityMaster {

    /**
     * Set in onCreate before any binder runs, because every binder reads and writes through it.
     */
    private SharedPreferences prefs;

    @Override
    protected String getTitleText() {
        return Strings.get(R.string.settings);
    }

    @Override
    protected int getMainContent() {
        return R.layout.activity_settings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The result is set at once, so leaving the screen in any way, even with back, returns OK.
        setResult(RESULT_OK);

        // The last argument is the default position in the entries array; the color picker type,
        // for example, defaults to entry 2.
        bindSpinner(R.id.color_picker_spinner, R.array.color_picker_types, "PREF_COLOR_PICKER_TYPE", 2);
        bindSpinner(R.id.double_tap_spinner, R.array.double_tap_modes, "PREF_DOUBLE_TAP_MODE", 0);
        bindSpinner(R.id.longpress_spinner, R.array.longpress_modes, "PREF_LONGPRESS_MODE", 0);
        bindSpinner(R.id.volume_spinner, R.array.volume_modes, "PREF_VOLUME_MODE", 1);
        bindSpinner(R.id.stylus_button_1_spinner, R.array.stylus_button_modes, "PREF_STYLUS_BUTTON_1_MODE", 2);
        bindSpinner(R.id.stylus_button_2_spinner, R.array.stylus_button_modes, "PREF_STYLUS_BUTTON_2_MODE", 3);
        // Here the stored value is a PainterLib FINGER_ constant, not the position. The binary
        // search in bindSpinner needs these constants in ascending order.
        bindSpinner(R.id.finger_spinner, R.array.finger_modes, "PREF_FINGER_MODE", 0, new int[]{PainterLib.FINGER_NORMAL, PainterLib.FINGER_EYEDROPPER, PainterLib.FINGER_MOVE, PainterLib.FINGER_DISABLE});
        // The express keys reuse the volume entries and have their own default.
        bindSpinner(R.id.express_keys_spinner, R.array.volume_modes, "PREF_WACOM_EXPRESS_KEYS_MODE", 2);
        bindSpinner(R.id.theme_spinner, R.array.themes, ThemeManager.PREF_THEME, 0);
        bindSpinner(R.id.playback_style_spinner, R.array.playback_styles, PlaybackManager.PREF_PLAYBACK_STYLE, PlaybackManager.STYLE_TIMELAPSE);

        bindCheck(R.id.rotate_canvas_check, "PREF_ROTATE_CANVAS", true);
        bindCheck(R.id.disable_back_check, "PREF_DISABLE_BACK", false);
        bindCheck(R.id.gamma_correction_check, "PREF_GAMMA_CORRECTION", false);
        bindCheck(R.id.show_layer_changes_check, "PREF_SHOW_LAYER_CHANGES", true);
        bindCheck(R.id.brush_cursor_check, "PREF_BRUSH_DRAW_CURSOR", false);
        bindCheck(R.id.shape_detection_check, "PREF_BRUSH_SHAPE_DETECTION", true);
        bindCheck(R.id.fullscreen_check, ThemeManager.PREF_FULLSCREEN_MODE, false);
        bindCheck(R.id.playback_check, PlaybackManager.PREF_PLAYBACK_ENABLED, false);

        // The stored value is progress / 100 + min, so the mask opacity default of 0.5 shows as
        // progress 50.
        bindSeek(R.id.mask_opacity_seek, "PREF_MASK_OPACITY", 0.5f, 0);
        // the interface at half to one and a half times its size
        bindSeek(R.id.ui_scale_seek, ThemeManager.PREF_UI_SCALE, 1f, 0.5f);

        // Labels and check boxes take the theme's text color over its background.
        ViewGroup list = findViewById(R.id.settings_list);
        // Only direct children of the list are recolored. A CheckBox is a TextView, so check boxes
        // take the color as well.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof TextView) {
                ((TextView) list.getChildAt(i)).setTextColor(ThemeManager.getTopBarIconColor());
            }
        }
    }

    private void bindCheck(int id, final String key, boolean defaultValue) {
        CheckBox check = findViewById(id);
        // The box is checked before the listener is attached, so opening the screen writes
        // nothing.
        check.setChecked(prefs.getBoolean(key, defaultValue));
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                prefs.edit().putBoolean(key, checked).apply();
            }
        });
    }

    private void bindSeek(int id, final String key, float defaultValue, final float min) {
        SeekBar seek = findViewById(id);
        // For the UI scale with min 0.5, a stored 1.25 gives progress round(0.75 × 100) = 75.
        // Because the progress is set before the listener is attached, this writes nothing back.
        seek.setProgress(Math.round((prefs.getFloat(key, defaultValue) - min) * 100));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The value is written on every step of a drag, not only on release. Progress 75
                // stores 0.5 + 0.75 = 1.25.
                prefs.edit().putFloat(key, min + progress / 100f).apply();
                // ActivityMain inflates its interface again at the new size
                if (key.equals(ThemeManager.PREF_UI_SCALE)) ThemeManager.refresh = true;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void bindSpinner(int id, int entries, final String key, int defaultValue) {
        bindSpinner(id, entries, key, defaultValue, null);
    }

    /** values: the value each entry stores, where it is not the entry's position. */
    private void bindSpinner(int id, int entries, final String key, final int defaultValue, final int[] values) {
        Spinner spinner = findViewById(id);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, getResources().getTextArray(entries)) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // the chosen value sits on the theme's background, as the labels beside it
                TextView text = (TextView) super.getView(position, view, parent);
                text.setTextColor(ThemeManager.getTopBarIconColor());
                return text;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        int value = prefs.getInt(key, defaultValue);
        // Without values, the stored int is the position itself. With values, the stored constant
        // is looked up in the array; one that is not found gives a negative index, which is
        // clamped to the first entry.
        spinner.setSelection(values == null ? value : Math.max(0, Arrays.binarySearch(values, value)), false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long itemId) {
                // Another preset replaces the theme's saved colours (ThemeManager reads them
                // first), and ActivityMain inflates its interface again in it.
                if (key.equals(ThemeManager.PREF_THEME) && position != prefs.getInt(key, defaultValue)) {
                    ThemeManager.setTheme(ActivitySettings.this, ThemeManager.getOldTheme(position));
                    ThemeManager.refresh = true;
                }
                // With values, the position is mapped back, so position 1 of the finger spinner
                // stores FINGER_EYEDROPPER.
                prefs.edit().putInt(key, values == null ? position : values[position]).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
