/*
 * Builds the color panel through PainterColorPickerDialog.setupView for each picker type and
 * checks that a touch reports the color drawn at that point. showPanel sets the static picker
 * type, inflates and lays out the panel, and returns the picker view; touch sends a down/up pair
 * and returns what the listener stored. Native graphics mode lets draw render real pixels, so a
 * picked color can be compared with the drawn one. files() initialises FileManager before each
 * test, because the history test reads the JSON file in its temp project path.
 */
package com.dalvetec.painter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.color.ColorHistory;
import com.dalvetec.infinitestudio.color.ColorPickerManager;
import com.dalvetec.infinitestudio.color.ColorPickerView;
import com.dalvetec.infinitestudio.color.HSBCircleDiamond;
import com.dalvetec.infinitestudio.color.HSBCircleOrb;
import com.dalvetec.infinitestudio.color.HSBCircleSquare;
import com.dalvetec.infinitestudio.color.HSBCircleTriangle;
import com.dalvetec.infinitestudio.color.RGBWheel;
import com.dalvetec.infinitestudio.color.SVSquare;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/** The color panel with each picker type: a touch gives the listener the color under the finger. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PainterColorPickerDialogTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The last color passed to colorChanged. colorChanging is ignored, so only finished picks are
     * counted.
     */
    private int picked;

    @Before
    public void files() {
        FileManager.init(activity, "Painter");
    }

    private ColorPickerView showPanel(int type) {
        // The type is static and must be set before setupView, which picks the picker class from
        // it, as the class check in pick confirms.
        ColorPickerManager.type = type;
        View panel = activity.getLayoutInflater().inflate(R.layout.colors_fill, null);
        PainterColorPickerDialog.setupView(activity, activity.getLayoutInflater(), panel, new ColorPickerView.OnColorChangeListener() {
            @Override
            public void colorChanged(int color) {
                picked = color;
            }

            @Override
            public void colorChanging(int color) {
            }
        }, null, Color.BLUE, true);
        activity.setContentView(panel);
        // Runs layout so the picker has a real size. Bitmap.createBitmap in draw throws when the
        // width or height is 0.
        shadowOf(Looper.getMainLooper()).idle();
        return panel.findViewById(R.id.color_square);
    }

    private static Bitmap draw(View v) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    private int touch(View v, float x, float y) {
        // Both events use the same point, 10 ms apart, forming one tap.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        return picked;
    }

    private static void assertNear(int expected, int actual) {
        String msg = Integer.toHexString(expected) + " vs " + Integer.toHexString(actual);
        // Allows 12 levels per channel, because a drawn pixel and the computed color can differ
        // slightly.
        assertTrue(msg, Math.abs(Color.red(expected) - Color.red(actual)) <= 12);
        assertTrue(msg, Math.abs(Color.green(expected) - Color.green(actual)) <= 12);
        assertTrue(msg, Math.abs(Color.blue(expected) - Color.blue(actual)) <= 12);
    }

    private static float hue(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[0];
    }

    private static void assertSameHue(int expected, int actual) {
        float d = Math.abs(hue(expected) - hue(actual));
        // Measures the hue gap around the circle, so hues 358 and 2 are 4 degrees apart, not 356.
        // The gap may be at most 6 degrees.
        assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual), Math.min(d, 360 - d) <= 6);
    }

    /** Picks at an inner point (saturation, brightness) and then on the hue ring or strip. */
    private void pick(int type, Class<?> shown, float ix, float iy, float hx, float hy) {
        ColorPickerView picker = showPanel(type);
        assertEquals(shown, picker.getClass());
        // Points are given on a 240-unit layout and scaled by the picker's real width. On a
        // 480-pixel picker, 90 becomes 180.
        float s = picker.getWidth() / 240f;
        Bitmap before = draw(picker);
        // A negative ix skips the inner point, as the RGBWheel call does. The ring point that
        // follows is checked by hue only.
        if (ix >= 0) assertNear(before.getPixel((int) (ix * s), (int) (iy * s)), touch(picker, ix * s, iy * s));
        assertSameHue(before.getPixel((int) (hx * s), (int) (hy * s)), touch(picker, hx * s, hy * s));
    }

    @Test
    public void eachPickerTypeGivesTheColorUnderTheFinger() {
        pick(ColorPickerManager.COLOR_WHEEL_SQUARE_BOTTOM, SVSquare.class, 90, 130, 180, 222);
        pick(ColorPickerManager.COLOR_WHEEL_SQUARE_LEFT, HSBCircleOrb.class, 100, 140, 70, 34);
        pick(ColorPickerManager.COLOR_WHEEL_CIRCLE_SQUARE, HSBCircleSquare.class, 90, 140, 70, 34);
        pick(ColorPickerManager.COLOR_WHEEL_CIRCLE_DIAMOND, HSBCircleDiamond.class, 110, 150, 70, 34);
        pick(ColorPickerManager.COLOR_WHEEL_CIRCLE_TRIANGLE, HSBCircleTriangle.class, 110, 130, 70, 34);
        pick(ColorPickerManager.COLOR_WHEEL_ARCS, RGBWheel.class, -1, -1, 86, 62);
    }

    private int cell(int i) {
        ViewGroup history = activity.findViewById(R.id.color_history);
        return ((ColorDrawable) history.getChildAt(i).findViewById(R.id.surface).getBackground()).getColor();
    }

    @Test
    public void pickedColorsGoToTheHistoryFileAndAreReadBack() throws Exception {
        File file = new File(FileManager.getTempProjectPath(), "color-history.json");
        file.delete();
        ColorHistory.colors.clear();
        ColorPickerView picker = showPanel(ColorPickerManager.COLOR_WHEEL_CIRCLE_SQUARE);
        // With no history file and an empty list, the first cell shows the default color.
        assertEquals(Color.rgb(250, 84, 34), cell(0)); // no file yet: the defaults
        // A pick becomes the first history cell and is written at once as the first entry of the
        // file's "colors" array.
        int c = touch(picker, picker.getWidth() * 0.4f, picker.getHeight() * 0.6f);
        assertEquals(c, cell(0));
        assertEquals(c, new JSONObject(new String(Files.readAllBytes(file.toPath()))).getJSONArray("colors").getInt(0));

        // next start: the saved colors are the history shown
        ColorHistory.colors.clear();
        // The in-memory list was cleared, so the history shown here can only come from the saved
        // file.
        showPanel(ColorPickerManager.COLOR_WHEEL_CIRCLE_SQUARE);
        assertEquals(c, cell(0));

        // a tap on a history color picks it
        int tapped = cell(3);
        ((ViewGroup) activity.findViewById(R.id.color_history)).getChildAt(3).performClick();
        // Tapping a history cell sends that cell's color to the listener, as a pick would.
        assertEquals(tapped, picked);
    }

    @Test
    public void theFloatingWheelFollowsTheBrushColorWithoutTellingItsListener() {
        ColorPickerView picker = showPanel(ColorPickerManager.COLOR_WHEEL_CIRCLE_SQUARE);
        picked = 0;
        PainterLib.setColor(0.2f, 0.6f, 0.4f); // e.g. the eyedropper
        // Copies the engine's current color into the picker view. picked was reset to 0 just
        // before, so its staying at 0 shows that the listener was not called.
        PainterColorPickerDialog.updateFloatingWheel();
        assertEquals(PainterLib.getColor(), picker.getColor());
        assertEquals(0, picked);
    }
}
