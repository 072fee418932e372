/*
 * Each setter passes straight to the wrapped Animator, so they take effect only when called before
 * start. Only this package can create one, through ViewAnimationUtils.
 */
package com.dalvetec.infinitestudio.ui;

import android.animation.Animator;
import android.view.animation.Interpolator;

/** A reveal animation made by ViewAnimationUtils; runs the platform animator it wraps. */
public class SupportAnimator {

	private final Animator animator;

	SupportAnimator(Animator animator) {
		this.animator = animator;
	}

	public void setInterpolator(Interpolator interpolator) {
		animator.setInterpolator(interpolator);
	}

	public void setDuration(long duration) {
		animator.setDuration(duration);
	}

	public void start() {
		animator.start();
	}
}
