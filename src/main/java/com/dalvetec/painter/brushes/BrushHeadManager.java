/*
 * Holds the brush-head bitmaps as shared static state, with one slot each for painting, erasing
 * and blending, plus a warp bitmap that is loaded only once. setBrushHead uses the default circle
 * drawable when given null, scales the head so its shorter side is 16 pixels, and stores it in the
 * slot for whichever mode PainterLib reports.
 */
package com.dalvetec.painter.brushes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.painter.PainterLib;
import com.dalvetec.painter.R;

public class BrushHeadManager {

	public static Bitmap paintHead;
	public static Bitmap eraseHead;
	public static Bitmap blendHead;

	public static Bitmap warp;

	public static void setBrushHead(Bitmap head){

		if(head == null){
			Bitmap headBitmap = BitmapFactory.decodeResource(Main.res, R.drawable.head_default_circle);
			head = headBitmap;
		}

		if(head != null){
			int size = Math.min(head.getWidth(), head.getHeight());
			if(size > 0){
				// Scaling keeps the aspect ratio: a 64x32 head gives a scalar of 0.5 and becomes
				// 32x16.
				float scalar = 16f / (float) size;
				int width = (int) (head.getWidth() * scalar);
				int height = (int) (head.getHeight() * scalar);
				head = Bitmap.createScaledBitmap(head, width, height, true);
			}
		}

		if(PainterLib.isErasing()){
			eraseHead = head;
		}
		else if(PainterLib.isBlending()){
			blendHead = head;
		}
		else{
			paintHead = head;
		}

		// The warp bitmap is decoded only on the first call and scaled so its shorter side is 64
		// pixels; for example, a 128x256 image becomes 64x128.
		if(warp == null){
			Bitmap headBitmap = BitmapFactory.decodeResource(Main.res, R.drawable.test_warp);
			warp = headBitmap;

			if(warp != null){
				int size = Math.min(warp.getWidth(), warp.getHeight());
				if(size > 0){
					float scalar = 64 / (float) size;
					int width = (int) (warp.getWidth() * scalar);
					int height = (int) (warp.getHeight() * scalar);
					warp = Bitmap.createScaledBitmap(warp, width, height, true);
				}
			}
		}
	}
}
