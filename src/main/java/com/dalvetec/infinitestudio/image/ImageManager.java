/*
 * A single static Uri shared across the app, so only one image is held at a time. It stays null
 * until something sets it.
 */
package com.dalvetec.infinitestudio.image;

import android.net.Uri;

/**
 * Holds the image being imported: ImageRetriever sets it from the chosen source, and
 * ImportManager and the renderer read the image from it.
 */
public class ImageManager {

	public static Uri imageUri;
}
