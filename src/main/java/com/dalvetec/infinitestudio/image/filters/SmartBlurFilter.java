/*
 * An edge-keeping blur. It uses separate Gaussian kernels for rows and columns, and passes the
 * threshold to convolve so only neighbours close to the centre's value are averaged.
 */
package com.dalvetec.infinitestudio.image.filters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;

/**
 * A Gaussian blur that keeps edges: neighbours whose channel differs from the pixel's by more
 * than threshold are left out of its average.
 */
public class SmartBlurFilter extends PhotoFilter {

	private int hRadius, vRadius, threshold;

	public SmartBlurFilter(int hRadius, int vRadius, int threshold) {
		this.hRadius = hRadius;
		this.vRadius = vRadius;
		this.threshold = threshold;
	}

	@Override
	public void apply(Bitmap bitmap) {
		// Returns early only when both radii are 0 or less; a single positive radius still blurs
		// in its direction.
		if (hRadius <= 0 && vRadius <= 0) return;
		// A negative radius is raised to 0, giving a one-weight kernel that leaves that direction
		// unchanged. A negative threshold turns the edge test off.
		blur(bitmap, gaussian(Math.max(0, hRadius)), gaussian(Math.max(0, vRadius)), threshold);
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
