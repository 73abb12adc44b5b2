package com.sina.picture.view;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host artifact: Robolectric's own WallpaperManager shadow names a class that SDK 35 lacks, so
 * WallpaperManager fails to load. This one stands in for it and keeps the wallpaper set.
 */
@Implements(WallpaperManager.class)
public class RecordingWallpaperShadow {
	public static Bitmap wallpaper;

	@Implementation
	protected void setBitmap(Bitmap bitmap) {
		wallpaper = bitmap;
	}
}
