/*
 * Holds one search result's title, full-size and thumbnail addresses, and the loaded thumbnail
 * bitmap. All fields are public and set directly.
 */
package com.dalvetec.infinitestudio.image;

import android.graphics.Bitmap;

/**
 * One image of a search's results.
 */
public class ImageBean {

	public String title = "";
	public String imageUrl;
	public String thumbnailUrl;
	/** Loaded from thumbnailUrl before the result is shown; null if it could not be. */
	public Bitmap thumbnail;
}
