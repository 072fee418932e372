package com.dalvetec.painter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.dalvetec.painter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {

    @Test
    public void changedSettingsAreStoredUnderTheKeysActivityMainReads() {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);

        // shows ActivityMain's defaults before anything is stored
        assertEquals(1, ((Spinner) settings.findViewById(R.id.volume_spinner)).getSelectedItemPosition());
        assertTrue(((CheckBox) settings.findViewById(R.id.rotate_canvas_check)).isChecked());

        ((Spinner) settings.findViewById(R.id.volume_spinner)).setSelection(2);
        ((CheckBox) settings.findViewById(R.id.rotate_canvas_check)).performClick();
        ((SeekBar) settings.findViewById(R.id.mask_opacity_seek)).setProgress(80);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(2, prefs.getInt("PREF_VOLUME_MODE", 1));
        assertFalse(prefs.getBoolean("PREF_ROTATE_CANVAS", true));
        assertEquals(0.8f, prefs.getFloat("PREF_MASK_OPACITY", 0.5f), 0.001f);

        // a reopened screen shows what was stored
        ActivitySettings again = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        assertEquals(2, ((Spinner) again.findViewById(R.id.volume_spinner)).getSelectedItemPosition());
        assertFalse(((CheckBox) again.findViewById(R.id.rotate_canvas_check)).isChecked());
    }
}
