/*
 * Draws three circles over the same centre: the fill, a white stroke on the fill's edge, and a
 * thin translucent dark stroke at the outer rim. Alpha and colour filter apply only to the fill.
 */
package com.dalvetec.infinitestudio.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Colour picker and guide knob: a disc of the set colour inside a white ring with a thin dark
 * edge, so it shows on any colour under it. Callers centre the bounds on the origin and translate.
 */
public class CornerCircleDrawable extends Drawable {

	private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CornerCircleDrawable() {
		ring.setStyle(Paint.Style.STROKE);
	}

	public void setColor(int color) {
		fill.setColor(color);
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		float r = Math.min(b.width(), b.height()) / 2f;
		float cx = b.exactCenterX(), cy = b.exactCenterY();
		// The ring width is a fifth of the radius; e.g. 50 px bounds give r 25 and w 5, so the
		// fill reaches 20 and the white stroke spans 17.5 to 22.5.
		float w = r / 5f;
		canvas.drawCircle(cx, cy, r - w, fill);
		ring.setStrokeWidth(w);
		ring.setColor(0xFFFFFFFF);
		canvas.drawCircle(cx, cy, r - w, ring);
		ring.setStrokeWidth(w / 3f);
		ring.setColor(0x66000000);
		// The dark stroke, w/3 wide, is centred at r − w/6, so its outer edge falls on r; with w 5
		// it spans about 23.3 to 25.
		canvas.drawCircle(cx, cy, r - w / 6f, ring);
	}

	@Override
	public void setAlpha(int alpha) {
		fill.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		fill.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
