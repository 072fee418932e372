/*
 * Drives the painting screen as a user does, through MainScreen's toolbar, menu, popup and tap
 * helpers and through synthetic touch and drag events. Results are checked in PainterLib's brush
 * state, in BrushPackManager's folders, or in files on disk. Tests that need brushes to exist call
 * start(), which writes a downloaded brush, Chalk, and an empty custom folder, Inks, before
 * launching; the others launch with MainScreen.start() directly. After a file picker or other
 * deferred work, MainScreen.settle runs before any assertion. The share test reads uploads
 * recorded by the rule's Community part.
 */
package com.dalvetec.painter.brushes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipDescription;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.viewpager.widget.ViewPager;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.account.AccountInfo;
import com.dalvetec.infinitestudio.account.LoginActivity;
import com.dalvetec.painter.PainterLib;
import com.dalvetec.painter.R;
import com.dalvetec.painter.activities.ActivityMain;
import com.dalvetec.painter.activities.MainScreen;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import standin.Community;
import standin.StandInRule;

/** The brush jobs reached from the painting screen's toolbar and menus, as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrushesMainScreenTest {

    /**
     * JUnit makes a new test instance for each test, so each test starts with a fresh rule and a
     * fresh uploads list.
     */
    @Rule
    public StandInRule server = new StandInRule();

    /** Starts the screen with Chalk in the download folder and a folder of one's own, Inks. */
    private static ActivityMain start() throws Exception {
        // Every file is written before MainScreen.start, so the brush lists see them from the
        // first frame.
        FileManager.init(RuntimeEnvironment.getApplication(), "Painter");
        FileManager.createDirectory(FileManager.getDownloadBrushesPath(), "");
        // Chalk has empty JSON properties and no head, texture or last image.
        BrushZip.save(FileManager.getFilePath(FileManager.getDownloadBrushesPath(), "Chalk" + BrushZip.SUFFIX), "{}".getBytes(), null, null, null);
        // An Inks.json holding "{}" in the custom folders path is all it takes to give a custom
        // folder named Inks.
        FileOutputStream inks = FileManager.getFileOutputStream(FileManager.getCustomBrushFoldersPath(), "Inks.json");
        inks.write("{}".getBytes());
        inks.close();
        return MainScreen.start();
    }

    /** Opens the brushes panel on the folder and gives back its brushes' list. */
    private static ListView panel(ActivityMain main, String folder) {
        // The toolbar's Brushes button opens the popup, and picking the folder by name switches
        // its grid to that folder.
        MainScreen.toolbar(main, "Brushes");
        MainScreen.menu(folder);
        return MainScreen.popup().getContentView().findViewById(R.id.grid);
    }

    private static void touch(View view, long down, int action, float x, float y, long after) {
        // The caller passes the same down time for every event of one gesture, so the view reads
        // them as one press; the event time is always the current uptime.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
        // Advancing the main looper by after ms lets timed callbacks, such as the long-press
        // check, fire between events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(after));
    }

    /** Taps the settings tab's button and gives back the control on its page. */
    private static View tab(View panel, int button, int index, int control) {
        MainScreen.tap(panel.findViewById(button));
        ViewPager pager = panel.findViewById(R.id.pager);
        // The pager must already be on the tab's page before the control is returned, so a wrong
        // tab fails here and not later.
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
        // After one tap the texture must be inverted.
        assertTrue(PainterLib.getBrushTextureInvert());
        ((SeekBar) tab(panel, R.id.paint_button, 3, R.id.paint_dilution_seek)).setProgress(60);
        // Progress 60 reads back as dilution .6.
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

        // The selection is written as a PNG named "file" in the brush heads folder.
        File head = new File(FileManager.getBrushHeadsPath(), "file");
        Bitmap png = BitmapFactory.decodeFile(head.getPath());
        assertEquals(PainterLib.getImageWidth(), png.getWidth());
        // the new brush is named, takes the head, and its settings open
        Dialog name = ShadowDialog.getLatestDialog();
        // Confirming the name dialog points the brush's custom head at that file and opens the
        // settings panel.
        MainScreen.tap(MainScreen.find(name.getWindow().getDecorView(), "Ok"));
        assertEquals(head.getPath(), PainterLib.getBrushHeadCustomName());
        assertEquals(View.VISIBLE, main.findViewById(R.id.brush_settings_panel).getVisibility());
    }

    @Test
    public void openedBrushIsPickedFromDownloadedAndExportedAgain() throws Exception {
        ActivityMain main = MainScreen.start();
        File soft = new File(FileManager.getCachePath(), "Soft" + BrushZip.SUFFIX);
        // The archive sits in the cache with Spacing 0.5 and reaches the app only through the
        // picker result below.
        BrushZip.save(soft.getPath(), "{\"Spacing\":0.5}".getBytes(), null, null, null);

        MainScreen.toolbar(main, "Options");
        MainScreen.menu("Import");
        MainScreen.menu("Files");
        // Robolectric records the picker intent instead of showing it; receiveResult answers it
        // with the archive's file Uri, as if the user had chosen it.
        Intent picker = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(soft)));
        MainScreen.settle();
        // The opened brush is stored as "imported.json" in the custom brushes folder.
        assertTrue(new File(FileManager.getCustomBrushesPath(), "imported.json").exists());

        ListView grid = panel(main, "Downloaded");
        View card = grid.getChildAt(0);
        // Tapping the middle of the first card in the Downloaded grid selects the opened brush.
        MainScreen.tapAt(grid, card.getWidth() / 2f, card.getHeight() / 2f);
        assertEquals("imported", PainterLib.getBrushCustomName());

        MainScreen.toolbar(main, "Brushes");
        MainScreen.menu("Export brush");
        MainScreen.settle();
        File exported = new File(FileManager.getExportPath(), "imported" + BrushZip.SUFFIX);
        // The exported archive's properties entry must equal, byte for byte, the properties the
        // engine now holds.
        assertArrayEquals(PainterLib.getBrushProperties().getBytes(), BrushZip.getFile(exported.getPath(), BrushZip.PROPERTIES));
        // After the export a chooser is started to send the file on.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void pngPickedInTheHeadTabBecomesTheHead() throws Exception {
        ActivityMain main = MainScreen.start();
        File png = new File(FileManager.getCachePath(), "dot.png");
        // The 4 by 4 PNG is written to the cache so the picker can hand its Uri back.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        MainScreen.toolbar(main, "Brush settings");
        // Tapping the head preview on the head tab opens the menu that holds Files.
        MainScreen.tap(tab(main.findViewById(R.id.brush_settings_panel), R.id.head_button, 1, R.id.head_preview));
        MainScreen.menu("Files");
        Intent picker = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        MainScreen.settle();

        File head = new File(PainterLib.getBrushHeadCustomName());
        // The picked PNG is copied into the heads folder, and its bytes must equal the source's.
        assertEquals(FileManager.getBrushHeadsPath(), head.getParent());
        assertArrayEquals(FileManager.read(png), FileManager.read(head));
    }

    /** Lifts the panel's first brush by its handle and lets it go on the folder's row. */
    private static void dropOn(ListView grid, String folder) {
        // a long press on the handle lifts the brush, carried out of the list sideways
        long down = SystemClock.uptimeMillis();
        // The press is held 100 ms past the long-press timeout so the lift surely fires; x 10 is
        // near the row's left edge.
        touch(grid, down, MotionEvent.ACTION_DOWN, 10, 10, ViewConfiguration.getLongPressTimeout() + 100);
        // The move goes 10 px past the grid's right edge, carrying the brush out of the list.
        touch(grid, down, MotionEvent.ACTION_MOVE, grid.getWidth() + 10, 10, 0);
        View row = MainScreen.find(MainScreen.popup().getContentView(), folder);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        // the system delivers the drag to the row the brush is let go on
        DragEventBuilder drag = DragEventBuilder.newBuilder()
                .setClipDescription(new ClipDescription("brush", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}));
        // A drag is sent to the row as ACTION_DRAG_STARTED and then ACTION_DROP, both with the
        // text/plain clip description labelled "brush".
        row.dispatchDragEvent(drag.setAction(DragEvent.ACTION_DRAG_STARTED).build());
        row.dispatchDragEvent(drag.setAction(DragEvent.ACTION_DROP).build());
    }

    @Test
    public void brushDraggedFromDownloadedOntoAFolderMovesThere() throws Exception {
        dropOn(panel(start(), "Downloaded"), "Inks");
        // Chalk is now first in Inks, at index 1, while the Downloaded copy stays listed but
        // hidden.
        assertEquals("Chalk", BrushPackManager.getFolders().get(1).brushes.get(0).getName());
        assertTrue(BrushPackManager.getFolders().get(0).brushes.get(0).hidden);
    }

    @Test
    public void brushDroppedOnItsOwnFolderStaysThere() throws Exception {
        ActivityMain main = start();
        dropOn(panel(main, "Downloaded"), "Inks");
        // Dropping Chalk from Inks back onto Inks must leave it first there.
        dropOn(panel(main, "Inks"), "Inks");
        assertEquals("Chalk", BrushPackManager.getFolders().get(1).brushes.get(0).getName());
    }

    @Test
    public void folderRenamedShowsItsNameAfterARestart() throws Exception {
        ActivityMain main = MainScreen.start();
        panel(main, "Downloaded");
        // Tapping the folder's title in the popup opens the folder menu that holds Rename.
        MainScreen.tap(MainScreen.find(MainScreen.popup().getContentView(), "Downloaded"));
        MainScreen.menu("Rename");
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edit_name)).setText("Inks");
        MainScreen.tap(MainScreen.find(rename.getWindow().getDecorView(), "Ok"));

        // A second MainScreen.start stands for a restart, so the new name must come from what was
        // saved.
        main = MainScreen.start();
        MainScreen.toolbar(main, "Brushes");
        assertNotNull(MainScreen.find(MainScreen.popup().getContentView(), "Inks"));
    }

    @Test
    public void removedDefaultBrushComesBackWithRestore() throws Exception {
        ActivityMain main = start();
        ListView grid = panel(main, "Downloaded");
        long down = SystemClock.uptimeMillis();
        // Down at x 100, move to 150, then up half the grid's width to the right of the start: a
        // sideways swipe on the first card, which asks to delete it.
        touch(grid, down, MotionEvent.ACTION_DOWN, 100, 10, 0);
        touch(grid, down, MotionEvent.ACTION_MOVE, 150, 10, 0);
        touch(grid, down, MotionEvent.ACTION_UP, 100 + grid.getWidth() / 2f, 10, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        // Confirming hides the downloaded brush but keeps it in the list.
        assertTrue(BrushPackManager.getFolders().get(0).brushes.get(0).hidden);

        MainScreen.tap(MainScreen.find(MainScreen.popup().getContentView(), "Downloaded"));
        MainScreen.menu("Restore");
        // After Restore the first card's view must show again.
        View card = MainScreen.popup().getContentView().<ListView>findViewById(R.id.grid).getChildAt(0);
        assertEquals(View.VISIBLE, card.findViewById(R.id.brush_card).getVisibility());
    }

    @Test
    public void openingAndClosingTheSettingsKeepsTheSize() {
        ActivityMain main = MainScreen.start();
        PainterLib.setBrushSize(30f);
        MainScreen.toolbar(main, "Brush settings");
        // The button is pressed twice, opening and then closing the panel; neither step may change
        // the size set before.
        MainScreen.toolbar(main, "Brush settings");
        assertEquals(30f, PainterLib.getBrushSize(), 0);
    }

    @Test
    public void brushSharedWhileSignedOutOpensTheLoginThenUploads() throws Exception {
        ActivityMain main = start();
        // A tap at (100, 10) lands on the first row and selects Chalk.
        MainScreen.tapAt(panel(main, "Downloaded"), 100, 10);
        MainScreen.toolbar(main, "Brushes");
        MainScreen.menu("Share brush");
        MainScreen.settle();
        // While signed out, Share brush starts LoginActivity and uploads nothing.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Filling in the account signs the user in, so the second Share brush uploads.
        new AccountInfo(main).populate("paintings1", new JSONObject().put("uid", "1").put("name", "Ann").put("email", "ann@example.org"));
        MainScreen.toolbar(main, "Brushes");
        MainScreen.menu("Share brush");
        List<Community.Upload> uploads = server.get(Community.class).uploads;
        // The upload finishes on its own schedule, so the test waits until exactly one is
        // recorded.
        StandInRule.await(() -> uploads.size() == 1);
        assertEquals("Chalk", uploads.get(0).fields.get("name"));
        // The uploaded bytes must equal the share_brush archive written to the extra path, and its
        // name field must be Chalk.
        assertArrayEquals(FileManager.read(new File(FileManager.getExtraPath(), "share_brush" + BrushZip.SUFFIX)), uploads.get(0).data);
    }
}
