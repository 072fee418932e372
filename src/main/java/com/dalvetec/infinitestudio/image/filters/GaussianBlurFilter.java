/*
 * A Gaussian blur through PhotoFilter's separable blur. The same kernel is used for rows and
 * columns, and -1 turns off the edge threshold.
 */
package com.dalvetec.infinitestudio.image.filters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;

/**
 * Each pixel becomes the Gaussian-weighted average of the (2 radius + 1) square around it.
 */
public class GaussianBlurFilter extends PhotoFilter {

	private int radius;

	public GaussianBlurFilter(int radius) {
		this.radius = radius;
	}

	@Override
	public void apply(Bitmap bitmap) {
		// A radius of 0 or less leaves the bitmap unchanged.
		if (radius <= 0) return;
		// The weights need not sum to 1, because convolve divides by their total.
		float[] kernel = gaussian(radius);
		blur(bitmap, kernel, kernel, -1);
	}

	@Override
	public boolean isLinear() {
		return false;
	}

	@Override
	public int chain(int progress) {
		return 0;
	}

	@Override
	public void addLayout(Activity activity, ViewGroup view) {
	}
}
