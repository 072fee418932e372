package com.dalvetec.painter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.painter.activities.ActivityMain;
import com.dalvetec.painter.brushes.BrushPackManager;
import com.dalvetec.painter.brushes.BrushZip;
import com.dalvetec.painter.brushes.brushfolders.BrushFolder;
import com.dalvetec.painter.ui.MainView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** What the renderer makes of brushes: a head from the selection, a brush file to share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrushRendererTest {

    private Activity activity;
    private PainterGraphicsRenderer renderer;
    private final List<Message> sent = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Main.handler = new Handler(Looper.getMainLooper(), message -> sent.add(Message.obtain(message)));
        Main.res = activity.getResources();
        Main.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        Strings.init(activity);
        FileManager.init(activity, "Painter");
        renderer = new PainterGraphicsRenderer(new MainView(activity));
    }

    @Test
    public void selectionIsSavedAsABrushHeadPng() {
        PainterLib.resize(40, 30, true);
        PainterLib.maskingSelectAll();

        PainterGraphicsRenderer.selectionClipBrush = true;
        renderer.renderHandleSelectionActions();
        PainterGraphicsRenderer.selectionClipBrush = true;
        renderer.renderHandleSelectionActions();

        // Each selection gets its own file; the screen is asked to make a brush of it.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap head = BitmapFactory.decodeFile(new File(FileManager.getBrushHeadsPath(), "file").getPath());
        assertEquals(40, head.getWidth());
        assertEquals(30, head.getHeight());
        assertEquals(2, sent.size());
        assertEquals(ActivityMain.LAUNCH_BRUSH_CREATOR, sent.get(1).what);
        assertEquals(new File(FileManager.getBrushHeadsPath(), "file_1").getPath(), sent.get(1).obj);
        assertFalse(PainterGraphicsRenderer.selectionClipBrush);
    }

    @Test
    public void exportedBrushOpensBackIntoTheDownloadedFolder() throws Exception {
        BrushPackManager.init(activity);
        PainterLib.setBrushType(0, "Soft");
        PainterLib.setBrushSpacing(.5f);
        byte[] properties = PainterLib.getBrushProperties().getBytes();
        PainterGraphicsRenderer.shareActivity = activity;
        PainterGraphicsRenderer.saveBrush = true;
        renderer.renderSaveBrush();

        File exported = new File(FileManager.getExportPath(), "Soft" + BrushZip.SUFFIX);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertArrayEquals(properties, BrushZip.getFile(exported.getPath(), BrushZip.PROPERTIES));

        // Opened from the file picker: copied into the downloads, installed, listed.
        PainterLib.setBrushType(3, "Pencil");
        ImageRetriever.init(Main.prefs);
        ImageRetriever.handleReturn(activity, new Intent().setData(Uri.fromFile(exported)),
                ImageRetriever.RETURNING_IMAGE_FROM_GALLERY, null, false);

        String custom = FileManager.getCustomBrushesPath();
        assertArrayEquals(properties, FileManager.read(new File(custom, "imported.json")));
        Bitmap preview = BitmapFactory.decodeFile(new File(custom, "preview_imported").getPath());
        assertEquals(64, preview.getWidth());
        BrushFolder downloaded = BrushPackManager.getFolders().get(0);
        assertEquals("imported", downloaded.brushes.get(0).getName());
        assertEquals(3, PainterLib.getBrushType());
        assertEquals("Pencil", PainterLib.getBrushCustomName());
    }
}
