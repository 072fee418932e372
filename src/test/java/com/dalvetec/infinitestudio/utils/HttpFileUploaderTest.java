package com.dalvetec.infinitestudio.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.Community;
import standin.StandInRule;

/** A brush upload as ShareManager.UploadBrushTask makes it, against the stand-in community server. */
@RunWith(RobolectricTestRunner.class)
public class HttpFileUploaderTest {

    @Rule
    public StandInRule server = new StandInRule();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void brushUploadLandsWithItsFileAndFields() throws Exception {
        File brush = tmp.newFile("Soft.prbr");
        byte[] data = new byte[40000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        Files.write(brush.toPath(), data);

        HttpFileUploader httpUploader = new HttpFileUploader("https://www.artshare.example/users/upload_brush.php", "");
        String reply = httpUploader.oStart(brush, "brush", new String[]{"password", "email", "name"},
                new String[]{"paintings1", "ann@example.org", "Soft & round"});

        assertEquals("1", reply);
        Community.Upload upload = server.get(Community.class).uploads.get(0);
        assertEquals("upload_brush.php", upload.script);
        assertEquals("{password=paintings1, email=ann@example.org, name=Soft & round}", upload.fields.toString());
        assertEquals("brush", upload.fileName);
        assertArrayEquals(data, upload.data);
    }
}
