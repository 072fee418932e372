/*
 * Calls PainterGraphicsRenderer's frame steps directly to check how ColorBook.colors moves to and
 * from PainterLib. A static request flag is set, then the matching render method acts on it. setUp
 * resets the engine shadow's state and counters and fills Main's statics and FileManager before
 * building the renderer.
 */
package com.dalvetec.painter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.color.ColorBook;
import com.dalvetec.painter.ui.MainView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The swatch palette (ColorBook) between the panel and the engine, as the renderer's frames pass it. */
@RunWith(RobolectricTestRunner.class)
public class PaletteTest {

    private PainterGraphicsRenderer renderer;

    @Before
    public void setUp() {
        ShadowPainterLib.reset();
        Main.handler = new Handler(Looper.getMainLooper());
        Main.res = RuntimeEnvironment.getApplication().getResources();
        Main.prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        FileManager.init(RuntimeEnvironment.getApplication(), "Painter");
        renderer = new PainterGraphicsRenderer(new MainView(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void paletteFromTheImageFillsTheSwatches() {
        int[] engine = {Color.RED, Color.rgb(20, 120, 200), Color.DKGRAY};
        // Seeds the engine's palette, as if the engine had already built it from the image.
        PainterLib.setColorPalette(engine); // what the engine made of the image
        ColorBook.colors.clear();
        ColorBook.colors.add(Color.WHITE);
        int[] told = {0};
        PainterGraphicsRenderer.paletteListener = v -> told[0]++;
        PainterGraphicsRenderer.createPaletteFromImage = true;
        // Two frames run. The first consumes the request flag and the second does nothing, so the
        // engine is asked once and the listener is told once. The white swatch is replaced by the
        // engine's colors, not appended to.
        renderer.renderCreatePaletteFromProject();
        renderer.renderCreatePaletteFromProject(); // the next frame asks nothing more
        assertEquals(1, ShadowPainterLib.palettesFromImage);
        assertEquals(Arrays.asList(Color.RED, Color.rgb(20, 120, 200), Color.DKGRAY), ColorBook.colors);
        assertEquals(1, told[0]);
    }

    @Test
    public void theSwatchesAreSavedWithTheProjectAndComeBackWithIt() {
        ColorBook.colors.clear();
        ColorBook.colors.addAll(Arrays.asList(Color.BLUE, Color.YELLOW));
        PainterGraphicsRenderer.saveProject = true;
        // Saving copies the swatches into the engine's palette in order.
        renderer.renderSaveProject();
        assertArrayEquals(new int[]{Color.BLUE, Color.YELLOW}, PainterLib.getColorPalette());

        ColorBook.colors.clear();
        PainterGraphicsRenderer.loadProject = "temp";
        // Loading "temp" reads the palette back, filling the list that was cleared just before.
        renderer.renderLoadProject();
        assertEquals(Arrays.asList(Color.BLUE, Color.YELLOW), ColorBook.colors);
    }
}
