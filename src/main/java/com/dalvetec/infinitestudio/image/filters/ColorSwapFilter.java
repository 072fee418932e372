/*
 * Gives every pixel within three times threshold of startColor the RGB of replaceColor, keeping
 * the pixel's own alpha, with no blending. Distances come from inThreshold, as RGB Euclidean
 * distance.
 */
package com.dalvetec.infinitestudio.image.filters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;

public class ColorSwapFilter extends PhotoFilter {
	
	private int threshold = 0;
	private int startColor = Color.BLACK;
	private int replaceColor = Color.BLACK;
	
	public ColorSwapFilter(int threshold, int startColor, int replaceColor)
	{
		this.threshold = threshold;
		this.startColor = startColor;
		this.replaceColor = replaceColor;
	}
	
	@Override
	public void apply(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int index = ((y * width) + x);
				int rt = inThreshold(pixels[index]);
				if(rt < threshold * 3){
					// This rewrites the replaceColor field itself: its alpha becomes that of the
					// pixel just replaced, and it keeps that value after apply. inThreshold
					// compares whole ARGB values against this field, so a later pixel equal to the
					// stored value counts as distance 0. That pixel is then replaced when
					// threshold is above 0.
					replaceColor &= 0x00ffffff;
					pixels[index] = replaceColor = replaceColor ^ Color.alpha(pixels[index])<<24;
				}
			}
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}
	
	private int inThreshold(int color){
		if(color == replaceColor) return 0;
		int al = Color.alpha(color);
		int rd = Color.red(color);
		int gr = Color.green(color);
		int bl = Color.blue(color);
		int ra = Color.alpha(startColor);
		int ro = Color.red(startColor);
		int go = Color.green(startColor);
		int bo = Color.blue(startColor);
		return (int)Math.sqrt(Math.pow(rd-ro, 2) + Math.pow(gr-go, 2) + Math.pow(bl-bo, 2));
	}

	@Override
	public void addLayout(Activity activity, ViewGroup view) {
		
	}

	@Override
	public int chain(int progress) {
		return 0;
	}

	@Override
	public boolean isLinear() {
		return false;
	}

}
