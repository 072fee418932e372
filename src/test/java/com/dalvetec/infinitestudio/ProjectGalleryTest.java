/*
 * Tests ProjectGallery on real files under the Painter folder. setUp uses ProjectZip to make two
 * zipped projects, Old and New, plus one plain folder project, each with its own modified time.
 * Main's resources and preferences are set up, and projectName starts null so no project is open.
 * The tests show the grid, open a project into the temp working folder, use the long-press menu to
 * rename, duplicate and delete, and ask for unused names.
 */
package com.dalvetec.infinitestudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ProjectGalleryTest {

    private Activity activity;
    private FrameLayout container;
    private final ProjectGallery gallery = new ProjectGallery();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        FileManager.init(activity, "Painter");
        Strings.init(activity);
        Main.res = activity.getResources();
        Main.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        Main.projectName = null;

        // Times of 1,000,000, 2,000,000 and 3,000,000 ms give the order New, Folder, Old when the
        // newest comes first.
        project("Old", new byte[]{1}, 1000000L);
        project("New", new byte[]{2}, 3000000L);
        File folder = new File(FileManager.getProjectsPath(), "Folder");
        folder.mkdirs();
        Files.write(new File(folder, "preview").toPath(), new byte[]{3});
        folder.setLastModified(2000000L);
    }

    /** A zipped project made the way the app saves one: its temp folder zipped under a name. */
    private void project(String name, byte[] content, long time) throws Exception {
        File temp = new File(FileManager.getTempProjectPath());
        temp.mkdirs();
        Files.write(new File(temp, "project.json").toPath(), content);
        ProjectZip.save("temp", name);
        // The zip's time is set after saving because writing the file stamps it with the current
        // time.
        new File(ProjectZip.getPath(name)).setLastModified(time);
        // Removing temp after each save leaves only the zip, so hasTemp starts false and the next
        // project's temp holds only its own file.
        FileManager.delete(FileManager.getProjectsPath(), "temp");
    }

    private GridView show() {
        gallery.show(activity, null, container);
        // Idling the main looper lets whatever the gallery posted finish before the grid is looked
        // up by id.
        shadowOf(Looper.getMainLooper()).idle();
        return (GridView) container.findViewById(R.id.grid);
    }

    private String name(GridView grid, int i) {
        return ((TextView) grid.getChildAt(i).findViewById(R.id.name_text)).getText().toString();
    }

    /** Long-presses the project at i and picks the menu entry with that text. */
    private void pick(GridView grid, int i, int option) {
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(i), i, i);
        // The menu opens as a popup window, so its rows are found through the latest popup
        // Robolectric recorded.
        ViewGroup menu = (ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        ViewGroup items = menu.findViewById(R.id.container);
        for (int j = 0; j < items.getChildCount(); j++) {
            View item = items.getChildAt(j);
            // The row is matched by its shown text against the string resource, so the test does
            // not depend on row order.
            if (((TextView) item.findViewById(R.id.text)).getText().toString().equals(Strings.get(option)))
                item.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsProjectsNewestFirstAndOpensOneIntoTemp() throws Exception {
        assertFalse(ProjectGallery.hasTemp());
        GridView grid = show();
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("New", name(grid, 0));
        assertEquals("Folder", name(grid, 1));
        assertEquals("Old", name(grid, 2));

        // Opening Old, the third tile, unzips it into temp, records it in Main and in preferences,
        // and closes the gallery.
        grid.performItemClick(grid.getChildAt(2), 2, 2);

        assertArrayEquals(new byte[]{1}, Files.readAllBytes(new File(FileManager.getTempProjectPath(), "project.json").toPath()));
        assertEquals("Old", Main.projectName);
        assertEquals("Old", Main.prefs.getString("PREF_PROJECT_NAME", null));
        assertTrue(ProjectGallery.hasTemp());
        assertFalse(gallery.isShowing());
        assertEquals(0, container.getChildCount());
        // the working copy is not listed as a project
        assertEquals("New", name(show(), 0));
        assertEquals(3, show().getAdapter().getCount());
    }

    @Test
    public void aFailedOpenKeepsTheOpenProject() throws Exception {
        // a file of the folder project that cannot be read stops its copy into temp
        Files.createSymbolicLink(new File(FileManager.getProjectsPath(), "Folder/layer_1").toPath(), new File("missing").toPath());
        // Old is marked open first, so the test can check that the failed open leaves it in place.
        Main.projectName = "Old";
        GridView grid = show();

        int folder = indexOf(grid, "Folder");
        grid.performItemClick(grid.getChildAt(folder), folder, folder);

        assertEquals("Old", Main.projectName);
        // No partial temp folder is left behind after the failed copy.
        assertFalse(ProjectGallery.hasTemp());
        assertTrue(gallery.isShowing());
    }

    @Test
    public void renamesDuplicatesAndDeletesProjects() {
        Main.projectName = "Old";
        GridView grid = show();

        // Duplicating Old writes a zip named "Old copy", and the grid grows to four tiles.
        pick(grid, 2, R.string.duplicate);
        assertTrue(new File(ProjectZip.getPath("Old copy")).isFile());
        assertEquals(4, grid.getAdapter().getCount());

        // Tile positions shift after the duplicate, so Old is found by name.
        pick(grid, indexOf(grid, "Old"), R.string.rename);
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        findEdit(dialog).setText("Portrait");
        dialog.findViewById(R.id.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(ProjectZip.getPath("Old")).exists());
        assertArrayEquals(new byte[]{1}, ProjectZip.getFile("Portrait", "project.json"));
        // the open project follows its new name
        assertEquals("Portrait", Main.projectName);

        pick(grid, indexOf(grid, "Folder"), R.string.delete);
        // Delete asks first in a dialog; its positive button removes the Folder project and brings
        // the count back to three.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(FileManager.getProjectsPath(), "Folder").exists());
        assertEquals(3, grid.getAdapter().getCount());
    }

    private static EditText findEdit(CustomDialog dialog) {
        // The rename dialog's name field is the first child of its container.
        return (EditText) ((ViewGroup) dialog.findViewById(R.id.container)).getChildAt(0);
    }

    private int indexOf(GridView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++)
            if (name(grid, i).equals(name)) return i;
        throw new AssertionError(name);
    }

    @Test
    public void newNamesSkipTakenOnes() {
        // The one-argument form starts from Untitled, which no project uses here.
        assertEquals("Untitled", ProjectGallery.getNewProjectName(false));
        // New is taken, so a space and 2 are added. With true, the word copy is added instead, as
        // for Folder.
        assertEquals("New 2", ProjectGallery.getNewProjectName("New", false));
        assertEquals("Folder copy", ProjectGallery.getNewProjectName("Folder", true));
        // temp comes back as "temp 2" even though setUp deleted that folder, so the working
        // folder's name is not handed out here.
        assertEquals("temp 2", ProjectGallery.getNewProjectName("temp", false));
    }
}
