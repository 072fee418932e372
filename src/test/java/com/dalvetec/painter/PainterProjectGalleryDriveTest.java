package com.dalvetec.painter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.ProjectZip;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.account.UploadDialog;
import com.dalvetec.painter.activities.ActivityDrive;
import com.google.android.gms.auth.api.signin.SignInActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.GoogleDrive;
import standin.StandIn;
import standin.StandInRule;

/**
 * Drive backup from the gallery and restore through ActivityDrive, against the Drive stand-in
 * (stubs/standin/GoogleDrive), signed in with the sign-in stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PainterProjectGalleryDriveTest {

    /**
     * The tests look up the backup folder by this exact name, so it must match the folder the app
     * creates.
     */
    private static final String FOLDER = "Infinite Painter - Backups";

    @Rule
    public StandInRule server = new StandInRule();

    private Activity activity;
    private FrameLayout container;
    private final PainterProjectGallery gallery = new PainterProjectGallery();
    private final List<Integer> sent = new ArrayList<>();
    /**
     * An 8 x 8 PNG written as preview_full. It is expected back as the zip's Drive thumbnail and
     * again as preview_full after a restore.
     */
    private final byte[] preview = StandIn.png(8, 8, 0x3080f0);

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        FileManager.init(activity, "Painter");
        Strings.init(activity);
        Main.res = activity.getResources();
        Main.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The callback returns add's result, which is true, so the Handler treats every message as
        // handled and only records it.
        Main.handler = new Handler(Looper.getMainLooper(), message -> sent.add(message.what));
        File temp = new File(FileManager.getTempProjectPath());
        temp.mkdirs();
        Files.write(new File(temp, "preview_full").toPath(), preview);
        // Saves the temp project as the "Sketch" zip, then removes the temp project folder,
        // leaving only the zip.
        ProjectZip.save("temp", "Sketch");
        FileManager.delete(FileManager.getProjectsPath(), "temp");
    }

    /** The sign-in screen the app started, run, and its answer routed as ActivityMain routes it. */
    private void signIn() {
        // Takes the sign-in request the gallery started and checks that it carries the sign-in
        // request code.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PainterProjectGallery.REQUEST_CODE_SIGN_IN, started.requestCode);
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, started.intent).setup().get();
        gallery.handleSignInResult(shadowOf(screen).getResultIntent());
    }

    /** Taps the entry with this text in the options shown (a drop-down or a dialog). */
    private static void pick(ViewGroup options, int text) {
        ViewGroup items = options.findViewById(R.id.container);
        // Clicks every entry whose text matches rather than stopping at the first, then runs the
        // looper so the click's posted work finishes.
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            if (((TextView) item.findViewById(R.id.text)).getText().toString().equals(Strings.get(text)))
                item.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backupSignsInMakesTheFolderAndUploadsZipWithPreview() throws Exception {
        gallery.show(activity, null, container);
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = container.findViewById(R.id.grid);
        // A long press on the first project opens the drop-down that holds Backup. Picking it
        // starts sign-in, which signIn answers.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        pick((ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), R.string.backup);
        signIn();

        GoogleDrive drive = server.get(GoogleDrive.class);
        // Waits until the zip reaches Drive. Its bytes must equal the local zip, its only parent
        // must be the backup folder, and its thumbnail must be the preview.
        StandInRule.await(() -> drive.named("Sketch" + ProjectZip.suffix) != null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof UploadDialog);
        GoogleDrive.Item zip = drive.named("Sketch" + ProjectZip.suffix);
        assertArrayEquals(Files.readAllBytes(new File(ProjectZip.getPath("Sketch")).toPath()), zip.data);
        assertEquals(Collections.singletonList(drive.named(FOLDER).id), zip.parents);
        assertArrayEquals(preview, zip.thumbnail);
    }

    /** Signs in ahead (the gallery then reuses the account) and opens the Drive entry of "new from photo". */
    private ActivityDrive openBackups() throws Exception {
        // The activity is only built. Nothing is read from it before the gallery is shown.
        Robolectric.buildActivity(SignInActivity.class).setup();
        gallery.show(activity, null, container);
        container.findViewById(R.id.new_photo_button).performClick();
        ViewGroup dialog = ShadowDialog.getLatestDialog().findViewById(R.id.container);
        // The dialog's first child holds the photo sources, and the Drive entry is tapped.
        pick((ViewGroup) dialog.getChildAt(0), R.string.drive);
        // Waits because the Drive screen is started only after later work, not directly by the
        // tap.
        StandInRule.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(ActivityDrive.class, intent).setup().visible().get();
    }

    @Test
    public void restoreListsThumbnailsOpensOnTapDeletesOnLongPress() throws Exception {
        GoogleDrive drive = server.get(GoogleDrive.class);
        GoogleDrive.Item folder = item("folder1", FOLDER, "application/vnd.google-apps.folder", null);
        GoogleDrive.Item zip = item("zip1", "Sketch" + ProjectZip.suffix, "application/zip", folder.id);
        zip.data = Files.readAllBytes(new File(ProjectZip.getPath("Sketch")).toPath());
        zip.thumbnail = preview;
        zip.thumbnailType = "image/png";
        // The local zip is deleted, so a restored file can only come from the download.
        new File(ProjectZip.getPath("Sketch")).delete();

        ActivityDrive backups = openBackups();
        GridView grid = backups.findViewById(R.id.grid);
        // Waits until the grid holds more children than one row of columns. The backup is then
        // read as the last adapter item.
        StandInRule.await(() -> grid.getChildCount() > grid.getNumColumns());
        int first = grid.getAdapter().getCount() - 1;
        View cell = grid.getChildAt(first);
        assertEquals("Sketch" + ProjectZip.suffix, ((TextView) cell.findViewById(R.id.small_name)).getText().toString());
        ImageView thumb = cell.findViewById(R.id.preview);
        StandInRule.await(() -> thumb.getDrawable() != null);

        grid.performItemClick(cell, first, first);
        // The tap finishes ActivityDrive at once, and the restore completes later, shown by
        // message 2 in sent.
        assertTrue(backups.isFinishing());
        StandInRule.await(() -> sent.contains(2));
        assertEquals("Sketch", Main.projectName);
        assertArrayEquals(zip.data, Files.readAllBytes(new File(ProjectZip.getPath("Sketch")).toPath()));
        assertArrayEquals(preview, Files.readAllBytes(new File(FileManager.getTempProjectPath(), "preview_full").toPath()));
        // After the restore, the zip matches Drive's copy, the preview is unpacked again, and the
        // renderer is set to load the temp project.
        assertEquals("temp", PainterGraphicsRenderer.loadProject);

        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, first, first);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        StandInRule.await(() -> backups.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
        assertNull(drive.files.get(zip.id));
    }

    /** A backup gone from Drive before its download leaves no file and the gallery usable. */
    @Test
    public void failedRestoreDownloadLeavesNoFileAndEndsTheProgress() throws Exception {
        GoogleDrive.Item folder = item("folder1", FOLDER, "application/vnd.google-apps.folder", null);
        item("zip1", "Lost" + ProjectZip.suffix, "application/zip", folder.id);
        ActivityDrive backups = openBackups();
        GridView grid = backups.findViewById(R.id.grid);
        StandInRule.await(() -> grid.getChildCount() > grid.getNumColumns());
        // The file is removed after it is listed but before the tap, so the download has nothing
        // to fetch.
        server.get(GoogleDrive.class).files.remove("zip1");
        int first = grid.getAdapter().getCount() - 1;
        grid.performItemClick(grid.getChildAt(first), first, first);
        // Polls until gallery.back() returns false, then checks that no partial zip was left
        // behind.
        StandInRule.await(() -> !gallery.back());
        assertFalse(new File(ProjectZip.getPath("Lost")).exists());
    }

    /** Before any backup there is no folder: the backups screen lists nothing. */
    @Test
    public void restoreBeforeAnyBackupShowsNothingHere() throws Exception {
        ActivityDrive backups = openBackups();
        StandInRule.await(() -> backups.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
    }

    /** A backup made after that empty screen still goes in the folder, and the screen then lists it. */
    @Test
    public void backupAfterTheEmptyRestoreScreenLandsInTheFolder() throws Exception {
        // No explicit sign-in is needed later: openBackups signs in first, and the backup below
        // reuses that account.
        ActivityDrive empty = openBackups();
        StandInRule.await(() -> empty.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
        GridView projects = container.findViewById(R.id.grid);
        projects.getOnItemLongClickListener().onItemLongClick(projects, projects.getChildAt(0), 0, 0);
        pick((ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), R.string.backup);

        GoogleDrive drive = server.get(GoogleDrive.class);
        StandInRule.await(() -> drive.named("Sketch" + ProjectZip.suffix) != null);
        // The backup's only parent is the folder the empty screen did not find, and a new Drive
        // screen then lists it.
        assertEquals(Collections.singletonList(drive.named(FOLDER).id), drive.named("Sketch" + ProjectZip.suffix).parents);
        GridView grid = openBackups().findViewById(R.id.grid);
        StandInRule.await(() -> grid.getAdapter().getCount() > grid.getNumColumns());
    }

    private GoogleDrive.Item item(String id, String name, String type, String parent) {
        GoogleDrive.Item item = new GoogleDrive.Item();
        item.id = id;
        item.name = name;
        item.mimeType = type;
        if (parent != null) item.parents.add(parent);
        server.get(GoogleDrive.class).files.put(id, item);
        return item;
    }
}
