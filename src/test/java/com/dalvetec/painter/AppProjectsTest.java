package com.dalvetec.painter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.ProjectZip;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.painter.activities.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The projects jobs as a user reaches them in the running app: toolbar, gallery and menus. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppProjectsTest {

    private Activity main;

    private void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private View text(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the view showing that text in the open menu, else the open dialog, else the screen. */
    private void click(int string) throws InterruptedException {
        String label = Strings.get(string);
        View view = null;
        PopupWindow menu = shadowOf(main.getApplication()).getLatestPopupWindow();
        if (menu != null && menu.isShowing()) view = text(menu.getContentView(), label);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (view == null && dialog != null && dialog.isShowing()) view = text(dialog.getWindow().getDecorView(), label);
        if (view == null) view = text(main.getWindow().getDecorView(), label);
        ((View) (view.getParent() instanceof ViewGroup && !view.hasOnClickListeners() ? view.getParent() : view)).performClick();
        settle();
    }

    private void start() throws InterruptedException {
        main = Robolectric.buildActivity(ActivityMain.class).setup().visible().get();
        // the interface is inflated off the main thread once the splash has drawn
        for (int i = 0; i < 50 && main.findViewById(R.id.toolbar) == null; i++) settle();
    }

    @Test
    public void blankProjectFromTheGalleryExportedSavedAndOpened() throws Exception {
        start();

        click(R.string.gallery);
        ViewGroup gallery = main.findViewById(R.id.projects_gallery);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        gallery.findViewById(R.id.new_blank_button).performClick();
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.container);
        ((EditText) dialog.findViewById(R.id.edit_width)).setText("300");
        ((EditText) dialog.findViewById(R.id.edit_height)).setText("200");
        dialog.findViewById(R.id.positive_button).performClick();
        settle();

        // the renderer made the project and the gallery closed on it
        assertEquals(300, PainterLib.getCanvasWidth());
        assertEquals(200, PainterLib.getCanvasHeight());
        assertEquals(0, gallery.getChildCount());

        click(R.string.options);
        click(R.string.export);
        click(R.string.png);
        File png = new File(FileManager.getExportPath(), "Untitled.png");
        assertEquals(300, BitmapFactory.decodeFile(png.getPath()).getWidth());
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Strings.get(R.string.manage_exports)) != null);
        ShadowDialog.getLatestDialog().dismiss();

        // saved into the gallery, then opened from it
        click(R.string.options);
        click(R.string.save);
        assertTrue(new File(ProjectZip.getPath("Untitled")).isFile());
        click(R.string.gallery);
        GridView grid = gallery.findViewById(R.id.grid);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        settle();
        assertEquals("Untitled", Main.projectName);
        assertEquals(0, gallery.getChildCount());
        assertFalse(main.isFinishing());
    }

    @Test
    public void photoPickedFromTheOptionsMenuIsImportedAsALayer() throws Exception {
        start();
        ShadowPainterLib.importedImages.clear();
        File photo = new File(FileManager.getCachePath(), "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        click(R.string.options);
        click(R.string.import_image);
        click(R.string.gallery);
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(main, "painter.funny.canvas.pigment.provider", photo)));
        settle();
        click(R.string.layer);

        int[] call = ShadowPainterLib.importedImages.get(0);
        assertEquals(40, call[1]);
        assertEquals(30, call[2]);
        assertEquals(1, call[3]);
    }
}
