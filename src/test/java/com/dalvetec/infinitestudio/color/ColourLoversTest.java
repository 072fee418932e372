/*
 * Sends nine ColourLovers requests at once, for colours, palettes and patterns in their top, new
 * and random orders. Each callback stores its list under its own key in got, and the test waits
 * until all nine keys exist, so the order replies arrive in doesn't matter. The URL builders take
 * an order constant and a count, palettes and patterns also an offset, and the colour search form
 * a keyword. The second test checks that populatePopularPalettes calls back once per page and
 * collects every palette into the static popularPalettes list.
 */
package com.dalvetec.infinitestudio.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInRule;

/** ColourLovers against the stand-in API (stubs/standin/ColourLoversApi). */
@RunWith(RobolectricTestRunner.class)
public class ColourLoversTest {

    @Rule
    public StandInRule server = new StandInRule();

    /**
     * One key per request keeps callbacks that land in any order apart.
     */
    private final Map<String, List<?>> got = new HashMap<>();

    @Test
    public void topNewAndRandomColoursPalettesAndPatterns() throws Exception {
        // getColorsUrl takes an order and a count; 5 asks for five colours.
        ColourLovers.getColors(ColourLovers.getColorsUrl(ColourLovers.COLORS_TOP, 5), c -> got.put("colors top", c));
        // The search form adds a keyword; the first hit for cocoa is checked below.
        ColourLovers.getColors(ColourLovers.getColorsSearchUrl(ColourLovers.COLORS_NEW, "cocoa", 5), c -> got.put("colors new", c));
        ColourLovers.getColors(ColourLovers.getColorsUrl(ColourLovers.COLORS_RANDOM, 1), c -> got.put("colors random", c));
        ColourLovers.getPalettes(ColourLovers.getPalettesUrl(ColourLovers.PALETTES_TOP, 20, 0), p -> got.put("palettes top", p));
        ColourLovers.getPalettes(ColourLovers.getPalettesUrl(ColourLovers.PALETTES_NEW, 20, 50), p -> got.put("palettes new", p));
        ColourLovers.getPalettes(ColourLovers.getPalettesUrl(ColourLovers.PALETTES_RANDOM, 1, 0), p -> got.put("palettes random", p));
        ColourLovers.getPatterns(ColourLovers.getPatternsUrl(ColourLovers.PATTERNS_TOP, 20, 0), p -> got.put("patterns top", p));
        ColourLovers.getPatterns(ColourLovers.getPatternsUrl(ColourLovers.PATTERNS_NEW, 20, 0), p -> got.put("patterns new", p));
        ColourLovers.getPatterns(ColourLovers.getPatternsUrl(ColourLovers.PATTERNS_RANDOM, 1, 0), p -> got.put("patterns random", p));
        // Every callback must fire; a request that never calls back stalls this wait until it
        // gives up.
        StandInRule.await(() -> got.size() == 9);

        assertEquals(5, got.get("colors top").size());
        ColourLovers.Colour cocoa = (ColourLovers.Colour) got.get("colors new").get(0);
        assertEquals("Cocoa", cocoa.title);
        // The colour comes back as an opaque ARGB int.
        assertEquals(0xff6b4106, cocoa.color);
        assertEquals(1, got.get("colors random").size());

        assertEquals(20, got.get("palettes top").size());
        assertEquals(10, got.get("palettes new").size()); // offset 50 of the 60 it holds
        ColourLovers.Palette palette = (ColourLovers.Palette) got.get("palettes random").get(0);
        // Every palette colour has a matching width.
        assertEquals(palette.colors.size(), palette.widths.size());
        float brightness = palette.getAverageBrightness();
        // Strictly between 0 and 1, so the palette is neither all black nor all white.
        assertTrue(brightness > 0 && brightness < 1);

        assertEquals(20, got.get("patterns top").size());
        assertEquals(20, got.get("patterns new").size());
        ColourLovers.Pattern pattern = (ColourLovers.Pattern) got.get("patterns random").get(0);
        // The message argument prints the URL when the prefix doesn't match.
        assertTrue(pattern.imageUrl, pattern.imageUrl.startsWith("https://static.colourlovers.com/images/patterns/"));
        // Fetches the pattern image itself; its top-left pixel must equal the pattern's first
        // colour.
        Bitmap image = BitmapFactory.decodeStream(new URL(pattern.imageUrl).openStream());
        assertEquals(pattern.colors.get(0).color, image.getPixel(0, 0));
    }

    @Test
    public void populateAppendsEachPage() throws Exception {
        // An array so the lambda can count; each page's callback adds one.
        int[] calls = {0};
        ColourLovers.populatePopularPalettes(v -> calls[0]++);
        // Five calls against 60 palettes with pages of 20 means the last two pages come back empty
        // and still call back.
        StandInRule.await(() -> calls[0] == 5);
        // five pages of 20 asked for; the stand-in holds 60
        assertEquals(60, ColourLovers.popularPalettes.size());
    }
}
