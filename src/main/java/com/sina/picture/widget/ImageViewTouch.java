package com.sina.picture.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that zooms and pans its picture with a matrix. The base matrix fits the picture
 * in the view and centres it, as FIT_CENTER does; the zoom matrix applied after it holds the
 * user's zoom and pan. getScale is the zoom over the fitted size, so 1 is the fitted picture.
 * The matrix only shows once the scale type is MATRIX; the zoom methods switch to it.
 */
public class ImageViewTouch extends ImageView {

	// Zoom is capped at four times the fitted size.
	private static final float MAX_ZOOM = 4f;

	// Steps of an animated zoom are this many milliseconds apart.
	private static final long FRAME_DELAY = 16;

	private final Matrix mBaseMatrix = new Matrix();

	private final Matrix mSuppMatrix = new Matrix();

	private final Matrix mDisplayMatrix = new Matrix();

	private final float[] mMatrixValues = new float[9];

	private final RectF mRect = new RectF();

	private final Handler mHandler = new Handler();

	private Runnable mZoomRunnable;

	public ImageViewTouch(Context context) {
		super(context);
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			// A new size keeps the zoom but refits the picture under it.
			setBaseMatrix();
			center(true, true);
		}
	}

	/**
	 * setImageBitmap goes through here too. A new picture starts fitted, unzoomed.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// The ImageView constructor may set a drawable before this class's fields exist.
		if (mSuppMatrix != null) {
			resetZoom();
		}
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		resetZoom();
	}

	private void resetZoom() {
		stopZoomAnimation();
		mSuppMatrix.reset();
		setBaseMatrix();
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Fits the picture inside the view's content area, keeping its aspect ratio, and centres it.
	 * Without a picture or a size yet, the base matrix is the identity.
	 */
	private void setBaseMatrix() {
		mBaseMatrix.reset();
		Drawable d = getDrawable();
		float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		if (d == null || viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		if (w <= 0 || h <= 0) {
			return;
		}
		float scale = Math.min(viewWidth / w, viewHeight / h);
		mBaseMatrix.postScale(scale, scale);
		mBaseMatrix.postTranslate((viewWidth - w * scale) / 2F,
				(viewHeight - h * scale) / 2F);
	}

	/**
	 * The base matrix followed by the zoom matrix.
	 */
	protected Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	/**
	 * The zoom over the fitted picture: 1 when not zoomed.
	 */
	public float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		return mMatrixValues[Matrix.MSCALE_X];
	}

	/**
	 * Zooms at once around the middle of the view.
	 */
	public void zoomTo(float scale) {
		stopZoomAnimation();
		zoomNow(scale, getWidth() / 2F, getHeight() / 2F);
	}

	/**
	 * Zooms from the current scale to scale around (centerX, centerY), in view coordinates,
	 * stepping on the UI thread over durationMs. A new call stops the one still running, so
	 * the moves of a pinch follow each other.
	 */
	public void zoomTo(float scale, final float centerX, final float centerY,
			final float durationMs) {
		stopZoomAnimation();
		if (durationMs <= 0) {
			zoomNow(scale, centerX, centerY);
			return;
		}
		final float oldScale = getScale();
		final float incrementPerMs = (scale - oldScale) / durationMs;
		final long startTime = SystemClock.uptimeMillis();
		mZoomRunnable = new Runnable() {
			public void run() {
				long now = SystemClock.uptimeMillis();
				float currentMs = Math.min(durationMs, now - startTime);
				float target = oldScale + incrementPerMs * currentMs;
				zoomNow(target, centerX, centerY);
				if (currentMs < durationMs) {
					mHandler.postDelayed(this, FRAME_DELAY);
				} else {
					mZoomRunnable = null;
				}
			}
		};
		mHandler.post(mZoomRunnable);
	}

	private void zoomNow(float scale, float centerX, float centerY) {
		if (scale > MAX_ZOOM) {
			scale = MAX_ZOOM;
		}
		float oldScale = getScale();
		if (scale <= 0 || oldScale <= 0) {
			return;
		}
		if (getScaleType() != ScaleType.MATRIX) {
			setScaleType(ScaleType.MATRIX);
		}
		float deltaScale = scale / oldScale;
		// The matrix is in content coordinates, which start inside the padding.
		mSuppMatrix.postScale(deltaScale, deltaScale,
				centerX - getPaddingLeft(), centerY - getPaddingTop());
		center(true, true);
	}

	private void stopZoomAnimation() {
		if (mZoomRunnable != null) {
			mHandler.removeCallbacks(mZoomRunnable);
			mZoomRunnable = null;
		}
	}

	/**
	 * Moves the zoomed picture by (dx, dy), then pulls it back so it never leaves a gap at an
	 * edge and stays centred along a side where it is smaller than the view.
	 */
	public void postTranslateCenter(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		center(true, true);
	}

	/**
	 * Along each chosen axis, centres a picture smaller than the view, and otherwise moves it
	 * so that it covers the view from edge to edge.
	 */
	private void center(boolean horizontal, boolean vertical) {
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0
				|| d.getIntrinsicHeight() <= 0) {
			setImageMatrix(getImageViewMatrix());
			return;
		}
		mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		getImageViewMatrix().mapRect(mRect);

		float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		float deltaX = 0;
		float deltaY = 0;

		if (vertical) {
			float height = mRect.height();
			if (height < viewHeight) {
				deltaY = (viewHeight - height) / 2 - mRect.top;
			} else if (mRect.top > 0) {
				deltaY = -mRect.top;
			} else if (mRect.bottom < viewHeight) {
				deltaY = viewHeight - mRect.bottom;
			}
		}

		if (horizontal) {
			float width = mRect.width();
			if (width < viewWidth) {
				deltaX = (viewWidth - width) / 2 - mRect.left;
			} else if (mRect.left > 0) {
				deltaX = -mRect.left;
			} else if (mRect.right < viewWidth) {
				deltaX = viewWidth - mRect.right;
			}
		}

		mSuppMatrix.postTranslate(deltaX, deltaY);
		setImageMatrix(getImageViewMatrix());
	}
}
