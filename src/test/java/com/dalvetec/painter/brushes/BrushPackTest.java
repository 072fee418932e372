/*
 * Checks that a custom brush folder exported as a pack and then imported twice gives two new
 * folders, with brush names prefixed by the folder title, clashes numbered, and preview files
 * copied. setUp must set the shared statics (resources, strings, theme, file paths) before
 * BrushPackManager.init builds its folder list. The test fills a folder with brushes and previews,
 * saves the pack to the export path, and imports it twice through ImageRetriever. It then reloads
 * the manager to see which folders were kept on disk.
 */
package com.dalvetec.painter.brushes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.painter.ImageRetriever;
import com.dalvetec.painter.PainterZip;
import com.dalvetec.painter.brushes.brushfolders.Brush;
import com.dalvetec.painter.brushes.brushfolders.BrushFolder;
import com.dalvetec.painter.brushes.brushfolders.CustomBrushFolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrushPackTest {

    private Activity activity;
    private String custom;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Main.res = activity.getResources();
        Strings.init(activity);
        ThemeManager.init(activity);
        // The brushes path is read only after FileManager.init has set the root folder name, and
        // BrushPackManager.init runs last, once the paths exist.
        FileManager.init(activity, "Painter");
        custom = FileManager.getCustomBrushesPath();
        BrushPackManager.init(activity);
    }

    /**
     * Keeps the folder's own order, so the assertions compare ordered lists.
     */
    private static List<String> names(BrushFolder folder) {
        List<String> names = new ArrayList<>();
        for (Brush brush : folder.brushes) names.add(brush.getName());
        return names;
    }

    /**
     * The stream is closed right after the write, so the bytes are on disk before the import reads
     * them.
     */
    private static void write(String directory, String name, byte[] data) throws Exception {
        FileOutputStream out = FileManager.getFileOutputStream(directory, name);
        out.write(data);
        out.close();
    }

    @Test
    public void brushPackExportsAndImportsBackAsANewFolderEachTime() throws Exception {
        // The name is set before init, and the folder is renamed only after its brushes are added,
        // so the pack carries the renamed title.
        CustomBrushFolder inks = new CustomBrushFolder(activity);
        inks.name = "inks";
        inks.init();
        for (String name : new String[]{"Pen", "Quill"}) {
            inks.add(new Brush(inks, 0, name));
            // Each brush gets a one-byte preview named "preview_" plus its name; the import must
            // copy it under the new brush name.
            write(custom, "preview_" + name, new byte[]{7});
        }
        inks.rename("Inks");

        PainterZip pack = new PainterZip();
        pack.create("Inks");
        pack.addBrushFolder(inks);
        // save returns the path it wrote, which must be the export path plus "Inks" and
        // PainterZip.SUFFIX.
        String path = pack.save(FileManager.getExportPath());
        assertEquals(FileManager.getFilePath(FileManager.getExportPath(), "Inks" + PainterZip.SUFFIX), path);

        // The same file is imported twice, so the second import's names clash with the first's.
        ImageRetriever.importZip(activity, path);
        ImageRetriever.importZip(activity, path);

        List<BrushFolder> folders = BrushPackManager.getFolders();
        // The list was built before inks existed, so it holds the folder already at index 0 plus
        // the two imports; inks appears only after the reload below.
        assertEquals(3, folders.size());
        assertEquals("Inks", folders.get(1).getTitle());
        // Each imported brush takes the folder title and an underscore as a prefix: "Pen" becomes
        // "Inks_Pen".
        assertEquals(Arrays.asList("Inks_Pen", "Inks_Quill"), names(folders.get(1)));
        // On the second import the prefixed names are already taken, so each gains "-1":
        // "Inks_Pen" becomes "Inks_Pen-1".
        assertEquals(Arrays.asList("Inks_Pen-1", "Inks_Quill-1"), names(folders.get(2)));
        assertTrue(folders.get(1).brushes.get(0).isCustom());
        assertArrayEquals(new byte[]{7}, FileManager.read(new File(custom, "preview_Inks_Quill-1")));
        // Both imported folders keep their own JSON, beside the one exported.
        BrushPackManager.init(activity);
        // Four folders: the one at index 0, the exported inks, and the two imports.
        assertEquals(4, BrushPackManager.getFolders().size());
    }
}
