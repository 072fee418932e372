/*
 * Robolectric tests, with native graphics, for the sketchbook touch tools: the paint bucket,
 * pattern edit, symmetry, kaleidoscope and plane correction tools. Each test drives a tool through
 * onDown, onMove and onUp in the order a touch gives them, then draws the tool on a new bitmap and
 * reads pixels at points worked out from the camera. The tools and Camera keep static state, so
 * setUp resets Camera's sizes and matrix before every test. The tests that zoom set a scale of 2,
 * which doubles canvas units on screen.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import android.os.Handler;
import android.os.Looper;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.BitmapManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.symmetry.SymKaleido;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {

    @Before
    public void setUp() {
        // The screen is 400 square and the canvas 200 square for every test, unless a test changes
        // them.
        Camera.screen_w = Camera.screen_h = 400;
        Camera.w = Camera.h = 200;
        Camera.matrix.reset();
    }

    private static Bitmap white(int size) {
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        return b;
    }

    /**
     * Only the red channel is read: white has 255, and a pixel counts as ink when its red is below
     * 160.
     */
    private static boolean dark(Bitmap b, int x, int y) {
        return Color.red(b.getPixel(x, y)) < 160;
    }

    @Test
    public void paintBucketSamplesTheRegionAndReportsTheFillPoint() {
        Bitmap layer = white(100);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(layer).drawRect(20, 20, 80, 80, red);
        BitmapManager.setCurrentLayerBitmap(layer);
        // The slots hold x, y and a call count. They start at -1 so that a fill that is never
        // reported shows up.
        final int[] fill = {-1, -1, 0};
        PaintBucket.listener = new PaintBucket.OnFillListener() {
            @Override
            public void onFill(int x, int y) {
                fill[0] = x;
                fill[1] = y;
                fill[2]++;
            }
        };
        PaintBucket.init();
        Camera.matrix.setScale(2, 2);

        PaintBucket.onDown(10, 10);
        assertEquals(Color.WHITE, PaintBucket.color);
        // The touch moves into the red square, which spans 20 to 80, so the sampled colour follows
        // it.
        PaintBucket.onMove(50, 40);
        assertEquals(Color.RED, PaintBucket.color);
        // The preview ring shows the sampled colour around the touch, placed by the camera.
        Bitmap screen = white(400);
        PaintBucket.draw(new Canvas(screen));
        // At a scale of 2, canvas (50,40) is screen (100,80). The ring is checked 86 screen pixels
        // to the right of that point.
        assertEquals(Color.RED, screen.getPixel(100 + 86, 80));
        PaintBucket.onUp();
        // A second onUp with no new onDown must not fill again, so the count stays at 1.
        PaintBucket.onUp();
        assertEquals(50, fill[0]);
        assertEquals(40, fill[1]);
        assertEquals(1, fill[2]);
    }

    @Test
    public void patternToolDragsHandlesWithinTheZoomedTouchSize() {
        Camera.matrix.setScale(2, 2);
        Point start = new Point(10, 50), end = new Point(90, 50);
        // The handles are the two ends and their midpoint (50,50).
        PatternEditTool tool = new PatternEditTool(start, end);

        // 40 screen pixels are 20 canvas units at zoom 2: 25 units off the midpoint misses.
        tool.onDown(50, 75);
        tool.onMove(60, 90);
        assertEquals(10f, start.x, 0);
        // A touch 12 units from the midpoint is within the 20-unit reach, so it grabs the
        // midpoint.
        tool.onDown(50, 62);
        tool.onMove(60, 62);
        // The midpoint goes to the touch point (60,62), and the ends keep their half length of 40
        // on each side: start (20,62), end (100,62).
        assertEquals(20f, start.x, 1e-4);
        assertEquals(62f, start.y, 1e-4);
        assertEquals(100f, end.x, 1e-4);

        Bitmap screen = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        tool.draw(new Canvas(screen));
        // The bitmap starts out transparent, so white shows only where a handle is drawn. At a
        // scale of 2 the ends are at screen (40,124) and (200,124).
        assertEquals(Color.WHITE, screen.getPixel(40, 124));
        assertEquals(Color.WHITE, screen.getPixel(200, 124));
    }

    @Test
    public void symmetryToolMovesItsCentreAndDrawsItsGuides() {
        // With identity matrices, canvas and screen coordinates are the same.
        SymmetryTool.init(new RectF(0, 0, 200, 200), new Matrix(), new Matrix());
        SymmetryTool.onDown(100, 100);
        // The drag from (100,100) to (130,120) puts the centre at (130,120), so (230,120) is on
        // the ring and (200,100) is not.
        SymmetryTool.onMove(130, 120);
        Bitmap screen = white(300);
        SymmetryTool.draw(new Canvas(screen), Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        // The ring of radius 100 is around the moved centre.
        assertTrue(dark(screen, 230, 120));
        assertTrue(!dark(screen, 200, 100));
    }

    @Test
    public void kaleidoscopeGuideTurnsMovesAndDrawsItsRays() {
        // SymKaleido uses the shared resources and handler, so both are set before it is built.
        Main.res = RuntimeEnvironment.getApplication().getResources();
        Main.handler = new Handler(Looper.getMainLooper());
        Camera.matrix.setScale(2, 2);
        SymKaleido sym = new SymKaleido(100, 100, 4, 0);

        // Knobs are 40 screen pixels wide, 20 canvas units at zoom 2; the rotate knob is 4 out.
        assertTrue(sym.onDown(179, 100));
        // Dragging to (100,180), straight below the centre, sets the angle to 90°; y grows
        // downward.
        sym.onMove(100, 180);
        assertTrue(sym.onUp());
        assertEquals(90f, sym.getAngle(), 1e-3);
        // A touch next to the centre grabs the move knob, and a (10,10) drag moves the centre to
        // 110.
        assertTrue(sym.onDown(101, 101));
        sym.onMove(111, 111);
        sym.onUp();
        assertEquals(110f, sym.getCenterPoint().x, 1e-3);
        // (160,160) is away from every knob, so onDown returns false.
        assertFalse(sym.onDown(160, 160));

        Bitmap screen = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.BLACK);
        sym.draw(new Canvas(screen));
        // A ray leaves the centre (220, 220 on screen) along the guide's angle.
        assertEquals(Color.WHITE, screen.getPixel(220, 300));
        assertEquals(Color.BLACK, screen.getPixel(250, 290));
    }

    @Test
    public void planeCorrectionPlacesThenDragsTheNearestPoint() {
        BitmapManager.setCurrentLayerBitmap(white(100));
        PlaneCorrectionTool.init(null, new Matrix(), new Matrix());
        // The first two touches place the points (10,10) and (90,10).
        PlaneCorrectionTool.onDown(10, 10);
        PlaneCorrectionTool.onDown(90, 10);
        // (88,12) is close to the point at (90,10), so that point is picked and dragged to
        // (88,32).
        PlaneCorrectionTool.onDown(88, 12);
        PlaneCorrectionTool.onMove(88, 32);
        Bitmap screen = white(100);
        PlaneCorrectionTool.draw(new Canvas(screen));
        // The line from (10,10) to (88,32) passes close to (50,20) and (80,30), and no longer runs
        // along y 10.
        assertTrue(dark(screen, 50, 20));
        assertTrue(!dark(screen, 50, 10));
        assertTrue(dark(screen, 80, 30));

        // The lift shows the layer straightened: its line along the handles now lies level.
        Bitmap layer = white(100);
        Paint black = new Paint();
        black.setStrokeWidth(3);
        new Canvas(layer).drawLine(10, 10, 90, 30, black);
        BitmapManager.setCurrentLayerBitmap(layer);
        // onUp is called after the slanted test line is set as the current layer. That is the
        // layer the straightened preview is drawn from.
        PlaneCorrectionTool.onUp();
        screen = white(100);
        PlaneCorrectionTool.draw(new Canvas(screen));
        // After straightening, the line runs level near y 20: ink is at (70,20) but not at
        // (70,25).
        assertTrue(dark(screen, 70, 20));
        assertFalse(dark(screen, 70, 25));
    }
}
