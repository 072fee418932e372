/*
 * onStateChange records when the press and the release happened, and draw works out both the
 * circle's growth and its fade from the time since those moments, without an animator. While
 * either phase lasts, draw requests another frame with invalidateSelf, and needsRedraw lets a host
 * without a callback poll for the same thing. setHotSpot has to be called before the press, since
 * the circle starts at the hot spot.
 */
package com.dalvetec.infinitestudio.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.SystemClock;
import android.graphics.drawable.Drawable;

/**
 * Press feedback: while pressed, a translucent circle grows from the hot spot until it covers the
 * bounds; on release it fades out. needsRedraw tells a host without a callback that a frame is
 * still animating. Its colour is a quarter-strength tint of the theme's active colour.
 */
public class RippleDrawable extends Drawable {

	/**
	 * Milliseconds for the circle to reach full size and to fade after release.
	 */
	private static final long GROW = 250, FADE = 200;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float hotX, hotY;
	private boolean pressed;
	/**
	 * Starting FADE before zero puts the fade long past at the first draw, so nothing shows before
	 * the first press.
	 */
	private long pressTime, releaseTime = -FADE;

	public void setHotSpot(float x, float y) {
		hotX = x;
		hotY = y;
	}

	public boolean needsRedraw() {
		long now = SystemClock.uptimeMillis();
		// While pressed, frames are needed only until the circle is full size; after release, only
		// until it has faded out.
		return pressed ? now - pressTime < GROW : now - releaseTime < FADE;
	}

	@Override
	public void draw(Canvas canvas) {
		long now = SystemClock.uptimeMillis();
		// Growth runs from 0 to 1; 125 ms after the press it is 0.5.
		float grow = pressed ? Math.min(1f, (now - pressTime) / (float) GROW) : 1f;
		// After release the fade drops from 1 to 0; 100 ms in it is 0.5, and from 200 ms on draw
		// returns early.
		float fade = pressed ? 1f : 1f - (now - releaseTime) / (float) FADE;
		if (fade <= 0) return;
		Rect b = getBounds();
		// A square (knob) ripple ends as its inscribed circle; any other shape is covered fully.
		float max = b.width() == b.height() ? b.width() / 2f
				: (float) Math.hypot(b.width(), b.height()) / 2f;
		// The centre drifts from the hot spot to the middle of the bounds as the circle grows.
		float cx = hotX + (b.exactCenterX() - hotX) * grow;
		float cy = hotY + (b.exactCenterY() - hotY) * grow;
		// The theme colour is read again on every frame, with its alpha replaced by 0x40.
		paint.setColor((ThemeManager.getActiveColor() & 0xFFFFFF) | 0x40000000);
		// Scales that alpha by the fade; halfway through, 0x40 becomes 32.
		paint.setAlpha((int) (paint.getAlpha() * fade));
		canvas.save();
		// The circle can grow past the bounds, so the clip keeps it inside them.
		canvas.clipRect(b);
		canvas.drawCircle(cx, cy, max * grow, paint);
		canvas.restore();
		// Asks for the next frame only while the animation is still running.
		if (needsRedraw()) invalidateSelf();
	}

	@Override
	public boolean isStateful() {
		return true;
	}

	@Override
	protected boolean onStateChange(int[] state) {
		boolean now = false;
		// The drawable counts as pressed only when state_pressed is in the new state set.
		for (int s : state) if (s == android.R.attr.state_pressed) now = true;
		// No change in pressed state means no redraw and false, so the times of the running
		// animation are kept.
		if (now == pressed) return false;
		pressed = now;
		if (now) pressTime = SystemClock.uptimeMillis();
		else releaseTime = SystemClock.uptimeMillis();
		invalidateSelf();
		return true;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
