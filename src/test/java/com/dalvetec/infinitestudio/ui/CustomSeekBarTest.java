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
}
