/*
 * Is stateful, so the view passes its drawable state in. onStateChange tracks only pressed and
 * asks for a redraw when that flips. draw reads the colour and size fresh each time, so a change
 * of theme colour shows on the next draw.
 */
package com.dalvetec.infinitestudio.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Round slider knob: a filled disc with a darker rim, centred in its bounds. The bounds are twice
 * the knob size; the disc takes half of them and grows when the state is pressed. Its colour is
 * the theme's active colour unless one is set.
 */
public class KnobDrawable extends Drawable {

	private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Null means the disc follows ThemeManager's active colour at each draw; once a colour is set,
	 * this class gives no way back to null.
	 */
	private Integer color;
	private boolean pressed;

	public KnobDrawable() {
		rim.setStyle(Paint.Style.STROKE);
	}

	public void setColor(int color) {
		this.color = color;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		// A quarter of the shorter side, so the disc spans half the bounds; e.g. 40 px bounds give
		// r 10, or 13 when pressed, with a rim about 1.67 or 2.17 wide.
		float r = Math.min(b.width(), b.height()) / 4f;
		if (pressed) r *= 1.3f;
		float stroke = r / 6f;
		int color = this.color != null ? this.color : ThemeManager.getActiveColor();
		fill.setColor(color);
		// Every channel, alpha included, is halved; e.g. 0xFF3080C0 gives 0x7F184060.
		rim.setColor(Color.argb(Color.alpha(color) / 2, Color.red(color) / 2, Color.green(color) / 2, Color.blue(color) / 2));
		rim.setStrokeWidth(stroke);
		canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), r, fill);
		// The rim's centre sits half a stroke inside r, so its outer edge meets the disc's edge.
		canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), r - stroke / 2f, rim);
	}

	@Override
	public boolean isStateful() {
		return true;
	}

	@Override
	protected boolean onStateChange(int[] state) {
		boolean now = false;
		for (int s : state) if (s == android.R.attr.state_pressed) now = true;
		// Returning false when pressed has not changed tells the framework that no redraw is
		// needed.
		if (now == pressed) return false;
		pressed = now;
		invalidateSelf();
		return true;
	}

	@Override
	public void setAlpha(int alpha) {
		fill.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		fill.setColorFilter(cf);
		rim.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
