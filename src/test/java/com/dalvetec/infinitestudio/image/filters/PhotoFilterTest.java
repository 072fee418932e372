/*
 * Runs each photo filter on a small ARGB bitmap and reads pixels back from that same bitmap, so
 * every check relies on apply changing the bitmap it is given, including its size in the crop
 * case. In edge() the black-to-white step lies between columns 3 and 4. Column 3 therefore shows
 * any mixing across the step, and the far corners show whether flat areas and the border keep
 * their colour.
 */
package com.dalvetec.infinitestudio.image.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoFilterTest {

    /** Left half black, right half white, 8 by 4. */
    private static Bitmap edge() {
        Bitmap bitmap = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        for (int y = 0; y < 4; y++) for (int x = 4; x < 8; x++) bitmap.setPixel(x, y, Color.WHITE);
        return bitmap;
    }

    @Test
    public void blursSoftenAnEdgeButKeepFlatAreasAndTheBorder() {
        PhotoFilter[] blurs = {new BoxBlurFilter(1), new GaussianBlurFilter(2), new SmartBlurFilter(2, 2, 10)};
        for (PhotoFilter blur : blurs) {
            Bitmap bitmap = edge();
            blur.apply(bitmap);
            // Pixels past the border count as the edge pixel, so the flat corners stay put.
            assertEquals(Color.BLACK, bitmap.getPixel(0, 0));
            assertEquals(Color.WHITE, bitmap.getPixel(7, 3));
            assertEquals(255, Color.alpha(bitmap.getPixel(3, 2)));
            // Column 3 has a white right neighbour, so a mixing blur lifts its red above 0, while
            // its mostly black surroundings keep it under 128.
            int red = Color.red(bitmap.getPixel(3, 2));
            if (blur instanceof SmartBlurFilter) {
                // The black-white step is far past the threshold, so the smart blur keeps it.
                assertEquals(0, red);
            } else {
                assertTrue(blur + " " + red, red > 0 && red < 128);
            }
        }
    }

    @Test
    public void blurFilterStartsAsANoOpAndNamesItsModes() {
        Bitmap bitmap = edge();
        new BlurFilter().apply(bitmap);
        assertEquals(Color.BLACK, bitmap.getPixel(3, 0));
        assertEquals("Gaussian", new BlurFilter().getBlurName(BlurFilter.GAUSSIAN));
        // getBlur(7) returns null rather than throwing.
        assertNull(new BlurFilter().getBlur(7));
    }

    @Test
    public void smartBlurSmoothsSmallSteps() {
        Bitmap bitmap = Bitmap.createBitmap(5, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(100, 100, 100));
        // A single 108 grey pixel in a row of 100 is a step of 8, far smaller than the black-white
        // step the smart blur kept above.
        bitmap.setPixel(2, 0, Color.rgb(108, 108, 108));
        new SmartBlurFilter(2, 0, 10).apply(bitmap);
        int red = Color.red(bitmap.getPixel(2, 0));
        // Red strictly between 100 and 108 means the pixel was mixed with its neighbours, neither
        // left alone nor flattened.
        assertTrue("" + red, red > 100 && red < 108);
    }

    @Test
    public void cropShiftsTheKeptCornerToTheOrigin() {
        Bitmap bitmap = edge();
        // The result is 4 by 3 with source column 2 at x 0, so the first white source column, 4,
        // lands at x 2.
        new CropFilter(6, 3, 2, 0).apply(bitmap);
        assertEquals(Color.BLACK, bitmap.getPixel(0, 0));
        assertEquals(Color.WHITE, bitmap.getPixel(2, 0));
        assertEquals(4, bitmap.getWidth());
        assertEquals(3, bitmap.getHeight());
    }

    @Test
    public void colourFiltersChangeOnlyThePixelsNearTheColour() {
        Bitmap bitmap = edge();
        new ColorSwapFilter(10, Color.BLACK, Color.RED).apply(bitmap);
        assertEquals(Color.RED, bitmap.getPixel(0, 0));
        assertEquals(Color.WHITE, bitmap.getPixel(7, 0));

        bitmap = edge();
        bitmap.setPixel(0, 0, Color.rgb(30, 0, 0));
        new ColorReplaceFilter(20, Color.BLACK, Color.BLUE).apply(bitmap);
        // Distance 30 of the 60 cutoff blends half way toward blue.
        assertEquals(Color.rgb(15, 0, 127), bitmap.getPixel(0, 0));
        // Exact black is at distance 0 and takes the full blue; (30, 0, 0) above went half way,
        // red 30 to 15 and blue 0 to 127, which is 255 halved and rounded down.
        assertEquals(Color.BLUE, bitmap.getPixel(1, 0));
        assertEquals(Color.WHITE, bitmap.getPixel(7, 0));

        bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.rgb(0, 0, 30));
        bitmap.setPixel(1, 0, Color.rgb(0, 0, 90));
        new ColorAccentGradualFilter(20, Color.BLACK).apply(bitmap);
        // Inside the 60 cutoff the colour stays; distance 90 pulls 1.5 times toward grey 30.
        assertEquals(Color.rgb(0, 0, 30), bitmap.getPixel(0, 0));
        // Grey 30 is the mean of (0, 0, 90), and each channel moves 1.5 times its gap to it: red
        // and green 0 + 45, blue 90 − 90 = 0.
        assertEquals(Color.rgb(45, 45, 0), bitmap.getPixel(1, 0));
        bitmap.setPixel(1, 0, Color.rgb(0, 0, 90));
        // Red and green go 0 + 6 × 30 = 180, and blue goes 90 − 6 × 60 = −270, which is held at 0.
        new ColorAccentGradualFilter(5, Color.BLACK).apply(bitmap);
        // Distance 90 of the 15 cutoff pulls 6 times; channels past 0..255 stop at its ends.
        assertEquals(Color.rgb(180, 180, 0), bitmap.getPixel(1, 0));
    }
}
