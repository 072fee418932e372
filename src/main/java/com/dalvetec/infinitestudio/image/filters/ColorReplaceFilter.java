/*
 * Blends pixels near startColor toward replaceColor, keeping each pixel's alpha. Pixels closest to
 * startColor are changed most, and the effect fades to nothing at three times threshold. Distances
 * come from inThreshold, which also returns 0 for a pixel already equal to replaceColor, and apply
 * writes all pixels back in one setPixels call.
 */
package com.dalvetec.infinitestudio.image.filters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;

public class ColorReplaceFilter extends PhotoFilter {
	
	private int threshold = 0;
	private int startColor = Color.BLACK;
	private int replaceColor = Color.BLACK;
	
	public ColorReplaceFilter(int threshold, int startColor, int replaceColor)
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
					if(rt != 0){
						// Here rt is between 1 and threshold*3, so factor lies between 0 and 1.
						// For example, threshold 20 and distance 15 give 1 - 15/60 = 0.75, which
						// moves each channel three quarters of the way to replaceColor.
						float factor = 1f - (float)rt/(threshold * 3);
						if(factor <= 1f){
							int al = Color.alpha(pixels[index]);
							int rd = Color.red(pixels[index]);
							int gl = Color.red(replaceColor);
							rd = rd < gl ? (int)((float)rd + Math.abs(rd - gl) * factor) : (int)((float)rd - Math.abs(rd - gl) * factor);
							int gr = Color.green(pixels[index]);
							gl = Color.green(replaceColor);
							gr = gr < gl ? (int)((float)gr + Math.abs(gr - gl) * factor) : (int)((float)gr - Math.abs(gr - gl) * factor);;
							int bl = Color.blue(pixels[index]);
							int bu = Color.blue(replaceColor);
							bl = bl < bu ? (int)((float)bl + Math.abs(bl - bu) * factor) : (int)((float)bl - Math.abs(bl - bu) * factor);;
							pixels[index] = Color.argb(al, rd, gr, bl);
						}
					}
					else pixels[index] = replaceColor & 0x00ffffff ^ Color.alpha(pixels[index])<<24;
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
