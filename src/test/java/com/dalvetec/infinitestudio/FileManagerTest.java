/*
 * Tests FileManager's static helpers after init with the app folder name Painter under external
 * storage. The tests cover the path getters, writing, copying, renaming, reading and deleting
 * files, choosing names that don't clash, spotting forbidden characters, and emptying the cache.
 * setUp calls init before every test so each test starts from the same root.
 */
package com.dalvetec.infinitestudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        FileManager.init(app, "Painter");
    }

    @Test
    public void foldersLiveInTheAppFolderOnExternalStorage() {
        File root = new File(Environment.getExternalStorageDirectory(), "Painter");
        assertEquals(root.getPath(), FileManager.getExportPath());
        assertEquals(new File(root, "Projects/temp").getPath(), FileManager.getTempProjectPath());
        // The temp project folder is already a directory here, although the test never made it.
        assertTrue(new File(FileManager.getTempProjectPath()).isDirectory());
    }

    @Test
    public void writesCopiesRenamesAndDeletesFiles() throws Exception {
        String dir = FileManager.getTempProjectPath() + File.separator + "layers";
        // A folder that does not exist yet gives null, not an empty array.
        assertNull(FileManager.getFiles(dir, false));

        // Writing into the missing layers folder still works, because the later checks find the
        // file there.
        try (FileOutputStream out = FileManager.getFileOutputStream(dir, "layer_1")) {
            out.write(new byte[]{1, 2, 3});
        }
        FileManager.copy(dir, "layer_1", "layer_2");
        FileManager.rename(dir, "layer_2", "layer_3");

        assertArrayEquals(new byte[]{1, 2, 3}, FileManager.read(new File(FileManager.getFilePath(dir, "layer_3"))));
        assertFalse(FileManager.fileExists(dir, "layer_2"));
        // Two files remain: layer_1 from the write and layer_3, the renamed copy; layer_2 is gone.
        assertEquals(2, FileManager.getFiles(dir, false).length);

        // Deleting temp removes the folder along with its contents, the layers folder included.
        FileManager.delete(FileManager.getProjectsPath(), "temp");
        assertFalse(FileManager.directoryExists(FileManager.getProjectsPath(), "temp"));
    }

    @Test
    public void newNamesDoNotOverwriteAndBadNamesAreSeen() throws Exception {
        String dir = FileManager.getExportPath();
        FileManager.getFileOutputStream(dir, "image.png").close();
        FileManager.getFileOutputStream(dir, "image_1.png").close();

        // image.png and image_1.png are taken, so the counter moves on to 2. An unused base name
        // such as other comes back with no number.
        assertEquals("image_2.png", FileManager.getNewFileName(dir, "image", ".png"));
        assertEquals("other.png", FileManager.getNewFileName(dir, "other", ".png"));
        assertTrue(FileManager.containsInvalidPathCharacter("a/b"));
        assertTrue(FileManager.containsInvalidPathCharacter("what?"));
        assertFalse(FileManager.containsInvalidPathCharacter("My painting 2"));
    }

    @Test
    public void clearCacheEmptiesTheCacheButKeepsIt() throws Exception {
        FileManager.createDirectory(FileManager.getCachePath(), "unzip");
        FileManager.getFileOutputStream(FileManager.getCachePath() + File.separator + "unzip", "a").close();

        FileManager.clearCache();

        assertTrue(FileManager.directoryExists(FileManager.getCachePath()));
        // The cache folder itself stays, but its unzip subfolder and the file inside are gone,
        // leaving zero entries.
        assertEquals(0, FileManager.getFiles(FileManager.getCachePath(), false).length);
    }
}
