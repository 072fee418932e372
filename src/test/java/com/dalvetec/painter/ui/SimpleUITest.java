/*
 * Robolectric tests that drive the painting screen through the MainScreen helpers: start, tap,
 * tapAt, toolbar, menu, find, settle and waitUntil. Results are checked through PainterLib, the
 * layers and swatch lists, dialogs and files on disk. Each test starts its own ActivityMain. The
 * tests call settle or waitUntil between an action and its checks wherever the result arrives
 * through the handler or a save. Some tests set static state directly, such as PainterLib's blend
 * mode and pattern mode, PainterGraphicsRenderer.projectNeedsSaving and
 * ActivityMain.savePostAction, to build a case before acting through the UI.
 */
package com.dalvetec.painter.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.activities.ActivityPatterns;
import com.dalvetec.painter.PainterGraphicsRenderer;
import com.dalvetec.painter.PainterLib;
import com.dalvetec.painter.PainterMainControls;
import com.dalvetec.painter.R;
import com.dalvetec.painter.activities.ActivityMain;
import com.dalvetec.painter.activities.ActivityPlayback;
import com.dalvetec.painter.activities.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The painting screen's jobs, reached from SimpleUI's toolbar, menus and keys as a user does. */
@RunWith(RobolectricTestRunner.class)
public class SimpleUITest {

    /** Taps a layer row above its buttons: selects it, or opens the selected one's options. */
    private static void tapRow(ListView layers, View row) {
        // The x is at half the row's width. The y is a quarter of the way down the row, above its
        // buttons.
        MainScreen.tapAt(layers, row.getWidth() / 2f, row.getTop() + row.getHeight() / 4f);
    }

    @Test
    public void undoAndRedoFromTheToolbarAndTheKeyboard() {
        ActivityMain main = MainScreen.start();
        // a dot painted with a finger
        MainScreen.tapAt(((android.view.ViewGroup) main.findViewById(R.id.inking_container)).getChildAt(0), 100, 100);
        View undo = MainScreen.find(main.findViewById(R.id.toolbar), "Undo");
        assertTrue(undo.isEnabled());

        MainScreen.toolbar(main, "Undo");
        assertFalse(PainterLib.canUndo());
        assertTrue(PainterLib.canRedo());
        // Once nothing is left to undo, the toolbar's Undo button is disabled.
        assertFalse(undo.isEnabled());
        MainScreen.toolbar(main, "Redo");
        assertTrue(PainterLib.canUndo());

        // Ctrl+Z runs on the key's release
        main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Z, 0, KeyEvent.META_CTRL_ON));
        MainScreen.settle();
        assertFalse(PainterLib.canUndo());
    }

    @Test
    public void ctrlLetGoAndHeldAgainShowsOneShortcutListThatTheNextKeyTakesAway() {
        ActivityMain main = MainScreen.start();
        ViewGroup container = main.findViewById(R.id.main_container);
        int views = container.getChildCount();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_LEFT));
        MainScreen.settle();
        // Ctrl is pressed, released and pressed again. After the waits, the held key must have
        // added exactly one view, not one for each press.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT));
        MainScreen.settle();
        MainScreen.settle();
        MainScreen.settle();
        assertEquals(views + 1, container.getChildCount());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_LEFT));
        // Letting go of Ctrl removes the list at once, with no settle needed.
        assertEquals(views, container.getChildCount());
    }

    @Test
    public void theLayersPanelAddsSelectsHidesRenamesAndRemovesLayers() {
        ActivityMain main = MainScreen.start();
        ListView layers = main.findViewById(R.id.layers_container).findViewById(R.id.container);
        int first = PainterLib.selectedLayerId();

        MainScreen.tap(main.findViewById(R.id.layers_add_button));
        // Adding a layer selects it.
        assertEquals(2, layers.getCount());
        int added = PainterLib.selectedLayerId();
        // the list is top first: the new layer heads it
        assertEquals("Layer " + added, ((TextView) layers.getChildAt(0).findViewById(R.id.layer_name)).getText().toString());

        // The list shows the top layer first, so row 1 is the original layer.
        View bottom = layers.getChildAt(1);
        tapRow(layers, bottom);
        assertEquals(first, PainterLib.selectedLayerId());
        // The visibility button hides the original layer.
        MainScreen.tap(layers.getChildAt(1).findViewById(R.id.layer_tray_visibility));
        assertFalse(PainterLib.getLayerVisibilityWithId(first));
        MainScreen.tap(layers.getChildAt(1).findViewById(R.id.layer_name));
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edit_name)).setText(" Sky ");
        MainScreen.tap(MainScreen.find(rename.getWindow().getDecorView(), "Ok"));
        // The name is stored with its spaces trimmed: " Sky " becomes "Sky".
        assertEquals("Sky", PainterLib.getLayerName(first));
        // This selects the top layer again, so that tapping it in the loop opens its options.
        tapRow(layers, layers.getChildAt(0));

        // tapping the selected layer opens its options; deleting asks first, and no keeps it
        for (String answer : new String[]{"No", "Yes"}) {
            View top = layers.getChildAt(0);
            tapRow(layers, top);
            MainScreen.menu("Delete");
            Dialog prompt = ShadowDialog.getLatestDialog();
            assertEquals("Delete this layer?", ((TextView) prompt.findViewById(R.id.message_text)).getText().toString());
            MainScreen.tap(MainScreen.find(prompt.getWindow().getDecorView(), answer));
            // "No" keeps both rows; "Yes" leaves one.
            assertEquals(answer.equals("No") ? 2 : 1, layers.getCount());
        }
        assertEquals(1, PainterLib.numberOfLayers());
    }

    @Test
    public void layerDownFromTheVolumeKeyWithTheLayersPanelHidden() {
        ActivityMain main = MainScreen.start();
        MainScreen.tap(main.findViewById(R.id.layers_add_button));
        // hiding the panel drops its cached list of layers
        MainScreen.toolbar(main, "Layers");
        // The volume key must move to the layer below without the panel's list, and the layer
        // count stays at 2.
        new PainterMainControls(main).handleVolumeDown(PainterMainControls.VOLUME_LAYERS);
        MainScreen.settle();
        assertEquals(2, PainterLib.numberOfLayers());
    }

    @Test
    public void hidingALayerFromItsOptionsShowsItsStripesAtOnce() {
        ListView layers = MainScreen.start().findViewById(R.id.layers_container).findViewById(R.id.container);
        View top = layers.getChildAt(0);
        tapRow(layers, top);
        MainScreen.menu("Hide");
        // The stripes show as soon as the menu item runs, with no further refresh of the list.
        assertEquals(View.VISIBLE, layers.getChildAt(0).findViewById(R.id.lock_stripes).getVisibility());
    }

    @Test
    public void aLayerSetTo40PercentAndABlendModeShowsBothInItsRow() {
        ListView layers = MainScreen.start().findViewById(R.id.layers_container).findViewById(R.id.container);
        View top = layers.getChildAt(0);
        tapRow(layers, top);
        MainScreen.menu("Opacity");
        Dialog slider = ShadowDialog.getLatestDialog();
        ((SeekBar) ((ViewGroup) slider.findViewById(R.id.container)).getChildAt(0)).setProgress(40);
        MainScreen.tap(MainScreen.find(slider.getWindow().getDecorView(), "Ok"));
        // Tapping the row again opens the options of the layer that is now selected.
        tapRow(layers, top);
        MainScreen.menu("Blend mode");
        MainScreen.menu("Multiply");

        View row = layers.getChildAt(0);
        assertEquals("40%", ((TextView) row.findViewById(R.id.layer_opacity_text)).getText().toString());
        assertEquals("Multiply", ((TextView) row.findViewById(R.id.blend_mode_text)).getText().toString());
        assertEquals(0.4f, PainterLib.getLayerOpacityWithId(PainterLib.selectedLayerId()), 0.001f);
        assertEquals(PainterLib.BLEND_MODE_MULTIPLY, PainterLib.getLayerBlendmodeWithId(PainterLib.selectedLayerId()));
    }

    @Test
    public void aLayerInAModeTheMenuDoesNotListShowsThatModesNameInItsRow() {
        ListView layers = MainScreen.start().findViewById(R.id.layers_container).findViewById(R.id.container);
        // modes an opened project's layer may have, though the blend mode menu offers none of them
        int[] modes = {PainterLib.BLEND_MODE_NORMAL_LIGHT, PainterLib.BLEND_MODE_DIVIDE,
                PainterLib.BLEND_MODE_AVERAGE, PainterLib.BLEND_MODE_GLOW};
        String[] names = {"Normal light", "Divide", "Average", "Glow"};
        for (int i = 0; i < modes.length; i++) {
            // The mode is set on the engine directly, since no menu offers it.
            PainterLib.setLayerBlendmode(modes[i]);
            // This message makes the list rebuild its rows from the engine.
            Main.handler.sendEmptyMessage(ActivityMain.CLEAN_CACHED_LAYERS);
            MainScreen.settle();
            assertEquals(names[i], ((TextView) layers.getChildAt(0).findViewById(R.id.blend_mode_text)).getText().toString());
        }
    }

    @Test
    public void theAdjustmentButtonAddsCurvesAndPanelsLayers() {
        ActivityMain main = MainScreen.start();
        ListView layers = main.findViewById(R.id.layers_container).findViewById(R.id.container);
        // Each adjustment layer is added at the top, which is why row 0 is checked every time.
        for (String type : new String[]{"Curves", "Panels"}) {
            MainScreen.tap(main.findViewById(R.id.layers_add_adjustment_button));
            MainScreen.menu(type);
            TextView adjustment = layers.getChildAt(0).findViewById(R.id.layer_adjustment_text);
            assertTrue(adjustment.isShown());
            assertEquals(type, adjustment.getText().toString());
        }
        // The starting layer plus the two adjustments makes 3 rows.
        assertEquals(3, layers.getCount());
    }

    @Test
    public void coloursAddedToTheSwatchesArePickedAgainFromThem() {
        ActivityMain main = MainScreen.start();
        ListView swatches = main.findViewById(R.id.swatch_bar).findViewById(R.id.container);
        for (int color : new int[]{Color.BLACK, Color.RED}) {
            // setColor takes channels from 0 to 1, so red becomes (1, 0, 0).
            PainterLib.setColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f);
            MainScreen.toolbar(main, "Color");
            MainScreen.menu("Add to swatches");
        }
        assertEquals(2, swatches.getCount());
        // Swatches are kept in the order they were added.
        assertArrayEquals(new int[]{Color.BLACK, Color.RED}, PainterLib.getColorPalette());

        View black = swatches.getChildAt(0);
        // Red is current at this point, so tapping the first swatch must pick black back.
        MainScreen.tapAt(swatches, black.getWidth() / 2f, black.getTop() + black.getHeight() / 2f);
        assertEquals(Color.BLACK, PainterLib.getColor());
    }

    @Test
    public void theOptionsMenuOpensTheAppsScreens() {
        ActivityMain main = MainScreen.start();
        String[][] screens = {{"Playback", "ActivityPlayback"}, {"Inktober", "ActivityInktober"},
                {"Help", "ActivityHelp"}, {"Store", "ActivityStore"}, {"Settings", "ActivitySettings"}};
        for (String[] screen : screens) {
            MainScreen.toolbar(main, "Options");
            MainScreen.menu(screen[0]);
            Intent started = shadowOf(main).getNextStartedActivity();
            // Intents for ActivityHelp from the first run are skipped, unless Help is the item
            // that was chosen.
            while (started.getComponent().getClassName().endsWith("ActivityHelp") && !screen[0].equals("Help")) {
                started = shadowOf(main).getNextStartedActivity(); // the first run's help
            }
            assertEquals("com.dalvetec.painter.activities." + screen[1], started.getComponent().getClassName());
        }
        // a pattern project's tools open the saved patterns
        PainterLib.setPatternMode(true);
        MainScreen.toolbar(main, "Tools");
        MainScreen.menu("Patterns");
        assertEquals(ActivityPatterns.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // the playback opens before anything was recorded, with no segments
        ActivityPlayback playback = Robolectric.buildActivity(ActivityPlayback.class).setup().get();
        // A playback screen opened before anything was recorded lists no segments.
        assertEquals(0, ((RecyclerView) playback.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy graphics decode any file
    public void aSavedPatternThatCannotBeDecodedLeavesTheCanvasPainting() throws Exception {
        ActivityMain main = MainScreen.start();
        File patterns = new File(FileManager.getPatternsPath());
        patterns.mkdirs();
        // Three bytes that no image decoder can read are saved as a pattern.
        java.nio.file.Files.write(new File(patterns, "tile_pattern").toPath(), new byte[]{1, 2, 3});
        ActivityPatterns picker = Robolectric.buildActivity(ActivityPatterns.class).setup().get();
        ((GridView) picker.findViewById(R.id.grid)).performItemClick(null, 0, 0);
        MainScreen.settle();

        // A tap must still paint after the failed pattern, which gives an undo step.
        MainScreen.tapAt(((ViewGroup) main.findViewById(R.id.inking_container)).getChildAt(0), 100, 100);
        assertTrue(PainterLib.canUndo());
    }

    @Test
    public void aLayerFileThatCannotBeWrittenSkipsThePostSaveAction() {
        MainScreen.start();
        // a folder in layer_2's place: its file cannot be opened for writing
        new File(FileManager.getTempProjectPath(), "layer_2").mkdirs();
        final int[] ran = new int[1];
        for (int layer : new int[]{1, 2}) {
            // The counter counts each time the post-save action runs.
            ActivityMain.savePostAction = v -> ran[0]++;
            Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            // arg1 is the layer number and obj is the bitmap to save.
            ActivityMain.handler.obtainMessage(ActivityMain.SAVE_LAYER, layer, 0, bitmap).sendToTarget();
            // The save recycles the bitmap whether or not the write succeeds, so the wait ends for
            // both layers.
            MainScreen.waitUntil(bitmap::isRecycled);
            MainScreen.settle();
        }
        assertTrue(new File(FileManager.getTempProjectPath(), "layer_1").isFile());
        // Only layer 1 was written, so the post-save action ran once.
        assertEquals(1, ran[0]);
    }

    @Test
    public void exportWritesTheChosenFormat() {
        ActivityMain main = MainScreen.start();

        MainScreen.toolbar(main, "Options");
        MainScreen.menu("Export");
        MainScreen.menu("PNG");
        // The export finishes by showing a dialog, which is what the wait looks for.
        MainScreen.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // The file takes its name from the untitled project.
        File png = new File(FileManager.getExportPath(), "Untitled.png");
        assertTrue(png.isFile());
        Dialog saved = ShadowDialog.getLatestDialog();
        // The dialog's message ends with the file's path, and the dialog offers a Share button.
        assertTrue(((TextView) saved.findViewById(R.id.message_text)).getText().toString().endsWith(png.getPath()));
        assertNotNull(MainScreen.find(saved.getWindow().getDecorView(), "Share"));
    }

    @Test
    public void exitAsksToSaveUnsavedWorkAndSavesItToTheGallery() {
        ActivityMain main = MainScreen.start();
        // Unsaved changes make Exit ask before leaving.
        PainterGraphicsRenderer.projectNeedsSaving = true;

        MainScreen.toolbar(main, "Options");
        MainScreen.menu("Exit");
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("Save the changes to this painting?", ((TextView) prompt.findViewById(R.id.message_text)).getText().toString());
        MainScreen.tap(MainScreen.find(prompt.getWindow().getDecorView(), "Save"));

        // Saving writes the project as Untitled.pntr in the projects folder.
        File project = new File(FileManager.getProjectsPath(), "Untitled.pntr");
        MainScreen.waitUntil(project::isFile);
        assertTrue(project.isFile());
        // then the exit goes on: the gallery opens, with the painting in it
        View gallery = main.findViewById(R.id.projects_gallery);
        // After saving, the exit opens the gallery, which lists the painting by its name.
        MainScreen.waitUntil(() -> MainScreen.find(gallery, "Untitled") != null);
        assertNotNull(MainScreen.find(gallery, "Untitled"));
    }
}
