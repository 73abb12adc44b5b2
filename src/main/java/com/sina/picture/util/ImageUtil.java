package com.sina.picture.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

	/**
	 * Long side of the picture the upload sends, the size of the largest variant the server
	 * shows.
	 */
	private static final int UPLOAD_SIZE = Constants.IMG_950;

	/**
	 * Decodes the file with its longer side at most maxSize pixels, keeping the proportions; a
	 * smaller picture keeps its size. A power-of-two sample size is taken first so a large file is
	 * never decoded whole (2000 px at maxSize 640 decodes at 1000 px), then the bitmap is scaled
	 * down the rest of the way. Null when the file cannot be decoded (missing or not a picture).
	 */
	public static Bitmap resampleImage(String path, int maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int longSide = Math.max(options.outWidth, options.outHeight);
		int sampleSize = 1;
		while (longSide / (sampleSize * 2) >= maxSize) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		longSide = Math.max(width, height);
		if (longSide <= maxSize) {
			return bitmap;
		}
		float scale = (float) maxSize / longSide;
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(width * scale),
				Math.round(height * scale), true);
		bitmap.recycle();
		return scaled;
	}

	/**
	 * Writes a copy of the picture at src, its longer side cut down to UPLOAD_SIZE, as a JPEG at
	 * dest; the upload then sends dest. Throws when src cannot be decoded or dest cannot be
	 * written.
	 */
	public static void resampleImageAndSaveToNewLocation(String src, String dest) throws IOException {
		Bitmap bitmap = resampleImage(src, UPLOAD_SIZE);
		FileOutputStream out = new FileOutputStream(dest);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
		bitmap.recycle();
	}
}
