package com.dalvetec.painter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.account.AccountInfo;
import com.dalvetec.infinitestudio.account.LoginActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.Community;
import standin.StandInRule;

/** ShareManager's community uploads against the stand-in community server (stubs/standin/Community). */
@RunWith(RobolectricTestRunner.class)
public class ShareManagerUploadTest {

    @Rule
    public StandInRule server = new StandInRule();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private List<Community.Upload> uploads;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Strings.init(activity);
        uploads = server.get(Community.class).uploads;
    }

    private void logIn() throws Exception {
        new AccountInfo(activity).populate("paintings1", new JSONObject()
                .put("uid", "1").put("name", "Ann").put("email", "ann@example.org"));
    }

    private File file(String name, int size) throws Exception {
        File file = tmp.newFile(name);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31);
        Files.write(file.toPath(), data);
        return file;
    }

    private Community.Upload landed(int count) throws Exception {
        StandInRule.await(() -> uploads.size() == count);
        return uploads.get(count - 1);
    }

    @Test
    public void eachUploadLandsWithItsFileAndFields() throws Exception {
        logIn();
        File pattern = file("quilt.jpg", 5000);
        ShareManager.sendPatternToInfiniteStudioAccount(activity, pattern, "Quilt");
        Community.Upload upload = landed(1);
        assertEquals("upload_pattern.php", upload.script);
        assertEquals("{password=paintings1, email=ann@example.org, name=Quilt}", upload.fields.toString());
        assertEquals("temp", upload.fileName);
        assertArrayEquals(Files.readAllBytes(pattern.toPath()), upload.data);

        File brush = file("Soft.prbr", 40000);
        ShareManager.sendBrushToInfiniteStudioAccount(activity, brush.getPath(), "Soft & round");
        upload = landed(2);
        assertEquals("upload_brush.php", upload.script);
        assertEquals("Soft & round", upload.fields.get("name"));
        assertEquals("brush", upload.fileName);
        assertArrayEquals(Files.readAllBytes(brush.toPath()), upload.data);

        ShareManager.sendPaletteToInfiniteStudioAccount(activity, file("dusk.json", 300).getPath(), "Dusk");
        upload = landed(3);
        assertEquals("upload_palette.php", upload.script);
        assertEquals("palette", upload.fileName);

        new ShareManager.UploadUserProfileImageTask(activity).execute(file("me.png", 800).getPath());
        upload = landed(4);
        assertEquals("upload_user_icon.php", upload.script);
        assertEquals("{password=paintings1, email=ann@example.org}", upload.fields.toString());
        assertEquals(800, upload.data.length);
    }

    @Test
    public void artworkUploadWaitsForTheTerms() throws Exception {
        logIn();
        File artwork = file("preview_full.jpg", 9000);
        ShareManager.sendToInfiniteStudioAccount(activity, artwork);
        CustomDialog terms = (CustomDialog) ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        assertTrue(uploads.isEmpty());

        terms.performPositiveClick();
        Community.Upload upload = landed(1);
        assertEquals("uploader.php", upload.script);
        assertEquals("{password=paintings1, email=ann@example.org, app=Painter}", upload.fields.toString());
        assertArrayEquals(Files.readAllBytes(artwork.toPath()), upload.data);
    }

    @Test
    public void signedOutUploadOpensRegistration() throws Exception {
        ShareManager.sendBrushToInfiniteStudioAccount(activity, file("Soft.prbr", 10).getPath(), "Soft");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(LoginActivity.REGISTER_NEW_USER_KEY, false));
    }
}
