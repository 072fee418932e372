package com.dalvetec.infinitestudio.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomSeekBarTest {

	private CustomSeekBar bar;

	private void touch(int action, float x) {
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 30, 0);
		bar.dispatchTouchEvent(e);
		e.recycle();
	}

	private int pixel(int x, int y) {
		Bitmap b = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(b));
		return b.getPixel(x, y);
	}

	@Test
	public void knobShowsAndFollowsDragThenTapSteps() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ThemeManager.init(activity);
		bar = new CustomSeekBar(activity);
		bar.setMax(100);
		bar.setProgress(50);
		final List<String> calls = new ArrayList<>();
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
				if (fromUser) calls.add("changed " + progress);
			}
			public void onStartTrackingTouch(SeekBar s) {
				calls.add("start");
			}
			public void onStopTrackingTouch(SeekBar s) {
				calls.add("stop");
			}
		});
		FrameLayout root = new FrameLayout(activity);
		root.addView(bar, new FrameLayout.LayoutParams(300, 60));
		activity.setContentView(root);
		shadowOf(Looper.getMainLooper()).idle();

		// Knob inset 24 px each side: progress 50 puts it at x 150, and 75 at x 213.
		assertEquals(ThemeManager.getActiveColor(), pixel(150, 30));
		touch(MotionEvent.ACTION_DOWN, 150);
		touch(MotionEvent.ACTION_MOVE, 180);
		touch(MotionEvent.ACTION_MOVE, 213);
		touch(MotionEvent.ACTION_UP, 213);
		assertEquals(75, bar.getProgress());
		assertEquals(ThemeManager.getActiveColor(), pixel(213, 30));
		// Filled track left of the knob, plain track right of it.
		assertEquals(ThemeManager.getActiveColor(), pixel(60, 30));
		assertEquals(ThemeManager.getInactiveColor(), pixel(250, 30));

		// A tap away from the knob moves one step toward it.
		calls.clear();
		touch(MotionEvent.ACTION_DOWN, 40);
		touch(MotionEvent.ACTION_UP, 40);
		assertEquals(74, bar.getProgress());
		assertEquals("[start, changed 74, stop]", calls.toString());
	}

	@Test
	public void radialDialFillsAroundTheBottomAndClimbsOnUpwardDrag() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RadialSeek dial = new RadialSeek(activity);
		bar = dial;
		dial.setMax(100);
		dial.setProgress(10);
		dial.setPadding(0, 0, 0, 0);
		final List<Integer> changes = new ArrayList<>();
		dial.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
				changes.add(progress);
			}
			public void onStartTrackingTouch(SeekBar s) {
			}
			public void onStopTrackingTouch(SeekBar s) {
			}
		});
		FrameLayout root = new FrameLayout(activity);
		root.addView(dial, new FrameLayout.LayoutParams(200, 200));
		activity.setContentView(root);
		shadowOf(Looper.getMainLooper()).idle();
		pixel(0, 0); // the first draw after layout builds the paints

		// The ring has radius 80 (0.8 of the half width); 10% is an arc around its bottom.
		assertEquals(true, (pixel(100, 180) >>> 24) > 128);
		assertEquals(true, (pixel(20, 100) >>> 24) < 128);
		// 40 px of travel starts a vertical pull; from there every 5 px up is one step.
		for (float y = 150; y >= -100; y -= 25) {
			MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(),
					y == 150 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y, 0);
			dial.dispatchTouchEvent(e);
			e.recycle();
		}
		touch(MotionEvent.ACTION_UP, 100);
		// The pull starts at y 100 and ends at y -100: 200 px up is 40 steps.
		assertEquals(10 + 200 / 5, dial.getProgress());
		assertEquals(50, changes.get(changes.size() - 1).intValue());
		assertEquals(true, (pixel(20, 100) >>> 24) > 128);

		// A parent takes over a pull (cancel): the next touch's short move changes nothing.
		touch(MotionEvent.ACTION_DOWN, 100);
		touch(MotionEvent.ACTION_MOVE, 150);
		touch(MotionEvent.ACTION_CANCEL, 150);
		assertEquals(false, dial.isPressed());
		touch(MotionEvent.ACTION_DOWN, 100);
		touch(MotionEvent.ACTION_MOVE, 120);
		assertEquals(50, dial.getProgress());

		// With wrapping, a pull 60 steps down from 50 comes round from the top to 90.
		dial.setMod(true);
		for (float y = -100; y <= 250; y += 25) {
			MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(),
					y == -100 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y, 0);
			dial.dispatchTouchEvent(e);
			e.recycle();
		}
		touch(MotionEvent.ACTION_UP, 100);
		assertEquals(90, dial.getProgress());
	}
}
