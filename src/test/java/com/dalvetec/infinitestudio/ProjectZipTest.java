/*
 * Round-trips a project folder through ProjectZip: files written into the temp project folder are
 * saved as a named archive under the projects path, then read entry by entry straight from the
 * archive, and finally unpacked over the same folder. setUp runs FileManager.init before each
 * test, ahead of every path lookup. The second half checks that loading replaces what the folder
 * held, so a stray file vanishes while an empty directory stored in the archive is recreated.
 */
package com.dalvetec.infinitestudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ProjectZipTest {

    @Before
    public void setUp() {
        FileManager.init(RuntimeEnvironment.getApplication(), "Painter");
    }

    @Test
    public void savedProjectFolderReadsBackAndUnzipsWhole() throws Exception {
        File temp = new File(FileManager.getTempProjectPath());
        Files.write(new File(temp, "preview").toPath(), new byte[]{1, 2, 3});
        new File(temp, "layers").mkdirs();
        Files.write(new File(temp, "layers/1_2").toPath(), new byte[]{4, 5});
        // An empty folder, kept so the load below can show that empty directories survive the
        // round trip.
        new File(temp, "tiles").mkdirs();

        // Saves the folder named temp as the project Sketch; the archive is Sketch plus
        // ProjectZip.suffix in the projects path, as the next assertion checks.
        ProjectZip.save("temp", "Sketch");

        assertTrue(new File(FileManager.getProjectsPath(), "Sketch" + ProjectZip.suffix).isFile());
        assertArrayEquals(new byte[]{1, 2, 3}, ProjectZip.getFile("Sketch", "preview"));
        // searchZipForFile takes the full archive path from getPath instead of a project name, and
        // finds nested entries by their slash-separated name.
        assertArrayEquals(new byte[]{4, 5}, ProjectZip.searchZipForFile(ProjectZip.getPath("Sketch"), "layers/1_2"));
        assertTrue(ProjectZip.hasFile("Sketch", "layers/1_2"));
        assertFalse(ProjectZip.hasFile("Sketch", "pattern.json"));
        // A project with no archive yields null rather than throwing.
        assertNull(ProjectZip.getFile("Missing", "preview"));

        // opening it again replaces what the folder held, empty folders included
        Files.write(new File(temp, "stale").toPath(), new byte[]{9});
        // The argument order is the reverse of save: project name first, target folder second.
        assertTrue(ProjectZip.load("Sketch", "temp"));
        assertFalse(new File(temp, "stale").exists());
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(temp, "layers/1_2").toPath()));
        assertTrue(new File(temp, "tiles").isDirectory());
    }
}
