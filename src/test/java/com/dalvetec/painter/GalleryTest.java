/*
 * Exercises PainterProjectGallery shown in a bare FrameLayout: locked and unlocked pattern
 * projects, opening a saved project, and the photo source menu. setUp resets the recorded engine
 * and billing state and wires the static app globals. It also clears the renderer's createProject
 * and loadProject before showing the gallery, since these are static and survive between tests.
 * Tests click gallery buttons, then read back the renderer's static fields and the latest dialog
 * to see what the gallery asked for.
 */
package com.dalvetec.painter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.ProjectZip;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.painter.billing.StoreBilling;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private Activity activity;
    private FrameLayout container;
    /**
     * JUnit makes a new instance for every test, so each test gets a fresh gallery.
     */
    private final PainterProjectGallery gallery = new PainterProjectGallery();

    @Before
    public void setUp() {
        ShadowPainterLib.reset();
        StoreBilling.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        FileManager.init(activity, "Painter");
        Strings.init(activity);
        Main.res = activity.getResources();
        Main.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        Main.handler = new Handler(Looper.getMainLooper());
        // Initialised after StoreBilling.reset; the pattern test runs it again after recording a
        // purchase.
        PurchaseManager.init(activity);
        PainterGraphicsRenderer.createProject = false;
        PainterGraphicsRenderer.loadProject = null;
        gallery.show(activity, null, container);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The renderer has made the project: its listener reopens the screen. */
    private void rendered(View.OnClickListener listener) {
        // The listener is called outside any click, so its view is null; one second of looper time
        // lets the gallery's follow-up work finish.
        listener.onClick(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void patternProjectNeedsThePatternTools() {
        container.findViewById(R.id.new_pattern_button).performClick();
        // unpaid: the offer to buy them, no project
        assertEquals(Strings.get(R.string.pattern_tools_locked), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_text)).getText().toString());
        assertFalse(PainterGraphicsRenderer.createProject);

        // Recording the purchase and rerunning PurchaseManager.init unlock the tools for the
        // second click.
        StoreBilling.recordPurchase("pattern_tools");
        PurchaseManager.init(activity);
        container.findViewById(R.id.new_pattern_button).performClick();
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.container);
        // The pattern dialog is prefilled with width 2048.
        assertEquals("2048", ((TextView) dialog.findViewById(R.id.edit_width)).getText().toString());
        dialog.findViewById(R.id.positive_button).performClick();
        // Confirming must set createProject and pattern mode, both in PainterLib and in the
        // recorded new project.
        assertTrue(PainterGraphicsRenderer.createProject);
        assertTrue(PainterLib.isPatternMode());
        assertTrue(ShadowPainterLib.newProjectIsPattern);
    }

    @Test
    public void projectOpensIntoTempAndPatternsAreMarked() throws Exception {
        File temp = new File(FileManager.getTempProjectPath());
        // The archive is saved as Quilt with a pattern.json inside, and then the temp folder is
        // deleted, so opening must bring the file back from the archive.
        Files.write(new File(temp, "pattern.json").toPath(), "{}".getBytes());
        ProjectZip.save("temp", "Quilt");
        FileManager.delete(FileManager.getProjectsPath(), "temp");
        gallery.load();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = container.findViewById(R.id.grid);
        // The pattern mark on the first tile is its text_icon view.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.text_icon).getVisibility());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Opening unpacks into the temp project and asks the renderer to load temp, while
        // Main.projectName keeps the saved name.
        assertEquals("temp", PainterGraphicsRenderer.loadProject);
        assertArrayEquals("{}".getBytes(), Files.readAllBytes(new File(temp, "pattern.json").toPath()));
        assertEquals("Quilt", Main.projectName);
        assertNotNull(PainterGraphicsRenderer.loadProjectListener);

        rendered(PainterGraphicsRenderer.loadProjectListener);
        // Once the renderer has loaded the project, the gallery must be hidden.
        assertFalse(gallery.isShowing());
    }

    @Test
    public void photoButtonOffersTheImageSourcesAndDrive() {
        // ImageRetriever is initialised with the prefs before the photo button lists its sources.
        ImageRetriever.init(Main.prefs);
        container.findViewById(R.id.new_photo_button).performClick();
        ViewGroup body = ShadowDialog.getLatestDialog().findViewById(R.id.container);
        // The menu is nested: the dialog's container holds a first child whose own container lists
        // the entries, with Gallery first and Drive last.
        ViewGroup items = body.getChildAt(0).findViewById(R.id.container);
        assertEquals(Strings.get(R.string.gallery), ((TextView) items.getChildAt(0).findViewById(R.id.text)).getText().toString());
        assertEquals(Strings.get(R.string.drive), ((TextView) items.getChildAt(items.getChildCount() - 1).findViewById(R.id.text)).getText().toString());
    }
}
