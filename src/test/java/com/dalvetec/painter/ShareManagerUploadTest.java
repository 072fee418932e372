/*
 * Checks ShareManager's community uploads against the Community server that StandInRule provides.
 * For each upload it checks the script, form fields, file name and bytes, as recorded in
 * Community's uploads list. Uploads finish asynchronously, so landed waits until the list reaches
 * a given size and returns the newest entry; counts add up across a test. logIn fills AccountInfo
 * directly. The menu test instead registers through LoginActivity, accepts the upload terms and
 * switches to pattern mode. A signed-out upload opens registration.
 */
package com.dalvetec.painter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.account.AccountInfo;
import com.dalvetec.infinitestudio.account.LoginActivity;
import com.dalvetec.painter.activities.ActivityMain;
import com.dalvetec.painter.activities.MainScreen;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Community;
import standin.StandInRule;

/** ShareManager's community uploads against the stand-in community server (stubs/standin/Community). */
@RunWith(RobolectricTestRunner.class)
public class ShareManagerUploadTest {

    /**
     * The rule gives each test its own server, whose recorded uploads start empty.
     */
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
        // The live list is kept, so uploads that arrive later show up in it.
        uploads = server.get(Community.class).uploads;
    }

    private void logIn() throws Exception {
        // The password and the JSON email are what later appear in each upload's password and
        // email fields.
        new AccountInfo(activity).populate("paintings1", new JSONObject()
                .put("uid", "1").put("name", "Ann").put("email", "ann@example.org"));
    }

    private File file(String name, int size) throws Exception {
        File file = tmp.newFile(name);
        byte[] data = new byte[size];
        // Each byte is i × 31 truncated to a byte, e.g. i = 9 gives 279, stored as 23, so the data
        // is not all zeros and a reordering would show.
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31);
        Files.write(file.toPath(), data);
        return file;
    }

    private Community.Upload landed(int count) throws Exception {
        // This waits for exactly count entries, so each call must match the number of uploads sent
        // so far.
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
        // The string comparison relies on the fields keeping the order password, email, name.
        assertEquals("{password=paintings1, email=ann@example.org, name=Quilt}", upload.fields.toString());
        // Patterns are sent under the file name temp, whatever the local file is called.
        assertEquals("temp", upload.fileName);
        assertArrayEquals(Files.readAllBytes(pattern.toPath()), upload.data);

        File brush = file("Soft.prbr", 40000);
        // Brushes are passed by path, and the ampersand in the name arrives unchanged.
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

        // The profile image task takes the file path as its execute argument.
        new ShareManager.UploadUserProfileImageTask(activity).execute(file("me.png", 800).getPath());
        upload = landed(4);
        assertEquals("upload_user_icon.php", upload.script);
        // The profile image carries only credentials, with no name field.
        assertEquals("{password=paintings1, email=ann@example.org}", upload.fields.toString());
        assertEquals(800, upload.data.length);
    }

    /** Options > Share on a painting: the share menu. */
    private static ViewGroup share(ActivityMain main) {
        // The current dialog is remembered so that the wait below ends only when a new one
        // appears.
        Dialog before = ShadowDialog.getLatestDialog();
        MainScreen.toolbar(main, "Options");
        MainScreen.menu("Share");
        MainScreen.waitUntil(() -> ShadowDialog.getLatestDialog() != before);
        // Earlier launches are cleared, so later assertions see only the activities the share menu
        // starts.
        shadowOf(main).clearNextStartedActivities();
        return ShadowDialog.getLatestDialog().findViewById(R.id.container);
    }

    @Test
    public void theShareMenuUploadsToTheCommunityAfterLogInAndSendsNoInstagramPost() throws Exception {
        ActivityMain main = MainScreen.start();
        ViewGroup list = share(main).getChildAt(0).findViewById(R.id.container);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) names.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        // The fifth row has empty text.
        assertEquals(Arrays.asList("Community", "PEN.UP", "Instagram", "Print", ""), names);
        // no Instagram app: no post is sent to it, only its store listing opens
        MainScreen.tap(MainScreen.find(list, "Instagram"));
        // With no Instagram app installed, only the market listing opens.
        assertEquals("market://details?id=com.instagram.android", shadowOf(main).getNextStartedActivity().getDataString());
        // Exactly one activity was started, so no post was sent.
        assertNull(shadowOf(main).getNextStartedActivity());

        // While signed out, Community opens LoginActivity.
        MainScreen.tap(MainScreen.find(share(main), "Community"));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The activity is built from the launched intent so that it gets the same extras.
        LoginActivity register = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ((EditText) register.findViewById(R.id.edit_name)).setText("Ann");
        ((EditText) register.findViewById(R.id.edit_email)).setText("ann@example.org");
        ((EditText) register.findViewById(R.id.edit_password)).setText("paintings1");
        ((EditText) register.findViewById(R.id.edit_password_confirm)).setText("paintings1");
        register.findViewById(R.id.login_button).performClick();
        // Registration finishes the activity once the server has answered.
        StandInRule.await(register::isFinishing);

        MainScreen.tap(MainScreen.find(share(main), "Community"));
        // Nothing is uploaded until the upload terms are accepted.
        assertTrue(uploads.isEmpty());
        ((CustomDialog) ShadowDialog.getLatestDialog()).performPositiveClick(); // the upload terms
        Community.Upload upload = landed(1);
        assertEquals("uploader.php", upload.script);
        // A painting upload adds app=Painter to the credentials.
        assertEquals("{password=paintings1, email=ann@example.org, app=Painter}", upload.fields.toString());
        // The uploaded bytes are the cached preview_full.jpg of the open painting.
        assertArrayEquals(Files.readAllBytes(new File(FileManager.getCachePath(), "preview_full.jpg").toPath()), upload.data);

        // In pattern mode the same menu row sends to upload_pattern.php, and the upload lands
        // without a second terms confirmation.
        PainterLib.setPatternMode(true);
        MainScreen.tap(MainScreen.find(share(main), "Community"));
        upload = landed(2);
        assertEquals("upload_pattern.php", upload.script);
        // An unnamed painting is uploaded as Untitled.
        assertEquals("Untitled", upload.fields.get("name"));
    }

    @Test
    public void signedOutUploadOpensRegistration() throws Exception {
        // No logIn is done in this test, so the account is signed out.
        ShareManager.sendBrushToInfiniteStudioAccount(activity, file("Soft.prbr", 10).getPath(), "Soft");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The intent asks LoginActivity to register a new user instead of signing in.
        assertTrue(next.getBooleanExtra(LoginActivity.REGISTER_NEW_USER_KEY, false));
    }
}
