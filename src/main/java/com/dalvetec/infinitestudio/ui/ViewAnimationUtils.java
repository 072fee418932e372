/*
 * Has the platform's ViewAnimationUtils build the reveal and wraps the Animator in a
 * SupportAnimator, which the caller configures and starts.
 */
package com.dalvetec.infinitestudio.ui;

/** Circular reveal of a view, the shape growing from a centre point between two radii. */
public class ViewAnimationUtils {

	public static SupportAnimator createCircularReveal(android.view.View view, int centerX, int centerY,
			float startRadius, float endRadius) {
		// The fully qualified names are needed because this class has the same simple name as the
		// platform class.
		return new SupportAnimator(android.view.ViewAnimationUtils.createCircularReveal(
				view, centerX, centerY, startRadius, endRadius));
	}
}
