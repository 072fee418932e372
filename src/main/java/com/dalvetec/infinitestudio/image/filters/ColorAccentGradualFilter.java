/*
 * Moves pixels that lie far from startColor to their gray value or past it, while pixels near
 * startColor keep their color. Nearness is the RGB distance from inThreshold, and the cutoff is
 * three times threshold. Alpha is kept for every pixel.
 */
package com.dalvetec.infinitestudio.image.filters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;

public class ColorAccentGradualFilter extends PhotoFilter {
	
	int threshold = 0;
	int startColor = Color.BLACK;
	
	public ColorAccentGradualFilter(int threshold, int startColor)
	{
		this.startColor = startColor;
		this.threshold = threshold;
	}
	
	@Override
	public void apply(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Pixels are copied into one row-major array, indexed y*width+x, edited there and written
		// back with one setPixels call at the end, so the bitmap must be mutable.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int index = ((y * width) + x);
				int rt = inThreshold(pixels[index]);
				// Only pixels at least threshold*3 away from startColor change. A pixel whose RGB
				// exactly matches startColor has distance 0 and is skipped by the next test.
				if(rt >= threshold * 3){
					if(rt != 0){
						// The factor is 1 at the cutoff and grows past 1 farther out, e.g.
						// threshold 20 and distance 90 give 90/60 = 1.5, which overshoots the gray
						// value; each channel is then kept within 0..255.
						float factor = (float)rt/(threshold * 3);
						int gray = getSaturation(pixels[index]);
						int al = Color.alpha(pixels[index]);
						int rd = Color.red(pixels[index]);
						int gl = Color.red(gray);
						// Each channel moves toward its gray value by the gap times factor. For
						// example, red 200, gray 120 and factor 1.5 give 200 - 80*1.5 = 80, so red
						// ends up past the gray.
						rd = rd < gl ? (int)((float)rd + Math.abs(rd - gl) * factor) : (int)((float)rd - Math.abs(rd - gl) * factor);
						int gr = Color.green(pixels[index]);
						gl = Color.green(gray);
						gr = gr < gl ? (int)((float)gr + Math.abs(gr - gl) * factor) : (int)((float)gr - Math.abs(gr - gl) * factor);;
						int bl = Color.blue(pixels[index]);
						int bu = Color.blue(gray);
						bl = bl < bu ? (int)((float)bl + Math.abs(bl - bu) * factor) : (int)((float)bl - Math.abs(bl - bu) * factor);;
						pixels[index] = Color.argb(al, Math.max(0, Math.min(255, rd)), Math.max(0, Math.min(255, gr)), Math.max(0, Math.min(255, bl)));
					}
				}
			}
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}
	
	/**
	 * Returns the plain mean of red, green and blue, truncated, as a gray color with the original
	 * alpha. For example, (200, 100, 60) gives gray 120.
	 */
	int getSaturation(int color){
		int al = Color.alpha(color);
		int rd = Color.red(color);
		int gr = Color.green(color);
		int bl = Color.blue(color);
		int av = (int)(((float)rd+(float)gr+(float)bl)/3f);
		return Color.argb(al, av, av, av);
	}
	
	/**
	 * Euclidean distance between the red, green and blue values of the color and startColor,
	 * truncated to int, so it runs from 0 to 441. Alpha is read but does not enter the result.
	 */
	private int inThreshold(int color){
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
	public void addLayout(Activity activity, ViewGroup view) {}

	@Override
	public int chain(int progress) {
		return 0;
	}

	@Override
	public boolean isLinear() {
		return false;
	}
}
