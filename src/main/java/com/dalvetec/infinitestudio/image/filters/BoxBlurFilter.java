/*
 * A box blur: it runs PhotoFilter's separable blur with all weights equal, along rows and then
 * columns, and passes -1 so no edge threshold applies.
 */
package com.dalvetec.infinitestudio.image.filters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;

/**
 * Each pixel becomes the plain average of the (2 radius + 1) square around it.
 */
public class BoxBlurFilter extends PhotoFilter {

	private int radius;

	public BoxBlurFilter(int radius) {
		this.radius = radius;
	}

	@Override
	public void apply(Bitmap bitmap) {
		// A radius of 0 or less leaves the bitmap unchanged.
		if (radius <= 0) return;
		// Weights of 1 need no normalising because convolve divides by their sum. Radius 2 gives
		// five 1s, making each pixel the mean of five along each direction.
		float[] kernel = new float[radius * 2 + 1];
		java.util.Arrays.fill(kernel, 1f);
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
