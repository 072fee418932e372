package com.dalvetec.painter.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.ProjectZip;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.painter.R;
import com.dalvetec.painter.activities.ActivityDrive;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import standin.GoogleDrive;
import standin.StandInRule;

/**
 * Drive backup and restore against the Drive stand-in (stubs/standin/GoogleDrive), signed in
 * with the sign-in stand-in. PainterProjectGallery doesn't compile yet, so the backup is driven
 * through DriveServiceHelper in the stages its backup() and setupDriveService() call it.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {

    private static final String FOLDER = "Infinite Painter - Backups";

    @Rule
    public StandInRule server = new StandInRule();

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FileManager.init(activity, "Painter");
        Strings.init(activity);
        Main.res = activity.getResources();
    }

    private static <T> T await(Task<T> task) throws Exception {
        StandInRule.await(task::isComplete);
        if (task.getException() != null) {
            throw task.getException();
        }
        return task.getResult();
    }

    /** Signs in through the stand-in's sign-in screen and builds the Drive client for the account. */
    private DriveServiceHelper signIn() throws Exception {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().requestScopes(new Scope(DriveScopes.DRIVE_FILE)).build();
        Intent intent = GoogleSignIn.getClient(activity, options).getSignInIntent();
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        GoogleSignInAccount account = await(GoogleSignIn.getSignedInAccountFromIntent(shadowOf(screen).getResultIntent()));
        assertNotNull(GoogleSignIn.getLastSignedInAccount(activity));

        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                activity, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(account.getAccount());
        Drive drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
                JacksonFactory.getDefaultInstance(), credential).setApplicationName("Painter").build();
        return new DriveServiceHelper(drive);
    }

    /** A saved project zip holding a full preview. */
    private static File project(String name, byte[] preview) throws Exception {
        File temp = new File(FileManager.getTempProjectPath());
        temp.mkdirs();
        Files.write(new File(temp, "preview_full").toPath(), preview);
        ProjectZip.save("temp", name);
        FileManager.delete(FileManager.getProjectsPath(), "temp");
        return new File(ProjectZip.getPath(name));
    }

    /** backup(): folder searched, made when missing, then the zip uploaded with its preview. */
    private DriveFile backup(DriveServiceHelper helper, String name) throws Exception {
        DriveFile folder = await(helper.searchFolder(FOLDER));
        if (folder.getId() == null) {
            folder = await(helper.createFolder(FOLDER, null));
        }
        File zip = new File(ProjectZip.getPath(name));
        byte[] preview = ProjectZip.getFile(name, "preview_full");
        String encoded = new String(Base64.encode(preview, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        await(helper.uploadFile(zip, DriveServiceHelper.TYPE_ZIP, folder.getId(), encoded));
        return folder;
    }

    @Test
    public void backupMakesTheFolderOnceAndUploadsZipWithPreview() throws Exception {
        byte[] preview = standin.StandIn.png(8, 8, 0xff0000);
        File zip = project("Sketch", preview);
        project("Study", preview);
        DriveServiceHelper helper = signIn();

        DriveFile folder = backup(helper, "Sketch");
        assertEquals(folder.getId(), backup(helper, "Study").getId());

        GoogleDrive drive = server.get(GoogleDrive.class);
        assertEquals(3, drive.files.size());
        GoogleDrive.Item item = drive.named("Sketch" + ProjectZip.suffix);
        assertArrayEquals(Files.readAllBytes(zip.toPath()), item.data);
        assertEquals(DriveServiceHelper.TYPE_ZIP, item.mimeType);
        assertEquals(Collections.singletonList(folder.getId()), item.parents);
        assertArrayEquals(preview, item.thumbnail);
    }

    @Test
    public void restoreListsThumbnailsDownloadsOnTapDeletesOnLongPress() throws Exception {
        byte[] preview = standin.StandIn.png(8, 8, 0x00ff00);
        File zip = project("Sketch", preview);
        DriveServiceHelper helper = signIn();
        DriveFile folder = backup(helper, "Sketch");
        zip.delete();

        final File restored = new File(ProjectZip.getPath("Restored"));
        ActivityDrive.mDriveServiceHelper = helper;
        ActivityDrive.driveProjectsFolder = folder;
        ActivityDrive.listener = (drive, file) -> helper.downloadFile(restored, file.getId());
        ActivityController<ActivityDrive> controller = Robolectric.buildActivity(ActivityDrive.class).setup().visible();
        GridView grid = controller.get().findViewById(R.id.grid);
        StandInRule.await(() -> grid.getChildCount() > grid.getNumColumns());
        int first = grid.getAdapter().getCount() - 1;
        View cell = grid.getChildAt(first);
        assertEquals("Sketch" + ProjectZip.suffix, ((TextView) cell.findViewById(R.id.small_name)).getText().toString());
        ImageView thumb = cell.findViewById(R.id.preview);
        StandInRule.await(() -> thumb.getDrawable() != null);

        grid.performItemClick(cell, first, first);
        StandInRule.await(() -> restored.length() > 0);
        assertTrue(controller.get().isFinishing());
        assertArrayEquals(preview, ProjectZip.getFile("Restored", "preview_full"));

        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, first, first);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        GoogleDrive drive = server.get(GoogleDrive.class);
        StandInRule.await(() -> drive.named("Sketch" + ProjectZip.suffix) == null);
        StandInRule.await(() -> controller.get().findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
        assertNull(drive.named("Sketch" + ProjectZip.suffix));
    }
}
