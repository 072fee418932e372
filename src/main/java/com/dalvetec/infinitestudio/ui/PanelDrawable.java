/*
 * Subclasses pass a colour, a corner radius and padding in dp to the protected constructor, which
 * turns them into pixels with the system display density. Only the public colour constructor also
 * sets up the edge stroke, so subclass backgrounds have no edge. draw fills the bounds as a
 * rounded rectangle and then strokes the edge inside it; getPadding reports the padding to the
 * view that uses this as its background.
 */
package com.dalvetec.infinitestudio.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Background of dialogs and panels: a rounded rectangle in the theme's foreground colour (or the
 * colour given), with a faint edge in the icon colour. The other flat backgrounds (sections, tiles,
 * toasts) are the same shape with their own colour, corner and padding.
 */
public class PanelDrawable extends Drawable {

	private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final float radius;
	private final int padX, padY;

	public PanelDrawable() {
		this(ThemeManager.getForegroundColor());
	}

	public PanelDrawable(int color) {
		// A 2dp corner and no padding for dialogs and panels.
		this(color, 2, 0, 0);
		int icon = ThemeManager.getIconColor();
		// Keeps the icon colour's RGB and replaces its alpha with 0x40.
		edge.setColor((icon & 0xFFFFFF) | 0x40000000);
		edge.setStyle(Paint.Style.STROKE);
		edge.setStrokeWidth(dp(1));
	}

	/** radiusDp below zero rounds the ends into half circles. */
	protected PanelDrawable(int color, float radiusDp, float padXDp, float padYDp) {
		fill.setColor(color);
		// -1 marks pill ends; draw turns it into half the height, so a 40px tall bounds gets a
		// 20px radius.
		radius = radiusDp < 0 ? -1 : dp(radiusDp);
		padX = (int) dp(padXDp);
		padY = (int) dp(padYDp);
	}

	/**
	 * Uses the system resources, so no Context is needed; the density is the default display's.
	 */
	private static float dp(float dp) {
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}

	@Override
	public void draw(Canvas canvas) {
		rect.set(getBounds());
		float r = radius < 0 ? rect.height() / 2f : radius;
		canvas.drawRoundRect(rect, r, r, fill);
		// A new Paint's stroke width is 0, and only the public constructor sets it, so subclass
		// drawables skip the edge.
		if (edge.getStrokeWidth() > 0) {
			float half = edge.getStrokeWidth() / 2f;
			// Insetting by half the stroke keeps the whole line inside the bounds instead of
			// clipping its outer half.
			rect.inset(half, half);
			canvas.drawRoundRect(rect, r, r, edge);
		}
	}

	@Override
	public boolean getPadding(Rect padding) {
		padding.set(padX, padY, padX, padY);
		// Returns false when there is no padding to report; ToastDrawable, with 12dp by 4dp,
		// returns true.
		return padX != 0 || padY != 0;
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
