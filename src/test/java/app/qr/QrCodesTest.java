/*
 * Tests QrCodes through the shared static Settings.path. generateQr encodes the path string itself
 * into a bitmap 500 pixels wide. decodeQr reads the image file at that path and returns the text
 * it holds, or null if it cannot.
 */
package app.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import app.config.Settings;

/**
 * Native graphics mode makes Robolectric draw and compress real bitmap pixels, which the round
 * trip through a PNG file needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clear() {
        // Settings.path is static, so it is reset after each test to stop one test's path from
        // leaking into the next.
        Settings.path = null;
    }

    @Test
    public void encodedPathDecodesFromTheImageFile() throws Exception {
        Settings.path = "/sdcard/Painter/shapes/star.path";
        Bitmap qr = new QrCodes().generateQr();
        assertEquals(500, qr.getWidth());

        File image = tmp.newFile("qr.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            qr.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The path now points at the saved PNG, so decodeQr should read back the string that was
        // encoded.
        Settings.path = image.getPath();
        assertEquals("/sdcard/Painter/shapes/star.path", new QrCodes().decodeQr());
    }

    @Test
    public void emptyPathOrUnreadableFileGivesNull() throws Exception {
        Settings.path = "";
        assertNull(new QrCodes().generateQr());
        assertNull(new QrCodes().decodeQr());
        File text = tmp.newFile("note.txt");
        Files.write(text.toPath(), "no image".getBytes("UTF-8"));
        Settings.path = text.getPath();
        assertNull(new QrCodes().decodeQr());
    }
}
