package com.dalvetec.painter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.painter.activities.MainScreen;
import com.samsung.android.penup.ArtworkApi;
import com.samsung.android.penup.CollectionApi;
import com.samsung.android.penup.PenupClient;
import com.samsung.android.penup.ResponseResult;
import com.samsung.android.penup.Scope;
import com.samsung.android.penup.internal.dialog.AuthDialog;
import com.samsung.android.penup.internal.dialog.CollectionDialog;
import com.samsung.android.penup.internal.dialog.PostDialog;
import com.samsung.android.penup.model.CollectionResource;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Penup;
import standin.StandIn;
import standin.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class PenupShareTest {

    @Rule
    public StandInRule server = new StandInRule();

    /**
     * Every ResponseResult in arrival order, from connection failures and API callbacks alike, so
     * tests check it by index.
     */
    private final List<ResponseResult> results = new ArrayList<>();
    private Activity activity;
    private File file;
    /**
     * A 40 x 30 PNG, compared byte for byte with the first file the server receives.
     */
    private byte[] png = StandIn.png(40, 30, 0xff8800);
    private Penup penup;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Strings.init(activity);
        // the app's signing certificate, which a device has (RequestUtil sends its hash)
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        file = new File(activity.getCacheDir(), "preview_full.png");
        Files.write(file.toPath(), png);
        penup = server.get(Penup.class);
        // ShareManager keeps its client from the first share on; each test starts without one
        Field client = ShareManager.class.getDeclaredField("sPenupClient");
        client.setAccessible(true);
        // The field is static, so the instance argument is null, and null clears the stored
        // client.
        client.set(null, null);
    }

    @Test
    public void artworkPostedIntoNewCollectionAfterSignIn() throws Exception {
        ShareManager.launchShareOptions(activity, file, null, false);
        // Finds the view labelled "PEN.UP" in the share options dialog and taps it.
        MainScreen.tap(MainScreen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "PEN.UP"));
        Dialog post = awaitPostDialog();
        List<EditText> texts = views(post.getWindow().getDecorView(), EditText.class);
        texts.get(0).setText("Dusk");
        // The hashtags in the description become the tags ["sun","sea"] sent with the artwork.
        texts.get(1).setText("Over the bay #sun #sea");
        Spinner spinner = views(post.getWindow().getDecorView(), Spinner.class).get(0);
        // Position 0 is the Add Collection entry, so selecting it opens the CollectionDialog.
        spinner.setSelection(0);
        // the host's Spinner reports the selection at once and again from its layout: let both pass
        await(() -> ShadowDialog.getLatestDialog() instanceof CollectionDialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog add = ShadowDialog.getLatestDialog();
        views(add.getWindow().getDecorView(), EditText.class).get(0).setText("Skies");
        button(add, "Submit").performClick();
        // The new collection is added to the spinner and selected before Post is pressed.
        await(() -> spinner.getSelectedItem() != null
                && ((CollectionResource) spinner.getSelectedItem()).getName().equals("Skies"));
        button(post, "Post").performClick();
        await(() -> !penup.artworks.isEmpty() && !post.isShowing());

        JSONObject artwork = penup.artworks.get(0);
        assertEquals("Dusk", artwork.getString("title"));
        assertEquals("[\"sun\",\"sea\"]", artwork.getJSONArray("tags").toString());
        assertEquals("Skies", penup.collections.get(artwork.getString("collectionId")).getString("collectionName"));
        assertArrayEquals(png, penup.files.get(0));
    }

    @Test
    public void aShareAfterAnOfflineTryPostsItsOwnArtwork() throws Exception {
        File earlier = new File(activity.getCacheDir(), "earlier.png");
        Files.write(earlier.toPath(), StandIn.png(20, 20, 0x0088ff));
        // offline, this first share cannot sign in; the next one, online, posts its own file
        StandIn.stop();
        ShareManager.sendToPenUp(activity, earlier);
        // While offline, the first share's auth dialog appears and closes without signing in.
        await(() -> ShadowDialog.getLatestDialog() instanceof AuthDialog && !ShadowDialog.getLatestDialog().isShowing());
        StandIn.start();

        ShareManager.sendToPenUp(activity, file);
        Dialog post = awaitPostDialog();
        views(post.getWindow().getDecorView(), EditText.class).get(0).setText("Dusk");
        button(post, "Post").performClick();
        await(() -> !server.get(Penup.class).artworks.isEmpty());
        // The posted file is this share's 40 x 30 PNG, not the earlier 20 x 20 one.
        assertArrayEquals(png, server.get(Penup.class).files.get(0));
    }

    @Test
    public void signInRefusedAndUnsignedCallsReportTheServiceCode() throws Exception {
        // An empty client id is refused with code 3003, and the client stays unconnected.
        PenupClient client = client("");
        client.connect();
        await(() -> results.size() == 1);
        assertEquals(3003, results.get(0).getCode());
        assertFalse(client.isConnected());

        // A call made without signing in reports code 4001 as the second result.
        CollectionApi.getMyCollections(client, 10, null, (response, collections, next) -> results.add(response));
        await(() -> results.size() == 2);
        assertEquals(4001, results.get(1).getCode());
    }

    @Test
    public void postWithEmptyTitleIsRefusedAndNotKept() throws Exception {
        PenupClient client = client("app");
        client.connect();
        await(client::isConnected);
        ArtworkApi.launchPostDialog(client, Uri.fromFile(file), (response, artwork) -> results.add(response));
        Dialog post = awaitPostDialog();

        // With the title left empty, Post is refused with code 4002, the dialog closes, and the
        // server stores nothing.
        button(post, "Post").performClick();
        await(() -> results.size() == 1);
        assertEquals(4002, results.get(0).getCode());
        assertFalse(post.isShowing());
        assertTrue(penup.artworks.isEmpty());
    }

    @Test
    public void userWithoutCollectionsAddsOneAndPostsIntoIt() throws Exception {
        penup.collections.clear();
        PenupClient client = client("app");
        client.connect();
        await(client::isConnected);
        ArtworkApi.launchPostDialog(client, Uri.fromFile(file), (response, artwork) -> results.add(response));
        Dialog post = awaitPostDialog();
        // With no collection available, Post starts disabled.
        assertFalse(button(post, "Post").isEnabled());
        views(post.getWindow().getDecorView(), EditText.class).get(0).setText("Dawn");
        // the only entry, Add Collection, opens its dialog
        Dialog add = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof CollectionDialog).findFirst().get();
        assertTrue(add.isShowing());
        views(add.getWindow().getDecorView(), EditText.class).get(0).setText("Skies");
        button(add, "Submit").performClick();
        Spinner spinner = views(post.getWindow().getDecorView(), Spinner.class).get(0);
        // Add Collection stays at position 0, so the new collection lands at position 1, and Post
        // becomes enabled.
        await(() -> spinner.getSelectedItemPosition() == 1);
        assertTrue(button(post, "Post").isEnabled());
        button(post, "Post").performClick();
        await(() -> !penup.artworks.isEmpty());
        assertEquals("Skies", penup.collections.get(penup.artworks.get(0).getString("collectionId")).getString("collectionName"));
    }

    /**
     * Builds a client with the given id. Only failures are recorded; success is seen through
     * isConnected.
     */
    private PenupClient client(String clientId) {
        return new PenupClient.Builder(activity).setClientId(clientId).addScope(Scope.POST_RESOURCES)
                .setCallback(new PenupClient.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                    }

                    @Override
                    public void onConnectionFailed(ResponseResult responseResult) {
                        results.add(responseResult);
                    }
                }).build();
    }

    /**
     * Waits until the latest dialog is a PostDialog and is actually showing.
     */
    static Dialog awaitPostDialog() throws Exception {
        await(() -> ShadowDialog.getLatestDialog() instanceof PostDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper, its clock going on (the dialogs post with delays), until done. */
    static void await(Callable<Boolean> done) throws Exception {
        // 400 rounds give about 4 s of real sleep and 20 s of looper time before "timed out".
        for (int i = 0; !done.call(); i++) {
            if (i == 400) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Returns the first button whose text matches exactly, and throws AssertionError when none
     * does.
     */
    static Button button(Dialog dialog, String text) {
        for (Button button : views(dialog.getWindow().getDecorView(), Button.class)) {
            if (button.getText().toString().equals(text)) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Walks depth-first with each parent before its children, so index 0 is the first match in
     * layout order, such as the title field before the description.
     */
    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
