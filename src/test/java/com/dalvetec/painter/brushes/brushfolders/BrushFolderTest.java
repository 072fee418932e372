/*
 * Exercises brush folders on disk and in the grid. It saves a custom folder's JSON and lists it
 * back through BrushPackManager, reorders brushes by a long-press drag and reloads the order, and
 * hides and then restores a downloaded brush. setUp puts Main.handler on the main looper, so
 * posted work runs only when a test idles that looper.
 */
package com.dalvetec.painter.brushes.brushfolders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.painter.R;
import com.dalvetec.painter.brushes.BrushPackManager;
import com.dalvetec.painter.brushes.BrushZip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrushFolderTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Main.res = activity.getResources();
        Main.handler = new Handler(Looper.getMainLooper());
        Strings.init(activity);
        ThemeManager.init(activity);
        FileManager.init(activity, "Painter");
    }

    /**
     * The name is set before init, and save runs after the brushes are added, so a reload finds
     * them in the JSON.
     */
    private CustomBrushFolder folder(String name, String... brushes) {
        CustomBrushFolder folder = new CustomBrushFolder(activity);
        folder.name = name;
        folder.init();
        for (String brush : brushes) folder.add(new Brush(folder, 0, brush));
        folder.save();
        return folder;
    }

    private static List<String> names(BrushFolder folder) {
        List<String> names = new ArrayList<>();
        for (Brush brush : folder.brushes) names.add(brush.getName());
        return names;
    }

    @Test
    public void foldersAreSavedAndListedBackFromTheirJson() {
        CustomBrushFolder inks = folder("inks", "Pen", "Quill", "Marker");
        // Neither hide nor rename is followed by save here, so both must persist on their own for
        // the reload to see them.
        inks.hide(inks.brushes.get(1));
        inks.rename("My inks");

        BrushPackManager.init(activity);
        List<BrushFolder> folders = BrushPackManager.getFolders();
        // Two folders: the downloaded one at index 0, then inks.
        assertEquals(2, folders.size());
        BrushFolder loaded = folders.get(1);
        assertTrue(loaded.isCustom());
        assertEquals("My inks", loaded.getTitle());
        assertEquals(Arrays.asList("Pen", "Quill", "Marker"), names(loaded));
        // A hidden brush keeps its place in the list and only carries the hidden flag.
        assertTrue(loaded.brushes.get(1).hidden);
    }

    @Test
    public void dragOnTheHandleReordersAndSaves() {
        CustomBrushFolder folder = folder("sketch", "A", "B", "C", "D");
        View root = activity.getLayoutInflater().inflate(R.layout.activity_brushes, null);
        // The fixed 300 by 600 size gives the list room to lay out rows with real heights.
        activity.setContentView(root, new ViewGroup.LayoutParams(300, 600));
        folder.refreshView(root, null, true);
        // Idling lets layout and posted work finish before row height is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView grid = (ListView) root.findViewById(R.id.grid);
        int row = grid.getChildAt(0).getHeight();

        long down = SystemClock.uptimeMillis();
        // The press lands mid-way down the first row, on A.
        touch(grid, down, MotionEvent.ACTION_DOWN, row / 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // The moves go in 10 px steps from the middle of row 0 to the middle of row 2; with rows
        // 60 px tall, y runs 30, 40 … 150. A passes B and C, giving B, C, A, D.
        for (int y = row / 2; y <= 2 * row + row / 2; y += 10) touch(grid, down, MotionEvent.ACTION_MOVE, y);
        touch(grid, down, MotionEvent.ACTION_UP, 2 * row + row / 2);

        assertEquals(Arrays.asList("B", "C", "A", "D"), names(folder));
        // A new folder with the same name reads its list from disk, which shows the drop saved the
        // new order.
        CustomBrushFolder reloaded = new CustomBrushFolder(activity);
        reloaded.name = "sketch";
        reloaded.refresh();
        assertEquals(Arrays.asList("B", "C", "A", "D"), names(reloaded));
    }

    private static void touch(ListView grid, long down, int action, float y) {
        // x stays at 10, near the row's left edge where the drag handle sits.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 10, y, 0);
        grid.dispatchTouchEvent(e);
        // The event is recycled once dispatched, then the looper is advanced 20 ms so each move is
        // handled before the next.
        e.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void deletedDownloadedBrushIsHiddenUntilRestored() {
        String downloads = FileManager.getDownloadBrushesPath();
        FileManager.createDirectory(downloads, "");
        for (String name : new String[]{"Chalk", "Crayon"}) {
            // Two downloaded archives with empty properties and no images.
            BrushZip.save(FileManager.getFilePath(downloads, name + BrushZip.SUFFIX), "{}".getBytes(), null, null, null);
        }
        BrushPackManager.init(activity);
        BrushFolder downloaded = BrushPackManager.getFolders().get(0);
        assertEquals(Arrays.asList("Chalk", "Crayon"), names(downloaded));

        BrushPackManager.showDeleteBrushPrompt(downloaded.brushes.get(0));
        // Confirming the delete prompt on a downloaded brush only hides it: after refresh the list
        // still holds both names.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        downloaded.refresh();
        assertEquals(Arrays.asList("Chalk", "Crayon"), names(downloaded));
        assertTrue(downloaded.brushes.get(0).hidden);

        // restore clears the hidden flag, and afterwards canRestore reports nothing left to
        // restore.
        downloaded.restore();
        downloaded.refresh();
        assertFalse(downloaded.canRestore());
        assertFalse(downloaded.brushes.get(0).hidden);
    }
}
