/*
 * Feeds ColourLovers replies from local files: reply writes the text to a temp file and returns
 * its file URI, which the getters open like any URL. Results arrive through a callback that is run
 * by idling the main looper, so await sleeps and idles until the list it watches is no longer
 * empty. One test covers a palette list that stops parsing partway and a reply that isn't JSON at
 * all.
 */
package com.dalvetec.infinitestudio.color;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** ColourLovers' parsing of replies that break off: what was read before the fault is kept. */
@RunWith(RobolectricTestRunner.class)
public class ColourLoversReplyTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String reply(String json) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), json.getBytes());
        // A file URI string, so the parser can be given fixed text without a network.
        return file.toURI().toString();
    }

    private static void await(List<?> got) throws Exception {
        // At most 2000 rounds of 5 ms, about 10 seconds; each round idles the main looper so a
        // posted callback can run. On timeout it returns quietly and the later get(0) fails
        // instead.
        for (int i = 0; i < 2000 && got.isEmpty(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aPaletteWithoutWidthsEndsTheParseAndBadJsonGivesNone() throws Exception {
        List<List<ColourLovers.Palette>> got = new ArrayList<>();
        // Three palettes: Sea is complete, Sand has no colorWidths, Sky is complete again; only
        // Sea comes back, so parsing stops at Sand rather than skipping it.
        ColourLovers.getPalettes(reply("[{\"title\":\"Sea\",\"colors\":[\"00FF00\",\"0000FF\"],\"colorWidths\":[\"0.25\",\"0.75\"],\"imageUrl\":\"x\"},"
                + "{\"title\":\"Sand\",\"colors\":[\"FFEEAA\"],\"imageUrl\":\"y\"},"
                + "{\"title\":\"Sky\",\"colors\":[\"AACCFF\"],\"colorWidths\":[\"1\"],\"imageUrl\":\"z\"}]"), got::add);
        await(got);
        assertEquals(1, got.get(0).size());
        ColourLovers.Palette sea = got.get(0).get(0);
        // The hex string 0000FF becomes opaque 0xff0000ff: full alpha is added.
        assertEquals(0xff0000ff, sea.colors.get(1).color);
        assertEquals(0.75f, sea.widths.get(1), 0);
        // Pure green and pure blue both have lightness (1 + 0) / 2 = 0.5; the expected value is
        // written as the width-weighted sum 0.25 × 0.5 + 0.75 × 0.5 = 0.5.
        assertEquals(0.25f * 0.5f + 0.75f * 0.5f, sea.getAverageBrightness(), 0.001f);

        List<List<ColourLovers.Colour>> colours = new ArrayList<>();
        ColourLovers.getColors(reply("<html>busy</html>"), colours::add);
        await(colours);
        // A reply that isn't JSON still calls back, with an empty list; without that callback
        // await would time out.
        assertEquals(0, colours.get(0).size());
    }
}
