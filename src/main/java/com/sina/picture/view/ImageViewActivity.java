/*
 * Shows one picture full screen, taken from a Picture passed as an extra, and lets the user zoom,
 * pan and act on it. onCreate records the orientation. initView then picks the scale type, starts
 * the image load and keeps the bitmap, and addListener wires the buttons and touch handling.
 * onTouch handles a two-finger pinch itself and hands every other event to the GestureDetector,
 * whose scroll, single-tap and double-tap callbacks pan, toggle the title bar and toggle zoom. The
 * menu dialog saves the image, sets it as wallpaper, sends it by message or shares it, and
 * onDestroy restarts the loader thread and recycles the bitmap.
 */
package com.sina.picture.view;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;

import com.sina.picture.BaseActivity;
import com.sina.picture.R;
import com.sina.picture.domain.Auto;
import com.sina.picture.domain.Picture;
import com.sina.picture.http.ImageLoader;
import com.sina.picture.util.FileUtil;
import com.sina.picture.util.MenuUtil;
import com.sina.picture.widget.ImageViewTouch;

import java.io.File;

public class ImageViewActivity extends BaseActivity implements
		GestureDetector.OnGestureListener, View.OnTouchListener {

	/**
	 * Both come from the Picture extra; imageUrl is also the key passed to FileUtil.getCacheFile
	 * when saving or sending the image.
	 */
	private String imageUrl, curPhotoId;
	private ImageViewTouch imageView;
	private View backBtn, titleBar, loadBar;
	private ImageView menuBtn;

	private ImageLoader imageLoader;
	/**
	 * Last non-null bitmap delivered by the loader, either returned at once or through the
	 * callback; it is recycled in onDestroy.
	 */
	private Bitmap curBitmap;
	private GestureDetector mGestureDetector;

	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	/**
	 * DRAG is set on the first finger down, ZOOM only when a second finger lands more than 50 px
	 * away, and NONE when any finger lifts.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;

	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Read only in ZOOM mode, which is entered only when this spacing exceeds 50, so the division
	 * in ACTION_MOVE never divides by zero.
	 */
	float oldDist = 1f;
	/**
	 * Read only by initView to choose the scale type; onConfigurationChanged updates it but does
	 * not reapply the scale type.
	 */
	boolean isHorizontal = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.image_view_acitivity);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isHorizontal = true;
		} else {
			isHorizontal = false;
		}
		initView();
		addListener();
		sendServer();
	}

	private void initView() {
		imageView = (ImageViewTouch) findViewById(R.id.image);
		if (isHorizontal) {
			imageView.setScaleType(ScaleType.FIT_XY);
		} else {
			imageView.setScaleType(ScaleType.CENTER_INSIDE);
		}
		backBtn = findViewById(R.id.back);
		menuBtn = (ImageView) findViewById(R.id.menu);
		titleBar = findViewById(R.id.titlebar);
		loadBar = findViewById(R.id.loading);
		mGestureDetector = new GestureDetector(this);

		imageLoader = ImageLoader.getInstance();
		// The caller must put a Picture under "carInfo"; without it, carPhoto is null and getImg
		// throws.
		Picture carPhoto = (Picture) getIntent().getSerializableExtra("carInfo");
		imageUrl = carPhoto.getImg();
		curPhotoId = carPhoto.getPhotoId();
		Log.i("imageUrl", "imageUrl:" + imageUrl);
		loadBar.setVisibility(View.VISIBLE);
		imageView.setTag(imageUrl);
		// loadImage may return a bitmap right away or return null and deliver it later through the
		// callback; both paths hide the spinner and store the bitmap, and a null bitmap leaves the
		// spinner showing.
		Bitmap bmp = imageLoader.loadImage(imageUrl, imageView,
				new ImageLoader.ImageCallBack() {

					@Override
					public void imageLoaded(Bitmap bm, String imageUrl) {
						if (bm != null) {
							loadBar.setVisibility(View.GONE);
							curBitmap = bm;
						}
					}

				});

		if (bmp != null) {
			loadBar.setVisibility(View.GONE);
			curBitmap = bmp;
		}
	}

	private void addListener() {
		backBtn.setOnClickListener(onClickListener);
		menuBtn.setOnClickListener(onClickListener);
		imageView.setOnTouchListener(this);
		// The detector only sees events that onTouch forwards, so double taps are recognised only
		// through that path.
		mGestureDetector.setOnDoubleTapListener(onDoubleTapListener);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back: {
				finish();
			}
				break;

			case R.id.menu: {
				buildMenuDialog();
			}
				break;

			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isHorizontal = true;
		} else {
			isHorizontal = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (imageLoader != null) {
			// The shared loader is told to restart its thread before this activity's bitmap is
			// released.
			imageLoader.restartThread();
		}
		if (curBitmap != null) {
			curBitmap.recycle();
			curBitmap = null;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageViewTouch view = (ImageViewTouch) v;
		// Masking removes the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
		// match whichever finger caused them.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			mode = DRAG;
		}
			break;
		case MotionEvent.ACTION_POINTER_DOWN: {
			oldDist = spacing(event);
			Log.d("Touch1", "oldDist=" + oldDist);
			// Below 50 px the ratio newDist / oldDist changes sharply for small movements, so
			// closely placed fingers do not start a zoom.
			if (oldDist > 50f) {
				midPoint(mid, event);
				mode = ZOOM;
			}
		}
			break;
		// Lifting any finger ends ZOOM, so ACTION_MOVE never calls spacing after the second
		// pointer is gone.
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP: {

			mode = NONE;
		}
			break;

		case MotionEvent.ACTION_MOVE: {

			if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 50f) {
					// For example, oldDist 100 and newDist 150 give 1.5, while newDist 80 gives
					// 0.8, which is clamped to 1, so a pinch never zooms below the base size.
					float scale = newDist / oldDist;
					if (scale < 1) {
						scale = 1;
					}
					view.setScaleType(ScaleType.MATRIX);
					view.zoomTo(scale, mid.x, mid.y, 200f);
					// Returning here keeps zoom moves away from the detector, so a pinch does not
					// also trigger onScroll panning.
					return true;
				}
			}
		}
			break;
		}
		return mGestureDetector.onTouchEvent(event);
	}

	private void sendServer() {

	}

	/**
	 * 判断图片宽度是否大于高度
	 * 
	 * @param bm
	 * @return 图片为空或宽度大于高度时返回true
	 */
	public boolean isWidthMore(Bitmap bm) {
		// A null bitmap counts as wider. For example, 800x600 returns true and 600x600 returns
		// false.
		int w, h;
		if (bm == null) {
			return true;
		}
		w = bm.getWidth();
		h = bm.getHeight();
		return w > h;
	}

	/** Determine the space between the first two fingers */
	private float spacing(MotionEvent event) {
		// Uses pointer indices 0 and 1, so the event must carry two pointers. Fingers at (0,0) and
		// (30,40) give exactly 50, which is not enough to start a zoom.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, MotionEvent event) {
		// For example, fingers at (100,200) and (300,400) put the pivot at (200,300).
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		// Panning only happens when zoomed past 1. The distances are negated because
		// GestureDetector reports the previous position minus the current one.
		if (imageView.getScale() > 1.0f) {
			imageView.postTranslateCenter(-distanceX, -distanceY);
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Toggles zoom. At scale 1 or below it zooms to 2, otherwise it returns to 1. MATRIX is set
	 * first so the zoom is not overridden by the layout scale type.
	 */
	public void setScaleTypeBig() {
		imageView.setScaleType(ScaleType.MATRIX);
		if (imageView.getScale() <= 1f) {
			imageView.zoomTo(2);
		} else {
			imageView.zoomTo(1f);
		}
	}

	/**
	 * listener of double tap
	 */
	private GestureDetector.OnDoubleTapListener onDoubleTapListener = new GestureDetector.OnDoubleTapListener() {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Runs only for a tap the detector has confirmed is not part of a double tap, so
			// double-tap zooming does not also flip the title bar.
			if (titleBar.getVisibility() == View.GONE) {
				titleBar.setVisibility(View.VISIBLE);
			} else {
				titleBar.setVisibility(View.GONE);
			}
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			setScaleTypeBig();
			return false;
		}
	};

	private void buildMenuDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.select)
				.setItems(R.array.image_menu,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The cases follow the order of the entries in R.array.image_menu.
								switch (which) {
								case 0:// 保存
									if (FileUtil.saveImage(ImageViewActivity.this,
											FileUtil.getCacheFile(imageUrl),
											imageUrl)) {
										Toast.makeText(ImageViewActivity.this,
												"保存到sdcard下sina_auto/download文件夹中",
												Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(ImageViewActivity.this,
												"保存失败", Toast.LENGTH_SHORT).show();
									}
									break;
								case 1:// 设为壁纸
									MenuUtil.setWallpaper(
											ImageViewActivity.this, imageUrl);
									break;
								case 2:// 彩信分享
									File cacheFile = FileUtil
											.getCacheFile(imageUrl);
									Intent intent = new Intent(Intent.ACTION_SEND);
									intent.setClassName("com.android.mms",
											"com.android.mms.ui.ComposeMessageActivity");
									String url = "file://"
											+ cacheFile.getAbsolutePath();
									Log.i("url", url);
									intent.putExtra(Intent.EXTRA_STREAM,
											Uri.parse(url));
									intent.setType("image/jpeg");
									try {
										startActivity(intent);
									} catch (ActivityNotFoundException e) {
										Toast.makeText(ImageViewActivity.this, "无法打开彩信",
												Toast.LENGTH_SHORT).show();
									}
									break;
								case 3:// 分享
									Intent loginIntent = new Intent();
									// A null Auto.user means no one is logged in. The login screen
									// is opened with SEND_WEIBO, and because the request code is
									// negative no result comes back, so the user must choose share
									// again after logging in.
									if (Auto.user == null) {
										loginIntent.setClass(
												ImageViewActivity.this,
												LoginActivity.class);
										loginIntent.putExtra("flag", LoginActivity.SEND_WEIBO);
										startActivityForResult(loginIntent, -1);
									} else {
										loginIntent.setClass(ImageViewActivity.this, ShareWeiboActivity.class);
										loginIntent.putExtra("photoId",
												curPhotoId);
										loginIntent.putExtra("userPhoto","no");
										loginIntent.putExtra("imageUrl",imageUrl);
										startActivity(loginIntent);
									}
									break;
								}
							}
						}).create().show();
	}
}
