/*
 * Tests the main screen's Color toolbar button. Its picker, of the type stored in preferences,
 * sets the brush colour in PainterLib. Its swatch bar takes added colours, selects one on a tap,
 * reorders on a long-press drag and removes one on a swipe, keeping PainterLib's palette and
 * ColorBook.colors in the same order. Each test starts from a reset ShadowPainterLib, an empty
 * ColorBook and the circle-triangle picker type, then waits for the interface to appear. Touches
 * are dispatched straight into views as MotionEvents, and the main looper is idled between them so
 * posted gesture timers fire.
 */
package com.dalvetec.painter.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.color.ColorBook;
import com.dalvetec.infinitestudio.color.ColorPickerManager;
import com.dalvetec.infinitestudio.color.ColorPickerView;
import com.dalvetec.infinitestudio.color.HSBCircleTriangle;
import com.dalvetec.infinitestudio.ui.dslv.DragSortListView;
import com.dalvetec.painter.PainterLib;
import com.dalvetec.painter.ShadowPainterLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;

/** The colour toolbar button of the running main screen: its picker and the swatch bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorPanelTest {

    private ActivityMain activity;
    /**
     * Down time of the gesture in progress: every event of one gesture must carry the same value.
     */
    private long downTime;

    @Before
    public void start() throws InterruptedException {
        ShadowPainterLib.reset();
        ColorBook.colors.clear();
        // commit writes before returning, so the picker type is stored before the activity reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("PREF_COLOR_PICKER_TYPE", ColorPickerManager.COLOR_WHEEL_CIRCLE_TRIANGLE).commit();
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // the interface is inflated on a background thread once the splash has drawn
        for (int i = 0; i < 100 && activity.findViewById(R.id.swatch_bar) == null; i++) {
            // Up to 100 rounds, each running posted work and then sleeping in real time so the
            // background inflation can finish.
            idle(50);
            Thread.sleep(50);
        }
        // Fails here, rather than later on a null view, if the interface never appeared.
        assertNotNull(activity.findViewById(R.id.swatch_bar));
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock, so delayed messages such as long-press timeouts
        // fire without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static View withText(View v, String text) {
        // Depth-first, first match wins. contentEquals compares the CharSequence, so styled text
        // matches too, and unlike MainScreen.find this does not require the view to be shown.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(View v) {
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle(50);
    }

    /** Toolbar's Color button, then an option of its menu. */
    private void colorMenu(String option) {
        click(withText(activity.findViewById(R.id.toolbar), "Color"));
        // The latest popup is the Color menu just opened.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(withText(menu.getContentView(), option));
    }

    private DragSortListView swatches() {
        return activity.findViewById(R.id.swatch_bar).findViewById(R.id.container);
    }

    private void touch(int action, float x, float y) {
        // Only ACTION_DOWN starts a new down time; the moves and the up of that gesture reuse it.
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        swatches().dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
        idle(20);
    }

    private float row(int i) {
        View child = swatches().getChildAt(i);
        // Vertical middle of the i-th child, in the list's own coordinates.
        return child.getTop() + child.getHeight() / 2f;
    }

    private void addSwatch(int color) {
        // Sets the brush from 0 to 1 components, so Color.RED gives (1, 0, 0), and alpha is not
        // passed.
        PainterLib.setColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f);
        colorMenu("Add to swatches");
    }

    @Test
    public void thePickerOfTheTypeInSettingsSetsTheBrushColor() {
        colorMenu("Color picker");
        ColorPickerView picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.color_square);
        assertEquals(HSBCircleTriangle.class, picker.getClass());
        picker.draw(new Canvas(Bitmap.createBitmap(picker.getWidth(), picker.getHeight(), Bitmap.Config.ARGB_8888))); // its first frame
        // A point 40% across and 60% down: the test only needs a colour other than black on which
        // the picker and the engine agree.
        float x = picker.getWidth() * 0.4f, y = picker.getHeight() * 0.6f;
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        assertNotEquals(Color.BLACK, PainterLib.getColor());
        assertEquals(picker.getColor(), PainterLib.getColor());
    }

    @Test
    public void swatchesAreAddedSelectedReorderedAndRemoved() {
        addSwatch(Color.RED);
        addSwatch(Color.BLUE);
        addSwatch(Color.GREEN);
        assertEquals(3, swatches().getChildCount());
        // Swatches keep the order they were added in.
        assertArrayEquals(new int[]{Color.RED, Color.BLUE, Color.GREEN}, PainterLib.getColorPalette());

        // a tap on a swatch makes it the brush color
        float x = swatches().getWidth() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, row(0));
        touch(MotionEvent.ACTION_UP, x, row(0));
        // Waits past the double-tap timeout, so the tap is taken as a single tap.
        idle(ViewConfiguration.getDoubleTapTimeout() + 50);
        assertEquals(Color.RED, PainterLib.getColor());

        // long press and drag the first below the last
        touch(MotionEvent.ACTION_DOWN, x, row(0));
        // Holding past the long-press timeout starts the drag.
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        // Moves in 10 pixel steps from the first row's middle to the third's, so the list sees a
        // continuous drag rather than a jump.
        for (float y = row(0); y <= row(2); y += 10) touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, row(2));
        // Red moved from first to last, giving BLUE, GREEN, RED.
        assertArrayEquals(new int[]{Color.BLUE, Color.GREEN, Color.RED}, PainterLib.getColorPalette());

        // swipe the middle one out
        touch(MotionEvent.ACTION_DOWN, 2, row(1));
        for (float dx = 8; dx <= swatches().getWidth(); dx += 8) touch(MotionEvent.ACTION_MOVE, dx, row(1));
        touch(MotionEvent.ACTION_UP, swatches().getWidth(), row(1));
        assertArrayEquals(new int[]{Color.BLUE, Color.RED}, PainterLib.getColorPalette());
        assertEquals(Arrays.asList(Color.BLUE, Color.RED), ColorBook.colors);
        // Lets the removal finish on screen before the visible children are counted.
        idle(50);
        assertEquals(2, swatches().getChildCount());
    }
}
