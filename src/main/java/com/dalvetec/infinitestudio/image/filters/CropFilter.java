/*
 * Crops a bitmap in place to the rectangle between two corners. The constructor swaps coordinates
 * so that tl holds the smaller x and y. apply clamps both corners to the bitmap and then cuts; an
 * empty rectangle leaves the bitmap unchanged.
 */
package com.dalvetec.infinitestudio.image.filters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;

public class CropFilter extends PhotoFilter {
	
	private int tlx, tly, brx, bry;
	
	public CropFilter(int tlx, int tly, int brx, int bry)
	{
		this.tlx = tlx;
		this.tly = tly;
		this.brx = brx;
		this.bry = bry;
		if(tlx > brx){
			this.tlx = brx;
			this.brx = tlx;
		}
		if(tly > bry){
			this.tly = bry;
			this.bry = tly;
		}
	}

	@Override
	public boolean isLinear() {
		return false;
	}

	@Override
	public void apply(Bitmap bitmap) {
		// Corners are clamped into 0..width and 0..height and stored back in the fields. A later
		// apply therefore starts from the already clamped values.
		if(tlx < 0) tlx = 0;
		if(tly < 0) tly = 0;
		if(tlx > bitmap.getWidth()) tlx = bitmap.getWidth();
		if(tly > bitmap.getHeight()) tly = bitmap.getHeight();
		if(brx < 0) brx = 0;
		if(bry < 0) bry = 0;
		if(brx > bitmap.getWidth()) brx = bitmap.getWidth();
		if(bry > bitmap.getHeight()) bry = bitmap.getHeight();
		// Copies the region between the corners, shrinks the bitmap to that size in place and
		// draws the copied region back into it.
		if(brx > tlx && bry > tly){
			// The region is copied out first because reconfigure reuses the same pixel memory
			// without moving the old pixels. reconfigure also requires a mutable bitmap.
			Bitmap cropped = Bitmap.createBitmap(bitmap, tlx, tly, brx - tlx, bry - tly);
			bitmap.reconfigure(brx - tlx, bry - tly, bitmap.getConfig());
			bitmap.eraseColor(0);
			new Canvas(bitmap).drawBitmap(cropped, 0, 0, null);
			cropped.recycle();
		}
	}

	@Override
	public int chain(int progress) {
		return 0;
	}

	@Override
	public void addLayout(Activity activity, ViewGroup view) {
		
	}

	
}
