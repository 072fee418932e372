/*
 * Exercises ShareManager's routes for sharing. Finished files go straight to the system chooser as
 * content URIs. Image files and projects open a share menu dialog. An Instagram share still opens
 * the app when MediaStore keeps no copy. chosen pops the next started activity, checks that it is
 * a chooser carrying the expected MIME type, and reads the shared bytes back through the
 * ContentResolver, so each launch needs exactly one matching chosen call, in order. PrintRecorder
 * and MediaStoreFull replace PrintManager.print and MediaStore.Images.Media.insertImage only in
 * the tests that name them in @Config.
 */
package com.dalvetec.painter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.ProjectZip;
import com.dalvetec.infinitestudio.Strings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareManagerTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        ImportTest.forgetFileProviderRoots();
        // This runs after the FileProvider roots are forgotten, so the folders set up below are
        // the ones the content URIs use.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FileManager.init(activity, "Painter");
        Strings.init(activity);
        Main.res = activity.getResources();
    }

    private File export(String name) throws Exception {
        File file = new File(FileManager.getExportPath(), name);
        FileOutputStream out = new FileOutputStream(file);
        // A real 4×4 PNG gives every exported file genuine image bytes that can be compared after
        // the round trip.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** The file the chooser was given, read back through the content URI. */
    private byte[] chosen(String type) throws Exception {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, send.getType());
        // The shared file is read back through its content URI instead of the file path, which
        // proves the URI resolves to that file.
        InputStream in = activity.getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
        byte[] data = new byte[in.available()];
        in.read(data);
        in.close();
        return data;
    }

    @Test
    public void projectsArchivesAndVideosGoStraightToTheChooser() throws Exception {
        File pntr = export("Sketch.pntr");
        ShareManager.launchShareOptions(activity, pntr, "Sketch", false);
        assertArrayEquals(Files.readAllBytes(pntr.toPath()), chosen("image/*"));
        assertNull(ShadowDialog.getLatestDialog());

        ShareManager.launchShareOptions(activity, export("Playback.mp4"), null, false);
        chosen("video/*");

        // a layers ZIP is an archive, not an image for the share menu
        File zip = export("Layers.zip");
        ShareManager.launchShareOptions(activity, zip, null, false);
        assertArrayEquals(Files.readAllBytes(zip.toPath()), chosen("image/*"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(shadows = PrintRecorder.class)
    public void imagesOfferTheShareMenuAndAProjectSharesItsFullPreview() throws Exception {
        // A project folder holding only preview_full is saved into a project zip and then deleted,
        // so the preview can only come from the zip.
        File folder = new File(FileManager.getProjectsPath(), "Shared");
        folder.mkdirs();
        Files.copy(export("full.png").toPath(), new File(folder, "preview_full").toPath());
        ProjectZip.save("Shared", "Shared");
        FileManager.delete(FileManager.getProjectsPath(), "Shared");

        // Sharing by project name opens the share menu dialog instead of the chooser.
        ShareManager.launchShareOptions(activity, "Shared", false);

        ViewGroup options = ShadowDialog.getLatestDialog().findViewById(com.dalvetec.infinitestudio.R.id.container);
        // The share menu nests its rows inside the first child's own container.
        ViewGroup list = options.getChildAt(0).findViewById(com.dalvetec.infinitestudio.R.id.container);
        // The fifth row shares the project's full preview.
        list.getChildAt(4).performClick();
        assertArrayEquals(ProjectZip.getFile("Shared", "preview_full"), chosen("image/*"));
        // The preview is copied into the cache as preview_full.jpg before being shared.
        assertTrue(new File(FileManager.getCachePath(), "preview_full.jpg").isFile());

        // print hands the image to the system's print service
        ShareManager.launchShareOptions(activity, export("Print.png"), null, false);
        options = ShadowDialog.getLatestDialog().findViewById(com.dalvetec.infinitestudio.R.id.container);
        ((ViewGroup) options.getChildAt(0).findViewById(com.dalvetec.infinitestudio.R.id.container)).getChildAt(3).performClick();
        // The print job is named after the app.
        assertEquals(Strings.get(R.string.app_name), PrintRecorder.job);
    }

    @Test
    @Config(shadows = MediaStoreFull.class)
    public void instagramOpensWithoutTheImageWhenTheMediaStoreRefusesIt() throws Exception {
        ComponentName instagram = new ComponentName("com.instagram.android", "com.instagram.android.Main");
        // An activity with a launcher filter is registered so that the Instagram package counts as
        // installed.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(instagram);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(instagram, launcher);

        ShareManager.sendToInstagram(activity, export("Art.png"));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.instagram.android", send.getPackage());
        // insertImage returned null here, so the send intent carries no stream.
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Records what is sent to the system print service. */
    @Implements(PrintManager.class)
    public static class PrintRecorder {
        /**
         * The field is static so that a test can read it after the call. It is never reset between
         * tests.
         */
        static String job;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            // Only the job name is recorded. Nothing is printed and no job object is returned.
            job = name;
            return null;
        }
    }

    /** A media store that keeps no copy, as when the device's storage is full. */
    @Implements(MediaStore.Images.Media.class)
    public static class MediaStoreFull {
        @Implementation
        protected static String insertImage(ContentResolver resolver, String path, String name, String description) {
            // Returning null makes every insert look refused, so no content URI is produced for
            // the image.
            return null;
        }
    }
}
