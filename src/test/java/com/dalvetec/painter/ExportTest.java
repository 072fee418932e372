/*
 * Renders one picture in every export format, then checks that the files land in the export folder
 * and that the export screen lists them. The static app state the renderer reads (FileManager,
 * Strings, Main.res and Main.handler) is set up by hand on a plain activity before PainterLib is
 * initialised. Each format is requested by setting the renderer's static save fields and calling
 * renderSaveImage. Every file name the renderer reports through the handler is collected in order.
 */
package com.dalvetec.painter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.GridView;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.ProjectZip;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.activities.ActivityExport;
import com.dalvetec.painter.ui.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {

    @Test
    public void eachFormatIsWrittenToTheExportFolderAndListed() throws Exception {
        ShadowPainterLib.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FileManager.init(activity, "Painter");
        Strings.init(activity);
        Main.res = activity.getResources();
        final List<String> saved = new ArrayList<>();
        Main.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only messages with what 246 are kept, and their obj is taken as a file name.
                if (msg.what == 246) saved.add((String) msg.obj);
            }
        };
        PainterGraphicsRenderer renderer = new PainterGraphicsRenderer(new MainView(activity));
        // The exported images are later expected to be 60 x 40, matching the third and fourth
        // arguments here.
        PainterLib.init(320, 480, 60, 40, 1f);
        // A one-byte preview file holding 7 in the temp project lets the .pntr check below find it
        // inside the archive.
        Files.write(new File(FileManager.getTempProjectPath(), "preview").toPath(), new byte[]{7});

        int[] types = {PainterGraphicsRenderer.EXPORT_PNG, PainterGraphicsRenderer.EXPORT_JPEG, PainterGraphicsRenderer.EXPORT_WEBP,
                PainterGraphicsRenderer.EXPORT_PSD, PainterGraphicsRenderer.EXPORT_ZIP, PainterGraphicsRenderer.EXPORT_PNTR};
        for (int type : types) {
            // All three fields are set again before each call, so each renderSaveImage call
            // handles exactly one format.
            PainterGraphicsRenderer.saveImage = true;
            PainterGraphicsRenderer.saveType = type;
            PainterGraphicsRenderer.saveName = "Art";
            renderer.renderSaveImage();
        }
        // The name messages wait on the main looper and reach saved only after idling.
        shadowOf(Looper.getMainLooper()).idle();

        // The order follows the types array, and each format gets its own extension.
        assertEquals(List.of("Art.png", "Art.jpg", "Art.webp", "Art.psd", "Art.zip", "Art.pntr"), saved);
        for (String image : new String[]{"Art.png", "Art.jpg", "Art.webp"}) {
            Bitmap bitmap = BitmapFactory.decodeFile(FileManager.getFilePath(FileManager.getExportPath(), image));
            assertEquals(60, bitmap.getWidth());
            assertEquals(40, bitmap.getHeight());
        }
        // the PSD is written by the engine
        assertEquals(FileManager.getFilePath(FileManager.getExportPath(), "Art.psd"), ShadowPainterLib.savedPSDs.get(0));
        ZipFile zip = new ZipFile(FileManager.getFilePath(FileManager.getExportPath(), "Art.zip"));
        // The zip must hold the layer as Layer 1.png as well as the image under the export name.
        assertNotNull(zip.getEntry("Layer 1.png"));
        assertNotNull(zip.getEntry("Art.png"));
        zip.close();
        // The first byte of the archived preview must be the 7 written earlier.
        assertEquals(7, ProjectZip.searchZipForFile(FileManager.getFilePath(FileManager.getExportPath(), "Art.pntr"), "preview")[0]);

        ActivityExport exports = Robolectric.buildActivity(ActivityExport.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = exports.findViewById(R.id.grid);
        int listed = 0;
        // Only non-null adapter items are counted, so null entries in the grid do not add to
        // listed.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (grid.getAdapter().getItem(i) != null) listed++;
        // the five files written (the stand-in engine writes no PSD)
        assertEquals(5, listed);
    }
}
