/*
 * Keeps a mode constant, a radius and a blur object, and apply passes the bitmap straight to that
 * blur object. getBlur builds a new blur of any of the three modes from the current radius, and
 * getBlurName gives each mode's label.
 */
package com.dalvetec.infinitestudio.image.filters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;

public class BlurFilter extends PhotoFilter {
	
	public static final int BOX = 0;
	public static final int GAUSSIAN = 1;
	public static final int SMART = 2;
	
	private int blurMode = BOX;
	private int radius = 0;
	/**
	 * The object apply hands the bitmap to; it starts as a box blur of radius 0.
	 */
	private PhotoFilter filter = new BoxBlurFilter(0);
	
	@Override
	public boolean isLinear() {
		return false;
	}
	
	@Override
	public void apply(Bitmap bitmap) {
		filter.apply(bitmap);
		
	}
	
	public static int[] getBlurModes(){
		return new int[]{BOX, GAUSSIAN, SMART};
	}
	
	/**
	 * An unknown mode falls back to the "Box" label, where getBlur gives null for the same input.
	 */
	public CharSequence getBlurName(int type){
		switch (type) {
		case BOX:
			return "Box";
		case GAUSSIAN:
			return "Gaussian";
		case SMART:
			return "Smart";
		}
		return "Box";
	}
	
	/**
	 * Builds a new filter each call from the current radius; the smart blur gets the radius as
	 * both of its first two arguments. Any value other than BOX, GAUSSIAN or SMART returns null,
	 * so callers must check the result.
	 */
	public PhotoFilter getBlur(int type){
		switch (type) {
		case BOX:
			return new BoxBlurFilter(radius);
		case GAUSSIAN:
			return new GaussianBlurFilter(radius);
		case SMART:
			return new SmartBlurFilter(radius, radius, 10);
		}
		return null;
	}

	@Override
	public int chain(int progress) {
		return 0;
	}

	@Override
	public void addLayout(Activity activity, ViewGroup view) {
	}
	
	private int getMax(){
		return 10 * 10;
	}
	
	private int getInitialProgress(){
		return 0;
	}
	
	private float getValue(int progress){
		return progress;
	}
}
