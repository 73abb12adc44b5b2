package com.sina.picture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Host artifact: Robolectric's BitmapFactory throws on data it cannot decode, such as a cached
 * picture that an image loader thread is still writing while a list row reads it. A device's
 * answers null, which the app takes as "not cached" and downloads the picture.
 */
@Implements(BitmapFactory.class)
public class DeviceBitmapFactoryShadow extends ShadowBitmapFactory {

	@Implementation
	protected static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
		try {
			return ShadowBitmapFactory.decodeStream(is, outPadding, opts);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
