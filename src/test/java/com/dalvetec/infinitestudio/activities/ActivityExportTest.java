/*
 * Fills the export folder with a PNG and an empty PSD, then checks ActivityExport's grid: listing,
 * sharing through the static listener on click, and deleting through a long click and the confirm
 * dialog. The test treats the two files as the last two adapter entries and counts everything
 * before them as columns, finding the PSD cell by its small_name text. Each test idles the main
 * looper after the activity is made visible so work it posted has run before the adapter is read.
 * The second test checks that a file with no extension is still listed under its full name.
 */
package com.dalvetec.infinitestudio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ActivityExportTest {

    /**
     * Set by the listener to the path it is handed.
     */
    private String shared;

    @Test
    public void listsExportsSharesOneAndDeletesOne() throws Exception {
        FileManager.init(RuntimeEnvironment.getApplication(), "Painter");
        Main.res = RuntimeEnvironment.getApplication().getResources();
        // FileOutputStream does not create folders, so the export path must already exist after
        // FileManager.init.
        FileOutputStream out = new FileOutputStream(new File(FileManager.getExportPath(), "Sketch.png"));
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // An empty PSD file; only its name matters to the listing.
        new File(FileManager.getExportPath(), "Sketch.psd").createNewFile();
        ActivityExport.listener = new ActivityExport.OnExportSelectedListener() {
            @Override
            public void shareExport(Activity activity, String path) {
                shared = path;
            }
        };

        ActivityController<ActivityExport> controller = Robolectric.buildActivity(ActivityExport.class).setup().visible();
        // Runs what the activity posted to the main looper, so the adapter is filled before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = controller.get().findViewById(R.id.grid);
        // With two files added, every adapter entry except the last two is counted in columns.
        int columns = grid.getAdapter().getCount() - 2;
        // the folders beside the exports (Projects, ...) are not listed
        assertTrue(columns > 0);
        // empty_text is hidden once the folder holds files.
        assertEquals(View.GONE, controller.get().findViewById(R.id.empty_text).getVisibility());

        // The order of the two files isn't assumed: both cells are built and psd keeps the
        // position whose label reads Sketch.psd, and stays -1 only if neither does.
        int psd = -1;
        for (int i = columns; i < columns + 2; i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (((TextView) cell.findViewById(R.id.small_name)).getText().toString().equals("Sketch.psd")) psd = i;
        }
        grid.performItemClick(null, psd, psd);
        assertEquals(new File(FileManager.getExportPath(), "Sketch.psd").getPath(), shared);

        // The long-click listener is invoked directly; the positive button of the dialog it opens
        // confirms the deletion.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, psd, psd);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        // Idles again so the refreshed list is in the adapter before it is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(FileManager.getExportPath(), "Sketch.psd").exists());
        // One entry fewer: columns plus the PNG that remains.
        assertEquals(columns + 1, grid.getAdapter().getCount());
    }

    @Test
    public void listsAFileWithoutAnExtension() throws Exception {
        FileManager.init(RuntimeEnvironment.getApplication(), "Painter");
        Main.res = RuntimeEnvironment.getApplication().getResources();
        new File(FileManager.getExportPath(), "Notes").createNewFile();

        ActivityController<ActivityExport> controller = Robolectric.buildActivity(ActivityExport.class).setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = controller.get().findViewById(R.id.grid);
        // With one file in the folder, the last entry is that file; a name without a dot is shown
        // unchanged.
        View cell = grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid);
        assertEquals("Notes", ((TextView) cell.findViewById(R.id.small_name)).getText().toString());
    }
}
