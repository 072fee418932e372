/*
 * Covers every route an image or project takes into the painter: the source pickers, gallery,
 * camera and clipboard imports, an undecodable file, and .pntr and .psd files. setUp clears
 * FileProvider's root cache and the recorded engine calls, sets the static app globals, and resets
 * the renderer's createProject, importImage and newProjectListener. A typical test calls
 * ImportManager.handleImport or ImageRetriever.handleReturn as the activity would on a picker
 * result. It then chooses a use for the image in the dialog that opens, calls the matching render
 * method, and checks what PainterLib was asked to do. done counts completions, and the handler
 * records the what code of every message.
 */
package com.dalvetec.painter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.ProjectZip;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.activities.ActivityClipboard;
import com.dalvetec.infinitestudio.image.ImageManager;
import com.dalvetec.painter.ui.MainView;
import com.dalvetec.painter.ui.SimpleUI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportTest {

    private Activity activity;
    private PainterGraphicsRenderer renderer;
    /**
     * The what code of every message handled on the main looper, in order.
     */
    private final List<Integer> messages = new ArrayList<>();
    /**
     * How many times the done listener ran.
     */
    private int imported;

    private final View.OnClickListener done = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            imported++;
        }
    };

    @Before
    public void setUp() throws Exception {
        forgetFileProviderRoots();
        ShadowPainterLib.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FileManager.init(activity, "Painter");
        Strings.init(activity);
        Main.res = activity.getResources();
        Main.prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
        Main.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
        ImageRetriever.init(Main.prefs);
        renderer = new PainterGraphicsRenderer(new MainView(activity));
        // These renderer flags are static and outlive a test, so each one is reset here.
        PainterGraphicsRenderer.createProject = false;
        PainterGraphicsRenderer.importImage = false;
        PainterGraphicsRenderer.newProjectListener = null;
    }

    /** FileProvider keeps the folders of its first use; each test has new ones. */
    static void forgetFileProviderRoots() throws Exception {
        // Reflection reaches FileProvider's private static sCache map; clearing it makes the next
        // getUriForFile read the provider paths again for this test's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private File image(File file, int w, int h) throws Exception {
        // Creates any missing parent folders, then writes a blank w x h PNG and returns the same
        // file.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** Picks the entry with that text in the last dialog's menu. */
    private void choose(int text) {
        // Same nesting as the gallery's menu: the entries are in the container of the body's first
        // child.
        ViewGroup body = ShadowDialog.getLatestDialog().findViewById(R.id.container);
        ViewGroup items = body.getChildAt(0).findViewById(R.id.container);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(Strings.get(text))) {
                items.getChildAt(i).performClick();
                return;
            }
        }
        // No entry matched, so this fails with the missing label rather than clicking nothing.
        throw new AssertionError(Strings.get(text));
    }

    @Test
    public void sourcesStartTheirPickers() {
        // The clipboard holds one 2 x 2 bitmap before the sources are tried.
        ActivityClipboard.save(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        int[] options = {R.string.gallery, R.string.camera, R.string.files, R.string.clipboard};
        // Expected action for each option at the same index: gallery opens a document, camera
        // captures, files goes through a chooser, and clipboard starts an intent with no action.
        String[] actions = {Intent.ACTION_OPEN_DOCUMENT, MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_CHOOSER, null};
        for (int i = 0; i < options.length; i++) {
            // The options dialog is opened again each round, and choose always reads the latest
            // dialog.
            ImageRetriever.showOptions(activity, null);
            choose(options[i]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(actions[i], started.getAction());
        }
        // the camera writes where the stored path says
        assertTrue(Main.prefs.getString("FILE_PATH", "").startsWith(FileManager.getExtraPath()));
    }

    @Test
    public void galleryImageIsKeptWithTheProjectAndLoadedAsAReference() throws Exception {
        File picked = image(new File(FileManager.getCachePath(), "photo.png"), 40, 30);
        // The photo is handed over as a content URI, the form a picker result takes.
        Uri content = FileProvider.getUriForFile(activity, "painter.funny.canvas.pigment.provider", picked);

        ImportManager.handleImport(activity, new SimpleUI(), new Intent().setData(content), ImageRetriever.RETURNING_IMAGE_FROM_GALLERY, false, done);
        // The import first copies the image into the temp project's Resources folder and points
        // ImageManager.imageUri at that copy.
        assertTrue(ImageManager.imageUri.getPath().startsWith(FileManager.getTempProjectPath() + "/Resources/"));
        choose(R.string.reference);
        renderer.renderImportImage();

        assertEquals(1, imported);
        // As a reference, the engine must receive the copy's URI and the 40 x 30 size.
        assertEquals(ImageManager.imageUri.toString(), ShadowPainterLib.referenceImages.get(0));
        assertArrayEquals(new int[]{40, 30}, ShadowPainterLib.referenceSizes.get(0));
    }

    @Test
    public void cameraPhotoStartsANewProjectToTraceOrClone() throws Exception {
        int[] choices = {R.string.image, R.string.trace, R.string.clone};
        // type is also the index of this round's recorded import call, since each round adds
        // exactly one.
        for (int type = 0; type < choices.length; type++) {
            String path = FileManager.getNewExtraPath(null);
            // The camera result carries no data and the photo is found through the FILE_PATH
            // preference, so the path is stored before handleImport.
            Main.prefs.edit().putString("FILE_PATH", path).commit();
            image(new File(path), 50, 20);

            ImportManager.handleImport(activity, new SimpleUI(), new Intent(), ImageRetriever.RETURNING_IMAGE_FROM_CAMERA, true, done);
            choose(choices[type]);
            // the gallery's listener starts the project for "image"; trace and clone start it themselves
            PainterGraphicsRenderer.createProject = true;
            // A new 50 x 20 canvas is made from the photo, and then the photo is imported into it.
            renderer.renderCreateProject();
            renderer.renderImportImage();

            assertEquals(50, PainterLib.getCanvasWidth());
            assertEquals(20, PainterLib.getCanvasHeight());
            int[] call = ShadowPainterLib.importedImages.get(type);
            // Indices 1 to 3 are width, height and a third value that is 0 for image and type + 1
            // otherwise: 2 for trace, 3 for clone.
            assertArrayEquals(new int[]{50, 20, type == 0 ? 0 : type + 1}, java.util.Arrays.copyOfRange(call, 1, 4));
        }
    }

    @Test
    public void selectionClippingIsPastedBackAsALayer() throws Exception {
        // A 64 x 48 canvas with everything selected; clipping the selection must store exactly one
        // clipping.
        PainterLib.init(320, 480, 64, 48, 1f);
        PainterLib.maskingSelectAll();
        PainterGraphicsRenderer.selectionClip = true;
        renderer.renderHandleSelectionActions();
        assertEquals(1, ActivityClipboard.getClippings().size());

        ImageRetriever.showOptions(activity, null);
        choose(R.string.clipboard);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // The clipboard screen is built from the very intent that was started, its first item is
        // picked, and its result is returned to the caller.
        ActivityClipboard clipboard = Robolectric.buildActivity(ActivityClipboard.class, pick).setup().get();
        ((GridView) clipboard.findViewById(R.id.grid)).performItemClick(null, 0, 0);
        shadowOf(activity).receiveResult(pick, shadowOf(clipboard).getResultCode(), shadowOf(clipboard).getResultIntent());

        ImportManager.handleImport(activity, new SimpleUI(), shadowOf(clipboard).getResultIntent(), ImageRetriever.RETURNING_IMAGE_FROM_CLIPBOARD, false, done);
        choose(R.string.layer);
        renderer.renderImportImage();
        // The pasted layer must keep the canvas size, 64 x 48, with 1 as the third value.
        assertArrayEquals(new int[]{64, 48, 1}, java.util.Arrays.copyOfRange(ShadowPainterLib.importedImages.get(0), 1, 4));
    }

    @Test
    public void undecodableFileOffersNoImport() throws Exception {
        File text = new File(FileManager.getCachePath(), "notes.txt");
        text.getParentFile().mkdirs();
        java.nio.file.Files.write(text.toPath(), "not an image".getBytes());
        // The text cannot be decoded as an image, so no dialog may open and no new project size
        // may be set.
        ImportManager.handleImport(activity, new SimpleUI(), new Intent().setData(Uri.fromFile(text)), ImageRetriever.RETURNING_IMAGE_FROM_GALLERY, true, done);
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(0, ShadowPainterLib.newProjectWidth);
    }

    @Test
    public void pntrProjectAndPsdOpenFromFiles() throws Exception {
        File temp = new File(FileManager.getTempProjectPath());
        // A preview file in the temp project, zipped as Shared.pntr, makes a minimal project
        // archive.
        image(new File(temp, "preview"), 8, 8);
        File pntr = new File(FileManager.getCachePath(), "Shared.pntr");
        ProjectZip.zipFileAtPath(temp.getPath(), pntr.getPath());

        // Returning a .pntr must save it as project Untitled and post message 256.
        ImageRetriever.handleReturn(activity, new Intent().setData(Uri.fromFile(pntr)), ImageRetriever.RETURNING_IMAGE_FROM_GALLERY, done, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ProjectZip.hasFile("Untitled", "preview"));
        assertTrue(messages.contains(256));

        File psd = new File(FileManager.getCachePath(), "art.psd");
        psd.createNewFile();
        ImageRetriever.handleReturn(activity, new Intent().setData(Uri.fromFile(psd)), ImageRetriever.RETURNING_IMAGE_FROM_GALLERY, done, true);
        renderer.renderLoadPSD();
        // The archive appears only after later work, so this polls up to 200 times at 10 ms, about
        // two seconds.
        for (int i = 0; i < 200 && !new File(ProjectZip.getPath("art")).exists(); i++) Thread.sleep(10);
        assertEquals(psd.getPath(), ShadowPainterLib.loadedPSDs.get(0)[0]);
        // The engine must be asked to load the PSD into a projects folder named after the file,
        // art.
        assertEquals(new File(FileManager.getProjectsPath(), "art").getPath(), ShadowPainterLib.loadedPSDs.get(0)[1]);
        assertTrue(ProjectZip.getPath("art"), new File(ProjectZip.getPath("art")).isFile());
        // Neither file route calls done.
        assertEquals(0, imported);
    }
}
