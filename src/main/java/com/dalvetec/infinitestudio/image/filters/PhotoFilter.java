/*
 * The base of in-place bitmap filters, with shared blur helpers. blur reads the pixels, runs
 * convolve along the rows and then along the columns on fresh arrays, and writes the result back.
 * Because both passes are one-dimensional, a (2r + 1) square costs 2(2r + 1) reads per channel
 * instead of (2r + 1)². gaussian builds the weights that the blur subclasses pass in.
 */
package com.dalvetec.infinitestudio.image.filters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;

/**
 * A filter that changes the pixels of the bitmap it is given, in place.
 */
public abstract class PhotoFilter {

	public abstract void apply(Bitmap bitmap);

	public abstract boolean isLinear();

	public abstract int chain(int progress);

	/** Adds the filter's controls to the view. */
	public abstract void addLayout(Activity activity, ViewGroup view);

	/**
	 * Blurs the pixels (ARGB, width by height) along rows (horizontal) or columns with the given
	 * weights, centred on the middle one. Edge pixels stand in for those past the edge. A
	 * neighbour whose channel differs from the centre's by more than threshold (when it is 0 or
	 * more) is left out, and the weights of those kept are renormalised.
	 */
	static int[] convolve(int[] in, int width, int height, float[] kernel, boolean horizontal, int threshold) {
		int[] out = new int[in.length];
		// The kernel length is odd, so r is the reach on each side; length 5 gives r = 2.
		int r = kernel.length / 2;
		int lines = horizontal ? height : width;
		int length = horizontal ? width : height;
		for (int line = 0; line < lines; line++) {
			for (int i = 0; i < length; i++) {
				// The same row-major index formula serves both directions, with line and i
				// swapping roles.
				int centre = in[horizontal ? line * width + i : i * width + line];
				int result = 0;
				// Each of the four 8-bit channels, alpha first, is blurred on its own.
				for (int shift = 24; shift >= 0; shift -= 8) {
					int c = (centre >>> shift) & 0xff;
					float sum = 0, weights = 0;
					for (int k = -r; k <= r; k++) {
						// Clamping to the line's ends makes the edge pixels repeat past the
						// border.
						int j = Math.max(0, Math.min(length - 1, i + k));
						int v = (in[horizontal ? line * width + j : j * width + line] >>> shift) & 0xff;
						// The centre always passes, since its difference is 0. With the positive
						// weights built here, weights therefore never ends at 0.
						if (threshold >= 0 && Math.abs(v - c) > threshold) continue;
						sum += v * kernel[k + r];
						weights += kernel[k + r];
					}
					// Dividing by the kept weights renormalises. For example, box radius 1 with
					// values 10, 20, 90, centre 20 and threshold 15 keeps 10 and 20, giving 15.
					int value = Math.round(sum / weights);
					result |= Math.max(0, Math.min(255, value)) << shift;
				}
				out[horizontal ? line * width + i : i * width + line] = result;
			}
		}
		return out;
	}

	/** Runs the kernel along the rows, then the columns, of the bitmap. */
	static void blur(Bitmap bitmap, float[] hKernel, float[] vKernel, int threshold) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// The column pass reads the row pass's output, so together the two passes cover the full
		// square.
		pixels = convolve(pixels, width, height, hKernel, true, threshold);
		pixels = convolve(pixels, width, height, vKernel, false, threshold);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}

	/** Gaussian weights for a radius: sigma is a third of the radius, so the tails are near 0. */
	static float[] gaussian(int radius) {
		float[] kernel = new float[radius * 2 + 1];
		// Flooring sigma at 0.5 keeps the denominator away from 0 for small radii. For example,
		// radius 3 gives sigma 1 and an edge weight of exp(-4.5), about 0.011.
		float sigma = Math.max(radius / 3f, 0.5f);
		for (int i = -radius; i <= radius; i++) {
			kernel[i + radius] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
		}
		return kernel;
	}
}
