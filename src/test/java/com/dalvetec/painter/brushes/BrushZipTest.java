/*
 * Round-trips a brush archive: it saves a properties JSON and a head image to a temporary path,
 * then reads each entry back by name.
 */
package com.dalvetec.painter.brushes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class BrushZipTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savedBrushReadsBack() throws Exception {
        File head = tmp.newFile("head.png");
        Files.write(head.toPath(), new byte[]{1, 2, 3, 4});
        String brush = new File(tmp.getRoot(), "brush" + BrushZip.SUFFIX).getPath();
        byte[] properties = "{\"size\":12}".getBytes("UTF-8");

        // The texture and the fourth argument are null, so the texture entry is left out and reads
        // back as null below.
        BrushZip.save(brush, properties, null, head, null);

        assertArrayEquals(properties, BrushZip.getFile(brush, BrushZip.PROPERTIES));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, BrushZip.getFile(brush, BrushZip.HEAD));
        assertNull(BrushZip.getFile(brush, BrushZip.TEXTURE));
    }
}
