/*
 * Draws a ColourLovers palette into the view's area inside its padding, drawing nothing while the
 * palette is null or has no colors.
 */
package com.dalvetec.infinitestudio.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class PaletteView extends View {

	ColourLovers.Palette palette;
	
	public PaletteView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Uses postInvalidate, so it can be called from a thread other than the UI thread.
	 */
	public void setPalette(ColourLovers.Palette p) {
		palette = p;
		postInvalidate();
	}
	
	@Override
	public void draw(Canvas c) {
		if(palette != null && !palette.colors.isEmpty()) {
			Rect dest = new Rect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
			palette.draw(c, dest);
		}
	}
	
}
