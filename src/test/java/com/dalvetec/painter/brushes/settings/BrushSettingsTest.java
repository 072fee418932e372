/*
 * Builds each brush settings page on its own and checks that its controls open on PainterLib's
 * current brush values. It also checks that the head and texture previews pass clicks to the
 * listener given to the page. The blend mode spinner must map list positions to engine ids both
 * ways. Values are set in PainterLib before getView, since the page's controls must show them when
 * it is built.
 */
package com.dalvetec.painter.brushes.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.painter.PainterLib;
import com.dalvetec.painter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrushSettingsTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Main.res = activity.getResources();
        Strings.init(activity);
        ThemeManager.init(activity);
    }

    private static SeekBar seek(View page, int id) {
        return (SeekBar) page.findViewById(id);
    }

    @Test
    public void tabsOpenOnTheBrushsValues() {
        // Scale 2.5 shows as seek progress 250 and the label "250%": the scale times 100.
        PainterLib.setBrushTextureScale(2.5f);
        // Depth .7 shows as progress 70.
        PainterLib.setBrushHeadDepth(.7f);
        // No preview is clicked in this test, so the listener can be null.
        View texture = new TextureSettings(null).getView(activity);
        assertEquals(250, seek(texture, R.id.texture_scale_seek).getProgress());
        assertEquals("250%", ((TextView) texture.findViewById(R.id.texture_scale_seek_value)).getText().toString());
        assertEquals(70, seek(new HeadSettings(null).getView(activity), R.id.head_depth_seek).getProgress());
        // Particle settings only show for brushes that use them.
        assertEquals(View.GONE, new SpecialSettings().getView(activity).findViewById(R.id.special_particles_section).getVisibility());
    }

    @Test
    public void headAndTextureImagesHandOverToTheirListeners() {
        // A one-element array lets the anonymous listener record the clicked view, since a
        // captured local must be effectively final.
        final View[] clicked = new View[1];
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked[0] = v;
            }
        };
        View head = new HeadSettings(listener).getView(activity);
        head.findViewById(R.id.head_preview).performClick();
        assertSame(head.findViewById(R.id.head_preview), clicked[0]);
        View texture = new TextureSettings(listener).getView(activity);
        texture.findViewById(R.id.texture_preview).performClick();
        assertSame(texture.findViewById(R.id.texture_preview), clicked[0]);
    }

    @Test
    public void blendModeSpinnerFollowsTheEngineIds() {
        PainterLib.setBrushBlendmode(PainterLib.BLEND_MODE_OVERLAY);
        View stroke = new StrokeSettings().getView(activity);
        // The page is attached to the activity before the spinner is used, and the looper is idled
        // after setSelection so the posted selection callback runs.
        activity.setContentView(stroke);
        Spinner spinner = (Spinner) stroke.findViewById(R.id.blendmodes_spinner);
        // 28 blend modes; overlay sits at position 11, and position 25 maps back to the engine's
        // erase mode.
        assertEquals(28, spinner.getCount());
        assertEquals(Strings.get(R.string.overlay), spinner.getItemAtPosition(11));
        assertEquals(11, spinner.getSelectedItemPosition());
        spinner.setSelection(25);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PainterLib.BLEND_MODE_ERASE, PainterLib.getBrushBlendmode());
    }
}
