package com.dalvetec.painter.brushes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.painter.PainterLib;
import com.dalvetec.painter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrushSettingsDialogTest {

    private ViewPager pager;
    private int previews;

    /** Clicks the tab's button and gives back the control on its page once the pager is there. */
    private View control(View dialog, int button, int index, int id) {
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(index, pager.getCurrentItem());
        return pager.findViewById(id);
    }

    @Test
    public void fiveTabsEachChangeTheEnginesBrush() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Main.res = activity.getResources();
        Strings.init(activity);
        ThemeManager.init(activity);
        View dialog = activity.getLayoutInflater().inflate(R.layout.dialog_brush_settings, null);
        activity.setContentView(dialog, new ViewGroup.LayoutParams(480, 800));
        BrushSettingsDialog.show(activity, dialog, null, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previews++;
            }
        });
        pager = (ViewPager) dialog.findViewById(R.id.pager);
        shadowOf(Looper.getMainLooper()).idle();

        ((SeekBar) control(dialog, R.id.stroke_button, 0, R.id.stroke_size_seek)).setProgress(50);
        assertEquals(25f, PainterLib.getBrushSize(), 1e-4);
        ((SeekBar) control(dialog, R.id.head_button, 1, R.id.head_softness_seek)).setProgress(20);
        assertEquals(.2f, PainterLib.getBrushSoftness(), 1e-6);
        control(dialog, R.id.texture_button, 2, R.id.texture_invert_text).performClick();
        assertTrue(PainterLib.getBrushTextureInvert());
        ((SeekBar) control(dialog, R.id.paint_button, 3, R.id.paint_flow_seek)).setProgress(60);
        assertEquals(.6f, PainterLib.getBrushFlow(), 1e-6);
        control(dialog, R.id.special_button, 4, R.id.special_hatching_text).performClick();
        assertTrue(PainterLib.getBrushHatching());
        assertTrue(previews >= 5);
    }
}
