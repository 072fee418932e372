/*
 * Tests the settings screen end to end. Changed values land in the default SharedPreferences under
 * the keys ActivityMain reads, and they come back when the screen is reopened. A new theme
 * re-inflates the main screen in that theme's colours with readable text. Finger and express-keys
 * modes reach PainterLib and MainView. The change helper makes a real round trip from the running
 * main screen: it opens Settings through Options, builds the started ActivitySettings from that
 * intent, applies the change, finishes it and delivers RESULT_OK back. The contrast helper
 * computes a luminance contrast ratio, so the colour checks need no fixed colours.
 */
package com.dalvetec.painter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvetec.infinitestudio.color.ColorUtils;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.painter.PainterLib;
import com.dalvetec.painter.R;
import com.dalvetec.painter.ui.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {

    @Test
    public void changedSettingsAreStoredUnderTheKeysActivityMainReads() {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        // Reads the same default preferences ActivityMain reads, so the assertions check the exact
        // keys and value types stored there.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);

        // shows ActivityMain's defaults before anything is stored
        assertEquals(1, ((Spinner) settings.findViewById(R.id.volume_spinner)).getSelectedItemPosition());
        assertTrue(((CheckBox) settings.findViewById(R.id.rotate_canvas_check)).isChecked());

        ((Spinner) settings.findViewById(R.id.volume_spinner)).setSelection(2);
        ((CheckBox) settings.findViewById(R.id.rotate_canvas_check)).performClick();
        ((SeekBar) settings.findViewById(R.id.mask_opacity_seek)).setProgress(80);
        // A spinner reports a new selection through a posted callback, not at once, so idling lets
        // every listener write its value before prefs is read.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        // Position 2 is stored as the int 2, and the fallback 1 matches the default position shown
        // before the change.
        assertEquals(2, prefs.getInt("PREF_VOLUME_MODE", 1));
        // One click turns the checkbox, which starts checked, off, so false is stored.
        assertFalse(prefs.getBoolean("PREF_ROTATE_CANVAS", true));
        // Progress 80 is stored as 0.8, so the stored value is the progress divided by 100. The
        // fallback 0.5 would fail the check if nothing were written.
        assertEquals(0.8f, prefs.getFloat("PREF_MASK_OPACITY", 0.5f), 0.001f);

        // a reopened screen shows what was stored
        ActivitySettings again = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        assertEquals(2, ((Spinner) again.findViewById(R.id.volume_spinner)).getSelectedItemPosition());
        assertFalse(((CheckBox) again.findViewById(R.id.rotate_canvas_check)).isChecked());
    }

    /** Options > Settings from the running screen: makes the change there, then closes it. */
    public static void change(ActivityMain main, Consumer<ActivitySettings> change) {
        MainScreen.toolbar(main, "Options");
        MainScreen.menu("Settings");
        // Takes started intents in order until the one for ActivitySettings, so the screen built
        // next is the one the menu opened.
        Intent started = shadowOf(main).getNextStartedActivity();
        while (!started.getComponent().getClassName().equals(ActivitySettings.class.getName())) {
            started = shadowOf(main).getNextStartedActivity(); // the first run's help
        }
        // Building from the intent the main screen started lets receiveResult below match that
        // same request.
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class, started).setup().get();
        change.accept(settings);
        // Lets the change's posted callbacks store their values before the screen is closed.
        MainScreen.settle();
        settings.finish();
        // Returning RESULT_OK for the same intent runs ActivityMain's result handling as after a
        // real return from Settings, and the settle after it lets the new settings take effect.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        MainScreen.settle();
    }

    @Test
    public void anotherThemeInflatesTheInterfaceAgainInItsColours() {
        ActivityMain main = MainScreen.start();
        View toolbar = main.findViewById(R.id.toolbar);
        // Theme position 3 selects the theme that ThemeManager then reports as the light neutral
        // one.
        change(main, settings -> ((Spinner) settings.findViewById(R.id.theme_spinner)).setSelection(3));

        // The toolbar held from before is no longer the one found, so the interface was inflated
        // again rather than recoloured in place.
        assertNotSame(toolbar, main.findViewById(R.id.toolbar));
        assertTrue(ThemeManager.isTheme(ThemeManager.getLightNeutralTheme()));
        // the layers panel's eye takes the light theme's icon colour
        ListView layers = main.findViewById(R.id.layers_container).findViewById(R.id.container);
        ImageView eye = layers.getChildAt(0).findViewById(R.id.layer_tray_visibility);
        // SRC_ATOP tints only the pixels the eye icon draws, leaving the rest of the view alone.
        assertEquals(new PorterDuffColorFilter(ThemeManager.getLightNeutralTheme().iconColor, PorterDuff.Mode.SRC_ATOP), eye.getColorFilter());
        // the toolbar as ActivityMaster's title bar, the panels and their labels as the brush panels
        assertEquals(ThemeManager.getBackgroundColor(), ((ColorDrawable) main.findViewById(R.id.toolbar_container).getBackground()).getColor());
        assertEquals(ThemeManager.getTopBarIconColor(), ((TextView) MainScreen.find(main.findViewById(R.id.toolbar), "Layers")).getCurrentTextColor());
        assertEquals(ThemeManager.getForegroundColor(), ((ColorDrawable) main.findViewById(R.id.layers_container).getBackground()).getColor());
        assertEquals(ThemeManager.getIconColor(), ((TextView) main.findViewById(R.id.layers_add_button)).getCurrentTextColor());
        // a menu's words read on its light popup, a setting's value on the screen's dark background
        MainScreen.toolbar(main, "Options");
        TextView row = (TextView) MainScreen.find(MainScreen.popup().getContentView(), "Settings");
        // The popup's background is the foreground colour, made opaque first because contrast
        // expects an opaque colour behind the text.
        assertTrue(contrast(row.getCurrentTextColor(), ColorUtils.getOpaqueColor(ThemeManager.getForegroundColor())) >= 4.5);
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        // A new settings screen is built so its views are inflated in the new theme, and the
        // spinner's selected view is the TextView showing the current value.
        TextView value = (TextView) ((Spinner) settings.findViewById(R.id.theme_spinner)).getSelectedView();
        assertTrue(contrast(value.getCurrentTextColor(), ThemeManager.getBackgroundColor()) >= 4.5);
    }

    /** The contrast ratio of a text colour, blended over the opaque colour behind it. */
    private static double contrast(int text, int behind) {
        // The text is made opaque and blended toward by its alpha as a fraction: alpha 255 gives
        // 1, the text's own colour, and lower alpha leaves more of behind in the mix.
        float a = Color.luminance(ColorUtils.interpolate(behind, text | 0xFF000000, Color.alpha(text) / 255f));
        float b = Color.luminance(behind);
        // Lighter over darker luminance, each plus 0.05: white on black gives (1 + 0.05) / (0 +
        // 0.05) = 21, and equal colours give 1.
        return (Math.max(a, b) + 0.05) / (Math.min(a, b) + 0.05);
    }

    @Test
    public void fingerAndExpressKeysModesReachTheEngineAndTheCanvas() {
        ActivityMain main = MainScreen.start();
        change(main, settings -> {
            ((Spinner) settings.findViewById(R.id.finger_spinner)).setSelection(2);
            ((Spinner) settings.findViewById(R.id.express_keys_spinner)).setSelection(3);
        });
        // "Move the canvas" is the engine's finger mode 4
        assertEquals(4, PainterLib.getFingerMode());
        // The express-keys position reaches MainView's static field unchanged, while the finger
        // position is mapped, with position 2 becoming engine mode 4.
        assertEquals(3, MainView.expressKeysMode);
    }
}
