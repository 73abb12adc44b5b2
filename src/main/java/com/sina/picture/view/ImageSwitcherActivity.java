/*
 * Full-screen picture viewer that shows one entry of a picture list at a time in an ImageSwitcher,
 * with a thumbnail Gallery strip, all driven by intent extras (list, start position, flag, paging
 * context). Each move, whether by fling, thumbnail click or a loaded page, updates curPosition and
 * curPhotoId and then calls requestBigImage. That method shows a cached full image or a smaller
 * preview, then loads the full image on bigImageLoader and keeps the result only if it is still
 * current. Flinging past the end fetches the next page through ImageTask, whose result
 * onTaskComplete appends and steps forward. onTouch handles pinch zoom itself and passes other
 * events to a GestureDetector for flings, panning, overlay toggling and double-tap zoom.
 */
package com.sina.picture.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.sina.picture.AutoApplication;
import com.sina.picture.BaseActivity;
import com.sina.picture.R;
import com.sina.picture.domain.Auto;
import com.sina.picture.domain.Group;
import com.sina.picture.domain.Picture;
import com.sina.picture.http.AutoHttpApi;
import com.sina.picture.http.ImageLoader;
import com.sina.picture.util.AnimUtil;
import com.sina.picture.util.Constants;
import com.sina.picture.util.FileUtil;
import com.sina.picture.util.MenuUtil;
import com.sina.picture.util.NotificationUtil;
import com.sina.picture.util.StringUtil;
import com.sina.picture.widget.ImageViewTouch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageSwitcherActivity extends BaseActivity implements ViewSwitcher.ViewFactory,
		GestureDetector.OnGestureListener, View.OnTouchListener {

	/**
	 * Holds the two ImageViewTouch children built by makeView; setBitmap fills the hidden one and
	 * flips to it.
	 */
	private ImageSwitcher switcher;

	/**
	 * URL of the bitmap now on screen: the full image once cached or loaded, otherwise the
	 * preview. The menu's save, wallpaper and send actions act on this URL, so before the full
	 * image arrives they use the preview.
	 */
	private String imageUrl;

	/**
	 * Group id sent with each page request.
	 */
	private String did;

	private String carType;

	/**
	 * Set once a page comes back short or empty; after that, flinging past the end only shows the
	 * toast.
	 */
	private boolean isLast;

	private GestureDetector mGestureDetector;

	private ImageTask imageTask;

	private ImageAdapter imageAdapter;

	private ImageView menuButton;

	/**
	 * Index into photoList of the picture shown; gallery selection and curPhotoId are kept in step
	 * with it.
	 */
	private int curPosition;

	private Gallery gallery;

	private View titleBar;

	private View loadBar;

	/**
	 * Comes from the intent and is shared with ImageAdapter, which reads it live, so pages
	 * appended here show up after notifyDataSetChanged.
	 */
	private List<Picture> photoList;

	/**
	 * Page size for requests; the next page number comes from photoList.size() / pageSize + 1.
	 */
	private int pageSize = 36;

	private String userPhoto;

	private TextView descText;

	private View descView;

	private View locView;

	private TextView locText;
	
	private ImageButton locMap;

	/**
	 * FLAG_VIEWPIC or FLAG_CHILDBRAND (0 when the extra is absent); it chooses the URL sizes,
	 * which overlays show, and which list request ImageTask makes.
	 */
	private int flag;

	/**
	 * Full-size URL last requested; the load callback compares against it so a late result for a
	 * picture already left is ignored.
	 */
	private String curBigImg;

	private ImageLoader imageLoader;

	/**
	 * Separate loader for full images, stopped in onStop and restarted in onRestart; thumbnails
	 * use the shared imageLoader.
	 */
	private ImageLoader bigImageLoader;
	
	/**
	 * When true, thumbnails and getImageUrl use getImg140 instead of resizing getImg.
	 */
	private boolean isParse;
	
	private String curPhotoId;
	
	/**
	 * Set by a fling so that the switcher click arriving after it does not toggle the overlays.
	 */
	private boolean isTouch;
	
	private Context context;

	private ImageView gridImage;
	
	/**
	 * Read only when the userPhoto extra is present; compared against TIME, MINE and TOPIC to
	 * choose the user-photo request.
	 */
	private int type;
	
	private String keyword;

	private static final int DRAG = 1;
	// 缩放
	private static final int ZOOM = 2;
	private static final int NONE = 0;

	/**
	 * Pinch state: DRAG after the first finger goes down, ZOOM once a second finger lands far
	 * enough away, NONE after any finger lifts.
	 */
	private int mode = NONE;

	/**
	 * Midpoint of the two fingers when the pinch starts; used as the zoom center.
	 */
	private PointF mid = new PointF();

	/** 两点的距离 */
	private float oldDist = 1f;



	public static final int UPLOAD = 1;

	/**
	 * Values of the flag extra.
	 */
	public static final int FLAG_VIEWPIC = 1;

	public static final int FLAG_CHILDBRAND = 2;

	/**
	 * A fling counts only with more than 100 px of horizontal travel and more than 200 px/s
	 * horizontal speed.
	 */
	private static final int FLING_MIN_DISTANCE = 100;
	private static final int FLING_MIN_VELOCITY = 200;
	
	/**
	 * Values of type for the user-photo requests in ImageTask.doInBackground.
	 */
	private final int TIME = 0;
	
	private final int MINE = 1;
	
	private final int TOPIC = 2;

	/**
	 * True from ImageTask.onPreExecute until onPostExecute or onCancelled, so a fling cannot start
	 * a second page request meanwhile.
	 */
	private boolean isLoading = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.image_switcher_activity);

		// initView has to run first because addListener uses the views it finds.
		initView();
		addListener();

	}

	private void initView() {
		context = this;
		// A dedicated loader for full images, kept apart from the shared thumbnail loader.
		bigImageLoader = new ImageLoader(1);
		imageLoader = ImageLoader.getInstance();
		carType = getIntent().getStringExtra("carType");
		did = getIntent().getStringExtra("did");
		gallery = (Gallery) findViewById(R.id.gallery);
		menuButton = (ImageView) findViewById(R.id.next);
		titleBar = findViewById(R.id.titlebar);
		gridImage = (ImageView) findViewById(R.id.grid);
		descText = (TextView) findViewById(R.id.desc);
		locText = (TextView) findViewById(R.id.location);
		descView = findViewById(R.id.desc_info);
		locView = findViewById(R.id.loc_info);
		locView.setVisibility(View.GONE);
		locMap = (ImageButton) findViewById(R.id.loc_map);
		mGestureDetector = new GestureDetector(this);
		switcher = (ImageSwitcher) findViewById(R.id.switcher);
		switcher.setFactory(this);
		switcher.setInAnimation(AnimUtil.inFromRightAnimation());
		switcher.setOutAnimation(AnimUtil.outToLeftAnimation());
		loadBar = findViewById(R.id.loading);
		flag = getIntent().getIntExtra("flag", 0);
		isParse = getIntent().getBooleanExtra("isParse", false);
		// photoList must be non-null and hold the position extra; otherwise the get below throws.
		photoList = (ArrayList<Picture>) getIntent().getSerializableExtra(
				"photoList");
		imageAdapter = new ImageAdapter(this);
		gallery.setAdapter(imageAdapter);
		curPosition = getIntent().getIntExtra("position", 0);
		userPhoto = getIntent().getStringExtra("userPhoto");
		if(userPhoto != null) {
			type = getIntent().getIntExtra("type", 0);
			keyword = getIntent().getStringExtra("keyword");
		}
		// setSelection does not fire the click listener, so the first full image is requested
		// directly here.
		gallery.setSelection(curPosition);
		Picture carPhoto = photoList.get(curPosition);
		curPhotoId = photoList.get(curPosition).getPhotoId();
		requestBigImage(carPhoto.getImg());
	}

	private void addListener() {
		switcher.setLongClickable(true);
		menuButton.setOnClickListener(onClickListener);
		switcher.setOnClickListener(onClickListener);
		gallery.setOnItemClickListener(onItemClickListener);
		gallery.setOnItemSelectedListener(onItemSelectedListener);
		gridImage.setOnClickListener(onClickListener);
		mGestureDetector.setOnDoubleTapListener(onDoubleTapListener);
		locMap.setOnClickListener(onClickListener);
		locText.setOnClickListener(onClickListener);
		locView.setOnClickListener(onClickListener);
	}

	/**
	 * Shows the picture for url at curPosition. With FLAG_VIEWPIC, url is used as the full image
	 * and the description and location overlays are filled; with other flags, the overlays are
	 * hidden and a sized URL is built.
	 */
	private void requestBigImage(String url) {
		String bigImg = null;
		if (flag == FLAG_VIEWPIC) {
			bigImg = url;
			descView.setVisibility(View.VISIBLE);
			locView.setVisibility(View.VISIBLE);
			String title = photoList.get(curPosition).getDesc();
			// Fixed width in pixels for the description bar.
			descView.getLayoutParams().width = 780;
			if (title != null && !title.equals("")) {
				descView.setClickable(true);
				descText.setVisibility(View.VISIBLE);
				descText.setText(title);
				descView.setVisibility(View.VISIBLE);
			} else {
				descText.setText("");
				descView.setClickable(false);
				descView.setVisibility(View.GONE);
			}
			String result = photoList.get(curPosition).getLoc();
			if (result != null && !result.equals("")) {
				// Trims the location to its district or county. For "A市B区C路", the text after 市 is
				// "B区C路", and cutting after 区 gives "B区"; without 区 it cuts after 县, and without 市
				// the whole string stays.
				int index = result.indexOf("市");
				if (index != -1) {
					result = result.substring(index + 1);
					index = result.indexOf("区");
					if (index != -1) {
						result = result.substring(0, index + 1);
					} else {
						index = result.indexOf("县");
						if (index != -1) {
							result = result.substring(0, index + 1);
						}
					}
				}
				locView.setVisibility(View.VISIBLE);
				
			} else {
				locView.setVisibility(View.GONE);
			}
			locText.setText(result);
		} else {
			// Changing userPhoto here means later page requests skip the user-photo branch in
			// ImageTask; the value is also passed on when sharing.
			userPhoto = "no";
			descView.setVisibility(View.GONE);
			// Outside FLAG_VIEWPIC the IMG_950 variant of the URL is treated as the full image.
			bigImg = StringUtil.getImgUrlBySize(url, Constants.IMG_950);
		}
		curBigImg = bigImg;

		// A cached full-size bitmap is shown at once. Otherwise a small cached version is shown
		// first (IMG_200 with extension for FLAG_VIEWPIC, else IMG_140), and the full image is loaded in
		// the background.
		Bitmap curBitmap = bigImageLoader.getImageFromCache(curBigImg, Constants.BIG_PIC);
		if (curBitmap != null) {
			imageUrl = curBigImg;
			setBitmap(curBitmap);
			setImageScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			if(flag == FLAG_VIEWPIC) {
				imageUrl = StringUtil.getImgUrlBySizeAddExt(url,
						Constants.IMG_200);
			} else {
				imageUrl = StringUtil.getImgUrlBySize(url, Constants.IMG_140);
				
			}
			// On a cache miss setBitmap still flips to the next view without setting a bitmap, so
			// that view shows whatever it still holds.
			Bitmap curBitmap1 = bigImageLoader.getImageFromCache(imageUrl, 1);
			setBitmap(curBitmap1);
	
			setImageScaleType(ImageView.ScaleType.FIT_CENTER);
			ImageViewTouch imageView = (ImageViewTouch) switcher.getNextView();
			// The full image fades over its preview instead of sliding; these animations stay set
			// until the next navigation sets slide animations again.
			switcher.setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
			switcher.setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
			loadBar.setVisibility(View.VISIBLE);
			bigImageLoader.loadImage(curBigImg, imageView,
					new ImageLoader.ImageCallBack() {
						public void imageLoaded(Bitmap bm, String imageUrl) {
							// Drops results for URLs other than the current one. A null bitmap
							// keeps the preview and centers it unscaled.
							if (curBigImg.equals(imageUrl)) {
								ImageSwitcherActivity.this.imageUrl = curBigImg;
								loadBar.setVisibility(View.GONE);
								if (bm != null) {
									setBitmap(bm);
									setImageScaleType(ImageView.ScaleType.FIT_CENTER);
								} else {
									setImageScaleType(ImageView.ScaleType.CENTER);
								}
							}
						}
					});
		}
	}

	private void requestImageList() {
		// For example, 36 pictures request page 2 and 72 request page 3; onFling only calls this
		// when the size is a multiple of pageSize.
		int curPage = photoList.size() / pageSize + 1;
		exeImageTask(did, curPage);
	}

	private void exeImageTask(String groupId, int page) {
		// Only one page request is kept; the older task is cancelled and its dialog closed. An
		// AsyncTask can run only once, so a new one is built each time.
		if (imageTask != null) {
			imageTask.cancelTask();
		}
		imageTask = new ImageTask(this);
		imageTask.startTask(groupId, page, pageSize);
	}

	/**
	 * Runs on the UI thread from ImageTask.onPostExecute with the page, or null and the exception.
	 */
	public void onTaskComplete(Group<Picture> result, Exception reason) {
		if (!isEmpty(result)) {
			List<Picture> picInfoList = result;
			// A short page means the server has no more pictures.
			if (picInfoList.size() < pageSize) {
				isLast = true;
			}
			if (photoList.size() == 0 && imageAdapter == null) {
				imageAdapter = new ImageAdapter(context);
				gallery.setAdapter(imageAdapter);
			}
			photoList.addAll(picInfoList);
			imageAdapter.notifyDataSetChanged();
			// Steps onto the first new picture, as the fling that started the request would have
			// done.
			if (curPosition < photoList.size() - 1) {
				switcher.setInAnimation(AnimUtil.inFromRightAnimation());
				switcher.setOutAnimation(AnimUtil.outToLeftAnimation());
				curPosition++;
				curPhotoId = photoList.get(curPosition).getPhotoId();
				gallery.setSelection(curPosition);
				requestBigImage(getImageUrl());
			} else {
				Toast.makeText(context, "已经是最后一张了",
						Toast.LENGTH_SHORT).show();
			}

		} else {
			// An empty result ends paging, so further flings past the end only show the toast; after
			// a failure the next fling asks for the same page again.
			if (reason != null) {
				NotificationUtil.ToastReason(this, reason);
			} else {
				isLast = true;
			}
		}
	}

	/**
	 * Uses getImg140 when isParse is set, else getImg; called from onTaskComplete.
	 */
	public String getImageUrl() {
		String imageUrl = null;
		if (isParse) {
			imageUrl = photoList.get(curPosition).getImg140();
		} else {
			imageUrl = photoList.get(curPosition).getImg();
		}
		return imageUrl;
	}

	private void setImageScaleType(ImageView.ScaleType scaleType) {
		// After showNext the current view is the one just shown, so the scale type applies to the
		// new picture.
		ImageViewTouch curImage = (ImageViewTouch) switcher.getCurrentView();
		curImage.setScaleType(scaleType);

	}

	/**
	 * Attached to the in-animation by setBitmap. When a switch finishes, the view that left gets
	 * its bitmap cleared and a GC is requested, so only the picture on screen keeps a bitmap.
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			((ImageViewTouch) switcher.getNextView()).setImageBitmap(null);
			System.gc();
		}
	};

	/**
	 * Loads bm into the hidden view and flips to it; a null bm flips without changing that view.
	 * The listener is attached again each time because navigation installs new animation objects.
	 */
	public void setBitmap(Bitmap bm) {
		ImageViewTouch nextImage = (ImageViewTouch) switcher.getNextView();
		if (bm != null) {
			nextImage.setImageBitmap(bm);
		}
		Animation inAnim = switcher.getInAnimation();
		if (inAnim != null) {
			inAnim.setAnimationListener(animationListener);
		}

		switcher.showNext();

	}

	/**
	 * Double-tap zoom toggle: a scale of 1 or less goes to 2x, anything larger goes back to 1x.
	 * MATRIX is needed so the zoom matrix is used instead of fitting.
	 */
	public void setScaleTypeBig() {
		ImageViewTouch imageView = (ImageViewTouch) switcher.getCurrentView();
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		if (imageView.getScale() <= 1) {
			imageView.zoomTo(2.0f);
		} else {
			imageView.zoomTo(1f);
		}
	}

	public boolean isWidthMore(Bitmap bm) {
		// A null bitmap counts as wider than tall.
		return bm == null || bm.getWidth() > bm.getHeight() ? true : false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * ImageSwitcher calls this once for each child it creates; each child sends its touches to
	 * onTouch so pinch and gestures work on both.
	 */
	public View makeView() {
		ImageViewTouch i = new ImageViewTouch(this);
		i.setOnTouchListener(this);
		i.setBackgroundColor(Color.BLACK);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return i;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops the page request and its dialog, and the full-image loader thread, while the
		// screen is hidden.
		if (imageTask != null) {
			imageTask.cancelTask();
		}
		if (bigImageLoader != null) {
			bigImageLoader.stopThread();
		}
		if(imageLoader != null) {
			imageLoader.restartThread();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop stopped the full-image loader's thread; the screen shown again needs it back.
		bigImageLoader.restartThread();
	}

	/**
	 * Returning true on down keeps the rest of the gesture coming, so fling and scroll can be
	 * detected.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		ImageViewTouch imageView = (ImageViewTouch) switcher.getCurrentView();
		// While zoomed in, horizontal drags pan the picture instead of changing it.
		if (imageView.getScale() > 1) {
			return false;
		}
		Log.i("test2", "action e1:" + e1.getAction() + " e2:" + e2.getAction());
		// Finger moved left: next picture. For example, down at x=400 and up at x=250 is 150 px,
		// past the 100 px minimum.
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			isTouch = true;
			if (curPosition < photoList.size() - 1) {
				loadBar.setVisibility(View.GONE);

				switcher.setInAnimation(AnimUtil.inFromRightAnimation());
				switcher.setOutAnimation(AnimUtil.outToLeftAnimation());

				curPosition++;
				curPhotoId = photoList.get(curPosition).getPhotoId();
				requestBigImage(photoList.get(curPosition).getImg());
				gallery.setSelection(curPosition);
			} else {
				// At the end, a page is requested only when none is loading, the end is not yet
				// known, and the size is a nonzero multiple of 36. For example, 72 requests page 3
				// while 50 shows the toast; while a load is running nothing happens.
				if(!isLoading && !isLast &&photoList.size()>=pageSize && photoList.size() % pageSize == 0) {
					requestImageList();
				} else if(isLast|| photoList.size()<pageSize || photoList.size() % pageSize != 0){
					Toast.makeText(context, "已经是最后一张了",
							Toast.LENGTH_SHORT).show();
				}
			}
		} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			isTouch = true;
			// Finger moved right: previous picture, or a toast at the first.
			if (curPosition > 0) {
				loadBar.setVisibility(View.GONE);
				switcher.setInAnimation(AnimUtil.inFromLeftAnimation());
				switcher.setOutAnimation(AnimUtil.outToRightAnimation());

				curPosition--;
				curPhotoId = photoList.get(curPosition).getPhotoId();
				requestBigImage(photoList.get(curPosition).getImg());
				gallery.setSelection(curPosition);
			} else {
				Toast.makeText(context, "已经是第一张了",
						Toast.LENGTH_SHORT).show();
			}
		}
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		ImageViewTouch imageView = (ImageViewTouch) switcher.getCurrentView();
		if (imageView.getScale() > 1) {

			// distanceX and distanceY are the previous position minus the new one, so negating
			// them moves the picture with the finger.
			imageView.postTranslateCenter(-distanceX, -distanceY);
		}
		return true;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onTouch(View v, MotionEvent event) {

		ImageViewTouch view = (ImageViewTouch) v;
		// Masking strips the pointer index so second-finger events match ACTION_POINTER_DOWN and
		// ACTION_POINTER_UP.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// 主点按下
		case MotionEvent.ACTION_DOWN:
			mode = DRAG;
			break;
		// 副点按下
		case MotionEvent.ACTION_POINTER_DOWN:
			Log.i("point", "X0:" + event.getX(0) + "Y0:" + event.getY(0));
			Log.i("point", "X1:" + event.getX(1) + "Y1:" + event.getY(1));
			
			oldDist = spacing(event);
			Log.d("Touch1", "oldDist=" + oldDist);
			// Fingers 50 px apart or closer do not start a pinch, since the distance would be too
			// unstable to divide by.
			if (oldDist > 50f) {
				midPoint(mid, event);
				Log.d("Touch", "mid:" + mid.x + ":" + mid.y);
				mode = ZOOM;
			}
			break;
		// 提起按下即将松开
		case MotionEvent.ACTION_POINTER_UP:

		case MotionEvent.ACTION_UP:
			// Lifting any finger ends the pinch, because ACTION_POINTER_UP falls through to here.
			mode = NONE;
			break;
		// 移动
		case MotionEvent.ACTION_MOVE:
			if (mode == ZOOM) {
				float newDist = spacing(event);
				Log.d("Touch", "newDist=" + newDist + "   " + (newDist/oldDist));
				if (newDist > 50f) {
					// Scale is the new spacing over the starting spacing, clamped at 1. For
					// example, 100 px growing to 150 px gives 1.5, while pinching inward stays at
					// 1.
					float scale = newDist / oldDist;
					if (scale < 1) {
						scale = 1;
					}
					view.setScaleType(ImageView.ScaleType.MATRIX);
					view.zoomTo(scale, mid.x, mid.y, 200f);
					// a pinch zoom consumes the event without the gesture detector
					return true;
				}
			}
			break;

		}

		Log.i("test", "gesture");
		// Every event not used by the pinch, including downs and ups, goes to the gesture detector
		// for flings, scrolls and taps.
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Thumbnail adapter over photoList; position is both index and id.
	 */
	protected class ImageAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public ImageAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return photoList.size();
		}

		public Object getItem(int position) {
			return photoList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.pic_grid_item, null);

				// Creates a ViewHolder and stores a reference to the image
				// view we want to bind data to.
				viewHolder = new ViewHolder();
				viewHolder.pic = (ImageView) convertView.findViewById(R.id.pic);
				convertView.setTag(viewHolder);
			} else {
				// Get the ViewHolder back to get fast access to the ImageView.
				Log.i("test", convertView.getTag().getClass().getSimpleName());
				// A recycled view whose tag is not a ViewHolder gets a new holder built from its
				// own R.id.pic.
				if (convertView.getTag() instanceof ViewHolder) {
					viewHolder = (ViewHolder) convertView.getTag();
				} else {
					viewHolder = new ViewHolder();
					viewHolder.pic = (ImageView) convertView
							.findViewById(R.id.pic);
					convertView.setTag(viewHolder);
				}
			}
			Picture photo = photoList.get(position);
			String thumbUrl;
			// Same sizing rule as the preview in requestBigImage, except that isParse switches to
			// getImg140.
			if (flag == FLAG_VIEWPIC) {
				thumbUrl = StringUtil.getImgUrlBySizeAddExt(photo
						.getImg(), Constants.IMG_200);
			} else {
				thumbUrl = StringUtil.getImgUrlBySize(photo.getImg(),
						Constants.IMG_140);
				if(isParse) {
					thumbUrl = photo.getImg140();
				}
			}
			viewHolder.pic.setTag(thumbUrl);
			imageLoader.DisplayImage(thumbUrl, viewHolder.pic);
			return convertView;
		}

		class ViewHolder {
			ImageView pic;
		}

		/**
		 * Called from onDestroy; after this, getView cannot inflate new rows.
		 */
		public void clearCache() {
			if (inflater != null) {
				inflater = null;
			}
		}

	}

	/**
	 * One-shot background request for a page of pictures. It keeps its own page, size and group
	 * id, and shows a progress dialog while it runs.
	 */
	private class ImageTask extends AsyncTask<String, String, Group<Picture>> {
		private AutoHttpApi mHttpApi;
		private ImageSwitcherActivity mActivity;
		private Exception mReason;
		private int pageSize;
		private int page;
		private String groupId;
		ProgressDialog pd = null;

		public ImageTask(ImageSwitcherActivity activity) {
			mActivity = activity;

			AutoApplication application = (AutoApplication) mActivity
					.getApplication();
			mHttpApi = application.getAutoHttpApi();
		}

		public void startTask(String groupId, int page, int pageSize) {
			this.page = page;
			this.pageSize = pageSize;
			this.groupId = groupId;
			// execute gets no arguments; doInBackground reads the fields set above.
			execute();
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(mActivity);
			pd.setTitle("请稍候");
			pd.setMessage("正在请求数据");
			pd.show();
			// Set on the UI thread before the background work starts, so onFling sees it at once.
			isLoading = true;
		}

		@Override
		protected Group<Picture> doInBackground(String... params) {
			Group<Picture> group = null;
			try {
				// FLAG_CHILDBRAND asks for the car-type list. Otherwise, userPhoto "yes" picks a
				// list by type, and a type outside TIME, MINE and TOPIC returns null, which
				// onTaskComplete treats as the end. Any other case asks for the group list.
				if (flag == FLAG_CHILDBRAND) {
					group = mHttpApi.getCarPhotoList(groupId, carType,
							page, pageSize);
				} else {
					if ("yes".equals(userPhoto)) {
						switch (type) {
						case TIME:
							group = mHttpApi.getPhotoListByTime(page, pageSize);
							break;
						case MINE:
							group = mHttpApi.getPhotoListByMine(page, pageSize);
							break;
						case TOPIC:
							group = mHttpApi.getPhotoListByTopic(keyword, page, pageSize);
							break;
						}
					} else {
						group = mHttpApi.getPhotoList(groupId, page,
								pageSize);
					}
				}
			} catch (Exception e) {
				// The exception is kept and the group stays null; onTaskComplete then shows the
				// reason instead of ending paging.
				mReason = e;
			}

			return group;
		}

		@Override
		protected void onPostExecute(Group<Picture> result) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			// onPostExecute runs only for tasks that were not cancelled, so both exits clear
			// isLoading.
			isLoading = false;
			onTaskComplete(result, mReason);
		}

		@Override
		protected void onCancelled() {
			isLoading = false;
		}

		/**
		 * Cancel the current <code>ImageTask</code>. The dialog goes here, while the screen's window
		 * is still there; onCancelled may come after it is gone.
		 */
		public void cancelTask() {
			if (!isCancelled()) {
				// true interrupts the background thread if it is running.
				cancel(true);
			}
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears both children's bitmaps and drops the adapter's inflater when the screen is
		// destroyed.
		ImageViewTouch nextImage = (ImageViewTouch) switcher.getNextView();
		ImageViewTouch curImage = (ImageViewTouch) switcher.getCurrentView();
		nextImage.setImageBitmap(null);
		curImage.setImageBitmap(null);
		if(imageAdapter != null) {
			imageAdapter.clearCache();
			imageAdapter = null;
		}
		
		System.gc();
	}
	
	/**
	 * Distance between the first two pointers; for example, (0,0) and (30,40) give 50, which does
	 * not pass the 50 px pinch threshold.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	
	/**
	 * Writes the average of the first two pointers into point, reusing the PointF.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
	private GestureDetector.OnDoubleTapListener onDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if(flag==FLAG_VIEWPIC) {
				if(titleBar.getVisibility() == View.GONE) {
					titleBar.setVisibility(View.VISIBLE);
					String result = photoList.get(curPosition).getLoc();
					if (result != null && !result.equals("")) {
						locView.setVisibility(View.VISIBLE);
						
					} else {
						locView.setVisibility(View.GONE);
					}
				} else {
					titleBar.setVisibility(View.GONE);
					locView.setVisibility(View.GONE);
				}
				if(descView.getVisibility() == View.GONE) {
					descView.setVisibility(View.VISIBLE);
				} else {
					descView.setVisibility(View.GONE);
				}
				if(gallery.getVisibility() == View.GONE) {
					gallery.setVisibility(View.VISIBLE);
				} else {
					gallery.setVisibility(View.GONE);
				}
			} else {
				descView.setVisibility(View.GONE);
				locView.setVisibility(View.GONE);;
				if(titleBar.getVisibility() == View.GONE) {
					titleBar.setVisibility(View.VISIBLE);
				} else {
					titleBar.setVisibility(View.GONE);
				}
				if(gallery.getVisibility() == View.GONE) {
					gallery.setVisibility(View.VISIBLE);
				} else {
					gallery.setVisibility(View.GONE);
				}
			}
			return false;
		}
		
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Double tap switches between 1x and 2x; see setScaleTypeBig.
			setScaleTypeBig();
			return false;
		}
	};
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			loadBar.setVisibility(View.GONE);
			// A click on the picture already shown does nothing; otherwise the slide direction
			// follows whether the thumbnail is to the right or the left.
			if (curPosition != position) {
				Picture carPhoto = (Picture) parent.getAdapter().getItem(
						position);

				if (position > curPosition) {
					switcher.setInAnimation(AnimUtil.inFromRightAnimation());
					switcher.setOutAnimation(AnimUtil.outToLeftAnimation());
				} else {
					switcher.setInAnimation(AnimUtil.inFromLeftAnimation());
					switcher.setOutAnimation(AnimUtil.outToRightAnimation());

				}
				curPosition = position;
				curPhotoId = photoList.get(curPosition).getPhotoId();
				requestBigImage(carPhoto.getImg());
			}
		}
	};

	private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		public void onNothingSelected(AdapterView<?> parent) {
		}

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
		}

	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.loc_info:	
			case R.id.location:
			case R.id.loc_map:
				// The gps value is split on "_" and opened in a maps web page only when it has
				// exactly two parts; empty or other shapes do nothing.
				String gps = photoList.get(curPosition).getGps();
				if (gps != null && !gps.equals("")) {
					String[] locInfo = gps.split("_");
					if (locInfo != null && locInfo.length == 2) {
						Intent i = new Intent(
								android.content.Intent.ACTION_VIEW,
								Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
										+ locInfo[0] + "," + locInfo[1]));
								context.startActivity(i);
					}
				}
				break;
			case R.id.grid:
				finish();
				break;
			case R.id.next:
				createMenu();
				break;
			case R.id.switcher:
				// A click that follows a fling is swallowed once and the flag is reset.
				if(isTouch) {
					isTouch = false;
					return;
				}
				if(titleBar.getVisibility() == View.GONE) {
					titleBar.setVisibility(View.VISIBLE);
				} else {
					titleBar.setVisibility(View.GONE);
				}
				if(descView.getVisibility() == View.GONE) {
					descView.setVisibility(View.VISIBLE);
				} else {
					descView.setVisibility(View.GONE);
				}
				if(locView.getVisibility() == View.GONE) {
					locView.setVisibility(View.VISIBLE);
				} else {
					locView.setVisibility(View.GONE);
				}
				if(gallery.getVisibility() == View.GONE) {
					gallery.setVisibility(View.VISIBLE);
				} else {
					gallery.setVisibility(View.GONE);
				}
				break;
			}
		}
	};
	
	/**
	 * Menu items by position: 0 saves the cached file for imageUrl, 1 sets it as wallpaper, 2
	 * sends the cached file as an image/jpeg stream by file URI, and 3 shares the photo. All of
	 * these use imageUrl, which is still the preview until the full image has loaded.
	 */
	public void createMenu() {
		new AlertDialog.Builder(context)
				.setTitle(R.string.select)
				.setItems(R.array.image_menu,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									if (FileUtil.saveImage(context, FileUtil
											.getCacheFile(imageUrl), imageUrl)) {
										Toast
												.makeText(
														context,
														"保存到sdcard下sina_auto/download文件夹中",
														Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(context, "保存失败",
												Toast.LENGTH_SHORT).show();
									}
									break;
								case 1:
									MenuUtil.setWallpaper(
											ImageSwitcherActivity.this,
											imageUrl);
									break;
								case 2:
									File file = FileUtil.getCacheFile(imageUrl);
									Intent intent = new Intent(
											Intent.ACTION_SEND);
									String url = "file://"
											+ file.getAbsolutePath();
									Log.i("url", url);
									intent.putExtra(Intent.EXTRA_STREAM, Uri
											.parse(url));
									intent.setType("image/jpeg");
									startActivity(intent);
									break;
								case 3:
									Intent intent2 = new Intent();

									// Without a logged-in user, sharing first opens the login
									// screen with flag SEND_WEIBO; otherwise it shares the current photo id
									// and full-size URL.
									if (Auto.user == null) {
										intent2
												.setClass(
														ImageSwitcherActivity.this,
														LoginActivity.class);
										intent2.putExtra("flag", LoginActivity.SEND_WEIBO);
										startActivityForResult(intent2,
												Activity.RESULT_OK);
									} else {
										intent2.setClass(
												ImageSwitcherActivity.this,
												ShareWeiboActivity.class);
										intent2.putExtra("photoId", curPhotoId);
										intent2.putExtra("userPhoto", userPhoto);
										intent2.putExtra("imageUrl", curBigImg);
										startActivity(intent2);
									}
									break;
								}
							}
						}).create().show();
	}
	
	protected boolean checkGoogleMap() {
		 
		boolean isInstallGMap = false;
		// Looks for the maps app among installed packages; packages without a versionName are
		// skipped.
		List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
		PackageInfo p = packs.get(i);
		if (p.versionName == null) {
		continue;
		}
		if("com.google.android.apps.maps".equals(p.packageName)){
			isInstallGMap = true;
			break;
		}
		}
		return isInstallGMap;
	}

}
