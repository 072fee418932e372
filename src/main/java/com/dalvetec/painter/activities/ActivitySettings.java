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
import com.dalvetec.painter.R;

/**
 * The app's settings. Each control writes its preference as soon as it changes; ActivityMain
 * reads them back (updateFromPreferences) when this screen returns with request code 8. The
 * defaults here are the ones ActivityMain reads with.
 */
public class ActivitySettings extends ActivityMaster {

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
        setResult(RESULT_OK);

        bindSpinner(R.id.color_picker_spinner, R.array.color_picker_types, "PREF_COLOR_PICKER_TYPE", 2);
        bindSpinner(R.id.double_tap_spinner, R.array.double_tap_modes, "PREF_DOUBLE_TAP_MODE", 0);
        bindSpinner(R.id.longpress_spinner, R.array.longpress_modes, "PREF_LONGPRESS_MODE", 0);
        bindSpinner(R.id.volume_spinner, R.array.volume_modes, "PREF_VOLUME_MODE", 1);
        bindSpinner(R.id.stylus_button_1_spinner, R.array.stylus_button_modes, "PREF_STYLUS_BUTTON_1_MODE", 2);
        bindSpinner(R.id.stylus_button_2_spinner, R.array.stylus_button_modes, "PREF_STYLUS_BUTTON_2_MODE", 3);

        bindCheck(R.id.rotate_canvas_check, "PREF_ROTATE_CANVAS", true);
        bindCheck(R.id.disable_back_check, "PREF_DISABLE_BACK", false);
        bindCheck(R.id.gamma_correction_check, "PREF_GAMMA_CORRECTION", false);
        bindCheck(R.id.show_layer_changes_check, "PREF_SHOW_LAYER_CHANGES", true);
        bindCheck(R.id.brush_cursor_check, "PREF_BRUSH_DRAW_CURSOR", false);
        bindCheck(R.id.shape_detection_check, "PREF_BRUSH_SHAPE_DETECTION", true);

        SeekBar maskOpacity = findViewById(R.id.mask_opacity_seek);
        maskOpacity.setProgress(Math.round(prefs.getFloat("PREF_MASK_OPACITY", 0.5f) * 100));
        maskOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.edit().putFloat("PREF_MASK_OPACITY", progress / 100f).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Labels and check boxes take the theme's text color over its background.
        ViewGroup list = findViewById(R.id.settings_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof TextView) {
                ((TextView) list.getChildAt(i)).setTextColor(ThemeManager.getTopBarIconColor());
            }
        }
    }

    private void bindCheck(int id, final String key, boolean defaultValue) {
        CheckBox check = findViewById(id);
        check.setChecked(prefs.getBoolean(key, defaultValue));
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                prefs.edit().putBoolean(key, checked).apply();
            }
        });
    }

    private void bindSpinner(int id, int entries, final String key, int defaultValue) {
        Spinner spinner = findViewById(id);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, entries, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(prefs.getInt(key, defaultValue), false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long itemId) {
                prefs.edit().putInt(key, position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
