package com.dalvetec.painter.brushes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.viewpager.widget.ViewPager;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.painter.PainterLib;
import com.dalvetec.painter.R;
import com.dalvetec.painter.activities.ActivityMain;
import com.dalvetec.painter.activities.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The brush jobs reached from the painting screen's toolbar and menus, as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrushesMainScreenTest {

    /** Taps the settings tab's button and gives back the control on its page. */
    private static View tab(View panel, int button, int index, int control) {
        MainScreen.tap(panel.findViewById(button));
        ViewPager pager = panel.findViewById(R.id.pager);
        assertEquals(index, pager.getCurrentItem());
        return pager.findViewById(control);
    }

    @Test
    public void brushSettingsFiveTabsEachChangeTheBrush() {
        ActivityMain main = MainScreen.start();
        MainScreen.toolbar(main, "Brush settings");
        View panel = main.findViewById(R.id.brush_settings_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());

        ((SeekBar) tab(panel, R.id.stroke_button, 0, R.id.stroke_size_seek)).setProgress(50);
        assertEquals(25f, PainterLib.getBrushSize(), 1e-4);
        ((SeekBar) tab(panel, R.id.head_button, 1, R.id.head_spacing_seek)).setProgress(120);
        assertEquals(1.2f, PainterLib.getBrushSpacing(), 1e-6);
        MainScreen.tap(tab(panel, R.id.texture_button, 2, R.id.texture_invert_text));
        assertTrue(PainterLib.getBrushTextureInvert());
        ((SeekBar) tab(panel, R.id.paint_button, 3, R.id.paint_dilution_seek)).setProgress(60);
        assertEquals(.6f, PainterLib.getBrushDilution(), 1e-6);
        MainScreen.tap(tab(panel, R.id.special_button, 4, R.id.special_hatching_text));
        assertTrue(PainterLib.getBrushHatching());
    }

    @Test
    public void selectionMadeIntoABrushHead() {
        ActivityMain main = MainScreen.start();
        PainterLib.maskingSelectAll();
        MainScreen.toolbar(main, "Tools");
        MainScreen.menu("Brush from selection");
        MainScreen.settle();

        File head = new File(FileManager.getBrushHeadsPath(), "file");
        Bitmap png = BitmapFactory.decodeFile(head.getPath());
        assertEquals(PainterLib.getImageWidth(), png.getWidth());
        // the new brush is named, takes the head, and its settings open
        Dialog name = ShadowDialog.getLatestDialog();
        MainScreen.tap(MainScreen.find(name.getWindow().getDecorView(), "Ok"));
        assertEquals(head.getPath(), PainterLib.getBrushHeadCustomName());
        assertEquals(View.VISIBLE, main.findViewById(R.id.brush_settings_panel).getVisibility());
    }

    @Test
    public void openedBrushIsPickedFromDownloadedAndExportedAgain() throws Exception {
        ActivityMain main = MainScreen.start();
        File soft = new File(FileManager.getCachePath(), "Soft" + BrushZip.SUFFIX);
        BrushZip.save(soft.getPath(), "{\"Spacing\":0.5}".getBytes(), null, null, null);

        MainScreen.toolbar(main, "Options");
        MainScreen.menu("Import");
        MainScreen.menu("Files");
        Intent picker = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(soft)));
        MainScreen.settle();
        assertTrue(new File(FileManager.getCustomBrushesPath(), "imported.json").exists());

        MainScreen.toolbar(main, "Brushes");
        MainScreen.menu("Downloaded");
        ListView grid = MainScreen.popup().getContentView().findViewById(R.id.grid);
        View card = grid.getChildAt(0);
        MainScreen.tapAt(grid, card.getWidth() / 2f, card.getHeight() / 2f);
        assertEquals("imported", PainterLib.getBrushCustomName());

        MainScreen.toolbar(main, "Brushes");
        MainScreen.menu("Export brush");
        MainScreen.settle();
        File exported = new File(FileManager.getExportPath(), "imported" + BrushZip.SUFFIX);
        assertArrayEquals(PainterLib.getBrushProperties().getBytes(), BrushZip.getFile(exported.getPath(), BrushZip.PROPERTIES));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
    }
}
