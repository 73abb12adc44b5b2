/*
 * Home screen that shows three overlapping picture cards kept in a stack whose last entry is drawn
 * on top. On creation it builds the cards and starts a full-screen ad. It then loads focus
 * pictures first from a cached JSON file and then from the network, and fetches the brand list
 * unless brand caching is already flagged. FocusImageTask reports back through onTaskComplete,
 * which fills the cards in stack order and records each picture's type for the click handler.
 * Clicking a back card brings it to the top, and clicking the top card opens the picture tabs with
 * that type.
 */
package com.sina.picture.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.sina.mobileads.Ad;
import cn.sina.mobileads.AdListener;
import cn.sina.mobileads.AdRequest;
import cn.sina.mobileads.view.FullScreenAd;

import com.sina.picture.AutoApplication;
import com.sina.picture.BaseActivity;
import com.sina.picture.R;
import com.sina.picture.domain.Auto;
import com.sina.picture.domain.Brand;
import com.sina.picture.domain.Group;
import com.sina.picture.domain.Picture;
import com.sina.picture.http.AutoHttpApi;
import com.sina.picture.http.ImageLoader;
import com.sina.picture.parser.GroupParser;
import com.sina.picture.parser.PictureParser;
import com.sina.picture.preferences.Preferences;
import com.sina.picture.util.AnimUtil;
import com.sina.picture.util.FileUtil;
import com.sina.picture.util.JsonUtil;
import com.sina.picture.util.NotificationUtil;
import com.sina.picture.util.ScreenUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity {

	protected static final String TAG = "MainActivity";
	private RelativeLayout seeImageContainer;
	private ImageView searchImage;
	private ImageView uploadImage;
	private View loadBar;
	private ImageLoader imageLoader;

	private BrandTask brandTask;
	private FocusImageTask focusImageTask;

	public static final int ROTATE_FIR = -12;
	public static final int ROTATE_SEC = -5;
	public static final int ROTATE_THR = 8;
	/**
	 * Cards with ids 1, 2 and 3, built by genImageView; iv1 starts on top.
	 */
	private ImageView iv1, iv2, iv3;
	/**
	 * Stacking order of the cards: index 0 is the bottom child of the container and index 2 the
	 * top, so both clicks and picture assignment depend on it.
	 */
	private List<ImageView> imageSort = new ArrayList<ImageView>();
	/**
	 * Picture type per card, filled in onTaskComplete and sent as the tag extra when a top card is
	 * clicked.
	 */
	private Map<ImageView, Integer> imageMap = new HashMap<ImageView, Integer>();

	protected FullScreenAd fullScreenAd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Must run before initView, which adds iv1, iv2 and iv3 to the container and would
		// otherwise add null views.
		genImageView();

		initView();
		addListener();
	}

	private void initView() {
		seeImageContainer = (RelativeLayout) findViewById(R.id.see_image);
		searchImage = (ImageView) findViewById(R.id.search_image);
		uploadImage = (ImageView) findViewById(R.id.upload_image);
		loadBar = findViewById(R.id.loading);
		
		// Added bottom to top so iv1 draws above the others; imageSort below mirrors this order.
		seeImageContainer.addView(iv3, 0);
		seeImageContainer.addView(iv2, 1);
		seeImageContainer.addView(iv1, 2);
		
		imageLoader = ImageLoader.getInstance();
		imageSort.clear();
		imageSort.add(iv3);
		imageSort.add(iv2);
		imageSort.add(iv1);
		initAD();
		// Starts with the cached copy; onTaskComplete then chains the network load.
		exePictureTask(true);
		// The brand list is fetched into the JSON cache until brand_cache is set.
		if (!Auto.BRAND_CACHE) {
			exeBrandTask();
		}
	}

	private void exePictureTask(boolean cache) {
		// Cancels any earlier run so that only the newest focus task reports back.
		if (null != focusImageTask) {
			focusImageTask.cancelTask();
		}
		focusImageTask = new FocusImageTask(this);
		focusImageTask.startTask(cache);
	}

	private void addListener() {
		seeImageContainer.setOnClickListener(this);
		searchImage.setOnClickListener(this);
		uploadImage.setOnClickListener(this);
	}

	public void onTaskStart() {

	}

	/**
	 * Results map by position onto imageSort as it stands now: with the initial order [iv3, iv2,
	 * iv1] and two pictures, iv3 and iv2 get them and iv1 keeps its old image. Errors are toasted
	 * only for the network run, so a failing cache read stays silent.
	 */
	public void onTaskComplete(Group<Picture> result, Exception exception,
			boolean cache) {
		// after the cached pictures, load fresh ones from the network
		if (cache) {
			// The cache run always chains the network run, whether or not the cache gave pictures.
			exePictureTask(false);
		}
		if (!isEmpty(result)) {
			for (int i = 0; i < imageSort.size(); i++) {
				if (i < result.size()) {
					Picture picture = result.get(i);
					imageMap.put(imageSort.get(i), picture.getType());
					imageLoader.loadRotateBitmap(imageSort.get(i),
							picture.getImg(), 1,
							new ImageLoader.ImageCallBack() {
								@Override
								public void imageLoaded(Bitmap bm, String flg) {
									// The loading bar is hidden as soon as any one card's image
									// arrives.
									loadBar.setVisibility(View.GONE);
								}
							});
				}
			}
		} else if (null != exception) {
			if (!cache) {
				NotificationUtil.ToastReason(this, exception);
			}
		}
	}

	private void exeBrandTask() {
		if (null != brandTask) {
			brandTask.cancelTask();
		}
		brandTask = new BrandTask(this);
		brandTask.startTask();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling keeps onPostExecute, and so onTaskComplete, from running on a destroyed
		// activity.
		if (null != focusImageTask) {
			focusImageTask.cancelTask();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			openConfirmDialog();

		}
		return false;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		int tag;
		// Cases 1 to 3 are the ids given to iv1, iv2 and iv3 in genImageView, not resource ids.
		switch (v.getId()) {
		case R.id.see_image:
			intent.setClass(this, ViewPicTabActivity.class);
			startActivity(intent);
			break;

		case R.id.search_image:
			intent.setClass(this, SearchPicActivity.class);
			startActivity(intent);
			break;

		case R.id.upload_image:
			intent.setClass(this, UploadPicActivity.class);
			startActivity(intent);
			break;

		case 1:
			// Only the top card (last in imageSort) opens the tab activity; a card further back is
			// moved to the top instead.
			if (imageSort.get(2) == iv1) {
				intent.setClass(this, ViewPicTabActivity.class);
				
				if (imageMap != null && imageMap.containsKey(iv1)) {
					// Passes the type of the picture loaded into this card. If no picture has
					// arrived for it yet, type 1 is used.
					tag = imageMap.get(iv1);
				} else {
					tag = 1;
				}
				intent.putExtra("tag", tag);
				
				startActivity(intent);
			} else {
				// The stack is rebuilt from scratch: iv1 moves to the end of imageSort and all
				// three views are re-added in list order. From [iv3, iv1, iv2], clicking iv1 gives
				// [iv3, iv2, iv1].
				seeImageContainer.removeAllViews();
				imageSort.remove(iv1);
				imageSort.add(iv1);
				seeImageContainer.addView(imageSort.get(0), 0);
				seeImageContainer.addView(imageSort.get(1), 1);
				seeImageContainer.addView(imageSort.get(2), 2);

				iv1.startAnimation(AnimUtil.getAlphaAnim());
			}
			break;
		case 2:
			// Same as case 1 for iv2: from [iv3, iv2, iv1] a click on iv2 yields [iv3, iv1, iv2]
			// and plays the alpha animation on it.
			if (imageSort.get(2) == iv2) {
				intent.setClass(this, ViewPicTabActivity.class);
				
				if (imageMap != null && imageMap.containsKey(iv2)) {
					tag = imageMap.get(iv2);
				} else {
					tag = 1;
				}
				intent.putExtra("tag", tag);
				
				startActivity(intent);			} else {
				seeImageContainer.removeAllViews();
				imageSort.remove(iv2);
				imageSort.add(iv2);
				seeImageContainer.addView(imageSort.get(0), 0);
				seeImageContainer.addView(imageSort.get(1), 1);
				seeImageContainer.addView(imageSort.get(2), 2);

				iv2.startAnimation(AnimUtil.getAlphaAnim());
			}
			break;
		case 3:
			// Same pattern for iv3, which starts at the bottom of the stack.
			if (imageSort.get(2) == iv3) {
				intent.setClass(this, ViewPicTabActivity.class);
				
				if (imageMap != null && imageMap.containsKey(iv3)) {
					tag = imageMap.get(iv3);
				} else {
					tag = 1;
				}
				intent.putExtra("tag", tag);
				
				startActivity(intent);			} else {
				seeImageContainer.removeAllViews();
				imageSort.remove(iv3);
				imageSort.add(iv3);
				seeImageContainer.addView(imageSort.get(0), 0);
				seeImageContainer.addView(imageSort.get(1), 1);
				seeImageContainer.addView(imageSort.get(2), 2);

				iv3.startAnimation(AnimUtil.getAlphaAnim());
			}
			break;
		default:
			break;
		}

	}

	private void genImageView() {
		// Sizes are given in dp and converted to pixels so the card layout scales with screen
		// density.
		int iv1_wd = ScreenUtil.dip2px(this, 250f);
		int iv2_wd = ScreenUtil.dip2px(this, 240f);
		int iv3_wd = ScreenUtil.dip2px(this, 240f);

		int iv1_hg = ScreenUtil.dip2px(this, 230f);
		int iv2_hg = ScreenUtil.dip2px(this, 220f);
		int iv3_hg = ScreenUtil.dip2px(this, 228f);

		int lmr_2 = ScreenUtil.dip2px(this, 105f);
		int lml_3 = ScreenUtil.dip2px(this, 95f);
		int lml_2 = ScreenUtil.dip2px(this, 90f);
		int lmt_all = ScreenUtil.dip2px(this, 15f);
		int lmt_3 = ScreenUtil.dip2px(this, 20f);

		iv1 = new ImageView(this);
		iv1.setId(1);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(iv1_wd,
				iv1_hg);
		// iv1 sits at the container's left edge, 15 dp down.
		lp.setMargins(0, lmt_all, 0, 0);
		iv1.setLayoutParams(lp);
		iv1.setTag(ROTATE_FIR);

		iv2 = new ImageView(this);
		iv2.setId(2);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(iv2_wd,
				iv2_hg);
		// lmr_2 is used as the top margin here: iv2 is offset 95 dp right and 105 dp down.
		lp2.setMargins(lml_3, lmr_2, 0, 0);
		iv2.setLayoutParams(lp2);
		iv2.setTag(ROTATE_SEC);

		iv3 = new ImageView(this);
		iv3.setId(3);
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(iv3_wd,
				iv3_hg);
		// A negative top margin of 20 dp lifts iv3 above the container's top edge, 90 dp in from
		// the left.
		lp3.setMargins(lml_2, -lmt_3, 0, 0);
		iv3.setLayoutParams(lp3);
		// Each card's tag carries one of the ROTATE values declared above.
		iv3.setTag(ROTATE_THR);

		// Cards route to this activity's onClick, where their ids 1 to 3 select the case.
		iv1.setOnClickListener(this);
		iv2.setOnClickListener(this);
		iv3.setOnClickListener(this);

	}

	public void openConfirmDialog() {
		// Captured as final so the confirm listener can reach its preferences.
		final AutoApplication application = (AutoApplication) getApplication();
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.prompt);
		builder.setMessage(R.string.exit);
		builder.setNeutralButton(R.string.cancel,
				new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						builder.create().dismiss();
					}
				});
		builder.setPositiveButton(R.string.confirm,
				new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						// Traffic counters held in Auto are written to preferences under fixed
						// keys before the activity finishes.
						Preferences.insertCache(application.getPrefs(),
								"wifi_flow_count", Auto.WIFI_FLOW);
						Preferences.insertCache(application.getPrefs(),
								"gprs_flow_count", Auto.GPRS_FLOW);
						Preferences.insertCache(application.getPrefs(),
								"gprs_month_flow_count", Auto.GPRS_MONTH_FLOW);
						builder.create().dismiss();

						MainActivity.this.finish();
					}
				});
		builder.show();
	}

	/**
	 * Fetches the brand list in the background while the loading bar is shown. A failure leaves
	 * the result null and only records the exception in mReason.
	 */
	private class BrandTask extends AsyncTask<Void, Void, Group<Brand>> {
		private MainActivity mActivity;
		private AutoHttpApi mHttpApi;
		private Exception mReason;
		private AutoApplication application;

		public BrandTask(MainActivity activity) {
			mActivity = activity;
			application = (AutoApplication) mActivity.getApplication();
			mHttpApi = application.getAutoHttpApi();
		}

		public void startTask() {
			execute();
		}

		@Override
		protected void onPreExecute() {
			loadBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Group<Brand> doInBackground(Void... params) {
			Group<Brand> result = null;
			try {
				result = mHttpApi.getBrandList();

				Log.i("test", "size:" + result);
			} catch (Exception e) {
				mReason = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Group<Brand> result) {
			loadBar.setVisibility(View.GONE);
			// Only a non-empty fetch sets the brand_cache flag; an empty or failed one writes
			// nothing.
			if (!isEmpty(result)) {
				application.getPrefs().edit()
						.putBoolean("brand_cache", true).commit();
			}
		}

		public void cancelTask() {
			if (!isCancelled()) {
				cancel(true);
			}
		}
	}

	/**
	 * Loads the focus pictures either from the cached JSON file or from the network, chosen by the
	 * cache flag. It hands the result, any exception and that flag to onTaskComplete on the UI
	 * thread.
	 */
	private class FocusImageTask extends
			AsyncTask<Void, Void, Group<Picture>> {
		private MainActivity mActivity;
		private AutoHttpApi mHttpApi;
		private Exception mReason;
		private boolean cache;

		public FocusImageTask(MainActivity activity) {
			mActivity = activity;
			AutoApplication application = (AutoApplication) mActivity
					.getApplication();
			mHttpApi = application.getAutoHttpApi();
		}

		public void startTask(boolean cache) {
			// Stored before execute so doInBackground, on the worker thread, reads the right mode.
			this.cache = cache;
			execute();
		}

		@Override
		protected void onPreExecute() {
			mActivity.onTaskStart();
		}

		@Override
		protected Group<Picture> doInBackground(Void... params) {
			Group<Picture> result = null;
			try {
				if (cache) {
					// cached copy of the focus pictures, stored under the hash of the request name
					String fileName = "" + "index_focus_3_img.php".hashCode()
							+ ".json";

					result = (Group<Picture>) JsonUtil.consume(new GroupParser(
							new PictureParser(), fileName, true),
							FileUtil.readJson(fileName));
				} else {
					result = mHttpApi.getFirstPage();
				}
			} catch (Exception e) {
				// The exception is kept for onTaskComplete while result stays null.
				mReason = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Group<Picture> result) {
			mActivity.onTaskComplete(result, mReason, cache);
		}

		public void cancelTask() {
			if (!isCancelled()) {
				cancel(true);
			}
		}
	}
	
	/**
	 * Creates the full-screen ad for a fixed position id, and its listener only logs ad events.
	 * loadAd and refreshCache are both called with the same request.
	 */
	private void initAD() {

		
		fullScreenAd = new FullScreenAd(MainActivity.this,
				"pos4f3dbdd57bc56");
		
		AdRequest adRequest = new AdRequest();
		fullScreenAd.setAdListener(new AdListener() {

			@Override
			public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
				Log.e(TAG, "ful screen ad  onFailedToReceiveAd, ErrorCode:" + errorCode);
			}

			@Override
			public void onReceiveAd(Ad ad) {
				Log.e(TAG, "ful screen ad  onReceiveAd");
			}

			@Override
			public void onADClicked(Ad ad, String clickurl) {

			}

			@Override
			public void onDismissScreen(Ad ad) {
				Log.e(TAG, "ful screen ad  onDismissScreen");
			}

			@Override
			public void onLeaveApplication(Ad ad) {
				Log.e(TAG, "ful screen ad  onLeaveApplication");
			}

			@Override
			public void onPresentScreen(Ad ad) {
				Log.e(TAG, "ful screen ad  onPresentScreen");
			}

			@Override
			public void onHideBanner(Ad ad) {
				Log.e(TAG, "ful screen ad  onHideBanner");
			}
		});
		
		fullScreenAd.loadAd(adRequest);
		fullScreenAd.refreshCache(adRequest);

	}
}
