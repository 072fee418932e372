/*
 * Checks the two bitmap pickers in this package. A selection saved with ActivityClipboard.save
 * becomes a file that getClippings lists; the activity shows it in its grid, and clicking a cell
 * finishes with RESULT_OK and leaves the chosen path in default shared preferences under
 * FILE_PATH, where it decodes back to the same pixels. ActivityPatterns instead hands the chosen
 * pattern's file path to its static listener. NATIVE graphics mode is used so compress and decode
 * work on real pixel data.
 */
package com.dalvetec.infinitestudio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.GridView;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityClipboardTest {

    @Before
    public void setUp() {
        FileManager.init(RuntimeEnvironment.getApplication(), "Painter");
        // Main.res is a static field, set by hand before any activity is built.
        Main.res = RuntimeEnvironment.getApplication().getResources();
    }

    @Test
    public void savedClippingIsListedAndPickedBack() {
        // With no clippings at the start, the count of 1 below can only come from this save.
        assertTrue(ActivityClipboard.getClippings().isEmpty());
        Bitmap selection = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        selection.eraseColor(Color.RED);
        // save writes the 30x20 red bitmap to a file; getClippings returns file paths, and the
        // same path comes back from the pick below.
        ActivityClipboard.save(selection);
        List<String> clippings = ActivityClipboard.getClippings();
        assertEquals(1, clippings.size());

        ActivityClipboard clipboard = Robolectric.buildActivity(ActivityClipboard.class).setup().get();
        GridView grid = clipboard.findViewById(R.id.grid);
        assertEquals(1, grid.getAdapter().getCount());
        // The view is null: only position 0 is used to choose the cell.
        grid.performItemClick(null, 0, 0);

        assertEquals(Activity.RESULT_OK, shadowOf(clipboard).getResultCode());
        assertTrue(clipboard.isFinishing());
        // The pick is read back from default shared preferences under FILE_PATH.
        String path = PreferenceManager.getDefaultSharedPreferences(clipboard).getString("FILE_PATH", null);
        assertEquals(clippings.get(0), path);
        Bitmap back = BitmapFactory.decodeFile(path);
        assertEquals(30, back.getWidth());
        // Width 30 and a red pixel at (10, 10) show that size and colour survive the file round
        // trip.
        assertEquals(Color.RED, back.getPixel(10, 10));
    }

    @Test
    public void pickedPatternGoesToTheListener() throws Exception {
        File patterns = new File(FileManager.getPatternsPath());
        patterns.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(patterns, "tile_pattern"));
        // An 8x8 bitmap, fully transparent since it was never drawn on, written as PNG under a
        // name with no extension.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        final String[] loaded = new String[1];
        // listener is static, so it is set before the activity is built; loaded captures the id it
        // receives.
        ActivityPatterns.listener = new ActivityPatterns.OnPatternSelectedListener() {
            @Override
            public void loadPattern(String id) {
                loaded[0] = id;
            }
        };

        ActivityPatterns activity = Robolectric.buildActivity(ActivityPatterns.class).setup().get();
        ((GridView) activity.findViewById(R.id.grid)).performItemClick(null, 0, 0);

        // The id passed on is the full path of the pattern file.
        assertEquals(new File(patterns, "tile_pattern").getPath(), loaded[0]);
        assertTrue(activity.isFinishing());
    }
}
