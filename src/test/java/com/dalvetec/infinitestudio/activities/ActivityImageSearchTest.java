/*
 * Searches for images in ActivityImageSearch and picks one, with the feed served through the
 * StandInRule field. The destination path is put in default shared preferences under FILE_PATH
 * before searching; picking a result writes the image to that path and finishes the activity with
 * RESULT_OK. A word with no hits produces a toast instead of filling the grid. TemporaryFolder
 * gives each run its own target.
 */
package com.dalvetec.infinitestudio.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;

import com.dalvetec.infinitestudio.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.StandInRule;

/** The image search source against the stand-in DeviantArt feed (stubs/standin/DeviantArtFeed). */
@RunWith(RobolectricTestRunner.class)
public class ActivityImageSearchTest {

    @Rule
    public StandInRule server = new StandInRule();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void searchByWordAndPickOne() throws Exception {
        // where ImageRetriever's search option asks for the image
        File target = new File(tmp.getRoot(), "extra/picked");
        ActivityImageSearch search = Robolectric.buildActivity(ActivityImageSearch.class).setup().get();
        // Set after the activity is built; commit writes synchronously, so the value is in place
        // before any search.
        PreferenceManager.getDefaultSharedPreferences(search).edit().putString("FILE_PATH", target.getPath()).commit();
        EditText text = search.findViewById(R.id.search_text);
        GridView grid = search.findViewById(R.id.grid);

        text.setText("zebra");
        search.findViewById(R.id.search_button).performClick();
        // Results come back later, so the test waits for the toast rather than checking at once.
        StandInRule.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(search.getString(R.string.alert_no_images_found), ShadowToast.getTextOfLatestToast());

        text.setText("red fox");
        search.findViewById(R.id.search_button).performClick();
        // The grid fills once results arrive; this query yields exactly one.
        StandInRule.await(() -> grid.getAdapter().getCount() > 0);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        StandInRule.await(search::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(target.getPath(), size);
        // inJustDecodeBounds reads only the size; a width of 256 shows a whole image was written,
        // since an empty or broken file would leave outWidth at -1.
        assertEquals(256, size.outWidth);
    }
}
