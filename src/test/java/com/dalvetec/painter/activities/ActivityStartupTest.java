/*
 * Tests the start activity. With storage granted it hands over to ActivityMain, which comes up
 * with its canvas, a single layer and its bars. With storage refused it shows a dialog offering
 * the app's system settings or quitting. Images shared to the app or opened with it end in an
 * import as a layer. follow builds ActivityStartup from an intent, checks that it started
 * ActivityMain and finished, then builds ActivityMain from that same intent, so whatever the
 * intent carries reaches the main screen.
 */
package com.dalvetec.painter.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetec.painter.R;
import com.dalvetec.painter.ShadowPainterLib;
import com.dalvetec.painter.ui.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ActivityStartupTest {

    @Test
    public void withStorageTheStartOpensThePaintingScreen() {
        // Granted before the activity starts, so the start does not stop at a permission request.
        grantStorage();
        ActivityMain main = follow(new Intent(RuntimeEnvironment.getApplication(), ActivityStartup.class));

        // The canvas view is the first child of inking_container.
        assertTrue(((ViewGroup) main.findViewById(R.id.inking_container)).getChildAt(0) instanceof MainView);
        // the splash goes once the canvas has its surface
        assertNull(main.findViewById(R.id.splash_screen));
        ListView layers = main.findViewById(R.id.layers_container).findViewById(R.id.container);
        // A fresh start has exactly one layer, named "Layer 1".
        assertEquals(1, layers.getCount());
        TextView name = layers.getChildAt(0).findViewById(R.id.layer_name);
        assertEquals("Layer 1", name.getText().toString());
        assertTrue(main.findViewById(R.id.swatch_bar).isShown());
        assertTrue(main.findViewById(R.id.toolbar).isShown());
    }

    @Test
    public void refusedStorageOffersTheSettingsOrQuitting() {
        ActivityStartup startup = Robolectric.buildActivity(ActivityStartup.class).setup().get();
        // The request the start made is answered by hand with one DENIED entry per permission, two
        // here, which drives the refused path.
        ShadowActivity.PermissionsRequest request = shadowOf(startup).getLastRequestedPermission();
        startup.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(startup.getString(R.string.prompt_file_storage_permission),
                ((TextView) dialog.findViewById(R.id.message_text)).getText().toString());
        // Settings opens the system page for the app's details and is started for a result, so the
        // return comes back through onActivityResult.
        MainScreen.tap(MainScreen.find(dialog.getWindow().getDecorView(), "Settings"));
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(startup).getNextStartedActivityForResult().intent.getAction());
        // back from the settings still refused: asked again, and quitting closes the app
        startup.onActivityResult(ActivityStartup.REQUEST_SETTINGS, 0, null);
        MainScreen.tap(MainScreen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Quit"));
        assertTrue(startup.isFinishing());
        // Every remaining started intent is implicit, with no component, so quitting never reached
        // ActivityMain.
        for (Intent started; (started = shadowOf(startup).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
    }

    /** An image shared to the app (SEND) and a file opened with it (VIEW) go to the import. */
    @Test
    public void sharedAndOpenedImagesReachTheImport() throws Exception {
        grantStorage();
        // A 30 by 20 PNG in the cache directory gives a file whose size the engine's record can be
        // checked against.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // SEND carries the image as EXTRA_STREAM, while VIEW carries it as the intent's data, so
        // both ways of handing a file to the app are covered.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(image), "image/png");
        for (Intent intent : new Intent[]{send, view}) {
            // Cleared on each pass, so the size check counts only this intent's import.
            ShadowPainterLib.importedImages.clear();
            follow(intent.setClass(RuntimeEnvironment.getApplication(), ActivityStartup.class));

            Dialog importAs = ShadowDialog.getLatestDialog();
            assertEquals("Import as", ((TextView) importAs.findViewById(R.id.message_text)).getText().toString());
            MainScreen.tap(MainScreen.find(importAs.getWindow().getDecorView(), "Layer"));
            // the renderer hands the image to the engine as a layer (import type 1)
            assertEquals(1, ShadowPainterLib.importedImages.size());
            // Elements 1 to 3 of the recorded entry are width 30, height 20 and import type 1.
            // Element 0 is not checked.
            assertArrayEquals(new int[]{30, 20, 1}, java.util.Arrays.copyOfRange(ShadowPainterLib.importedImages.get(0), 1, 4));
        }
    }

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts ActivityStartup with the intent and follows it to ActivityMain, ready. */
    private static ActivityMain follow(Intent intent) {
        // Reset before each start, so layers and imports from an earlier test or pass do not carry
        // over.
        ShadowPainterLib.reset();
        ActivityStartup startup = Robolectric.buildActivity(ActivityStartup.class, intent).setup().get();
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        // The start screen closes itself once it has handed over to the main screen.
        assertTrue(startup.isFinishing());
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        // The toolbar appears after setup returns, so this waits until it exists.
        MainScreen.waitFor(main, R.id.toolbar);
        return main;
    }
}
