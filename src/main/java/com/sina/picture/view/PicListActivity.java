/*
 * Shows a group's pictures as a grid of thumbnails and loads more from AutoHttpApi as the user
 * scrolls. onCreate either takes a handed batch or calls sendServer, which works out the next page
 * from how many pictures are held and starts an ImageTask. The task's result comes back through
 * onTaskComplete, which appends it to photoList and refreshes ImageGridAdapter. photoList is
 * shared by the adapter, the click handler and the paging arithmetic, while isLoading and isLast
 * decide whether scrolling may ask for more. A banner ad is loaded and follows the screen's pause,
 * resume and destroy.
 */
package com.sina.picture.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.sina.mobileads.Ad;
import cn.sina.mobileads.AdListener;
import cn.sina.mobileads.AdRequest;
import cn.sina.mobileads.view.BannerAd;

import com.sina.picture.AutoApplication;
import com.sina.picture.BaseActivity;
import com.sina.picture.R;
import com.sina.picture.domain.Group;
import com.sina.picture.domain.Picture;
import com.sina.picture.http.AutoHttpApi;
import com.sina.picture.http.ImageLoader;
import com.sina.picture.util.Constants;
import com.sina.picture.util.NotificationUtil;
import com.sina.picture.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of pictures for group "did", fetched in pages of pageSize (36). With flag FLAG_VIEWPIC the caller may
 * hand over a first batch in the "photoList" extra, and then no request is made at start.
 */
public class PicListActivity extends BaseActivity {
	public static final int REQUESTCODE = 1;
	public static final int FLAG_VIEWPIC = 1;
	public static final int FLAG_CHILDBRAND = 2;
	private GridView gridView;
	private ImageGridAdapter adapter;
	private ImageTask imageTask;
	private Context context;
	private int flag;
	/**
	 * Highest grid position that getView has bound so far.
	 */
	private int maxPosition;
	private ImageLoader imageLoader;
	/**
	 * Every picture loaded so far, in grid order. The adapter reads it directly and its size sets
	 * the next page number, so it is only appended to until onDestroy empties it.
	 */
	private ArrayList<Picture> photoList = new ArrayList<Picture>();
	private int curPage;
	/**
	 * Sent with each request, and used to spot the last page when fewer items than this come back.
	 */
	private int pageSize = 36;
	private String did;
	/**
	 * Once isLast is set, no further page is requested; nothing in this class sets it back to
	 * false.
	 */
	private boolean isLast, isGirl;
	/**
	 * When set, the picture's own img140 address is shown instead of one built from the full image
	 * URL, and the flag is passed on to ImageSwitcherActivity.
	 */
	private boolean isParse;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pic_grid_activity);
		// initView must run before any adapter is built, because ImageGridAdapter takes its
		// inflater from the context field that initView sets.
		initView();
		addListener();
		// A non-empty handed list fills the grid and skips the first request. A list that is not a
		// whole number of pages (for example 20 or 45 items) is taken as the whole set, so paging
		// stops. A missing or empty list falls through to a normal request.
		if (flag == FLAG_VIEWPIC) {
			Log.i("picListActivity", "picListActivity");
			adapter = new ImageGridAdapter();
			gridView.setAdapter(adapter);
			List<Picture> pList = (ArrayList<Picture>) getIntent()
					.getSerializableExtra("photoList");
			if (pList != null && !pList.isEmpty()) {
				if (pList.size() % pageSize != 0) {
					isLast = true;
				}
				photoList.addAll(pList);
				adapter.notifyDataSetChanged();
				return;
			}
		}
		sendServer();
	}

	private void initView() {
		context = this;
		initTitleBar();
		// Group id used for every page request and passed on to the viewer; a missing extra leaves
		// it null.
		did = getIntent().getStringExtra("did");
		gridView = (GridView) findViewById(R.id.gridview);
		imageLoader = ImageLoader.getInstance();
		// The default is FLAG_VIEWPIC when the extra is absent. FLAG_CHILDBRAND (2) makes ImageTask call
		// getCarPhotoList instead of getPhotoList.
		flag = getIntent().getIntExtra("flag", FLAG_VIEWPIC);
		isParse=getIntent().getBooleanExtra("isParse", false);
		initAd();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// A page still in flight is cancelled when the screen stops. There is no onRestart here,
		// so that page is asked for again only when a later scroll reaches the threshold, since
		// sendServer recomputes it from photoList's size.
		if (imageTask != null) {
			imageTask.cancelTask();
		}
		if (imageLoader != null) {
			imageLoader.restartThread();
		}
	}

	protected void initTitleBar() {
		super.initTitleBar();
		titleText.setVisibility(View.GONE);
		titleView.setVisibility(View.VISIBLE);
		backBtn.setVisibility(View.VISIBLE);
	}

	private void addListener() {
		gridView.setOnItemClickListener(onItemClickListener);
		gridView.setOnScrollListener(onScrollListener);
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent i = new Intent(PicListActivity.this,
					ImageSwitcherActivity.class);
			// The whole list goes along with the tapped index so the viewer can move through every
			// picture loaded so far; position indexes photoList directly.
			i.putExtra("photoList", photoList);
			i.putExtra("position", position);
			i.putExtra("isParse", isParse);
			i.putExtra("did", did);
			startActivity(i);
		}
	};

	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Paging is checked only when a scroll comes to rest, not on each onScroll callback.
			if (scrollState == SCROLL_STATE_IDLE) {
				loadNextPage(view);
				clearImageCache();
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	private void sendServer() {
		// Page numbers start at 1: 0 pictures gives page 1, 36 gives page 2, 72 gives page 3. Any
		// count that is not a whole number of pages has already set isLast, so this is not reached
		// for it through scrolling.
		curPage = photoList.size() / pageSize + 1;
		exeImageTask(did, curPage);
	}

	private void exeImageTask(String groupId, int page) {
		// Only one request runs at a time. A pending task is cancelled, and a new ImageTask is
		// built because an AsyncTask can be executed only once.
		if (imageTask != null) {
			imageTask.cancelTask();
		}
		imageTask = new ImageTask(this);
		imageTask.startTask(groupId, page, pageSize, flag);
	}

	/**
	 * Set in onPreExecute and cleared when the result arrives or the task is cancelled, so
	 * scrolling cannot start a second request meanwhile.
	 */
	private boolean isLoading = false;

	public void onTaskComplete(Group<Picture> result, Exception reason) {
		if (!isEmpty(result)) {
			isLoading = false;
			List<Picture> picInfoList = result;
			// A short page, for example 20 of 36, is taken as the last one.
			if (picInfoList.size() < pageSize) {
				isLast = true;
			}
			// The adapter is created here only if onCreate did not already create it on the flag FLAG_VIEWPIC
			// path.
			if (photoList.size() == 0 && adapter == null) {
				adapter = new ImageGridAdapter();
				gridView.setAdapter(adapter);
			}
			photoList.addAll(picInfoList);
			adapter.notifyDataSetChanged();
		} else if (reason != null) {
			// A failed request, whose exception ImageTask kept, shows a toast and also stops
			// paging, so later scrolling does not retry it.
			isLast = true;
			NotificationUtil.ToastReason(this, reason);
		} else {
			// A null or empty result with no exception means there is nothing more to load.
			isLast = true;
		}
	}

	private void clearImageCache() {
	}

	private void loadNextPage(AbsListView view) {
		int lastVisibleItem = view.getLastVisiblePosition();
		int curPage = photoList.size() / pageSize;
		int count = view.getCount();
		Log.i("test2", " lastItem:" + lastVisibleItem + " count:" + count);
		// The next page is requested once the last visible position is within a page of the end.
		// With 72 items the bound is 72 - 36 - 1 = 35, so reaching position 35 triggers it; with
		// 36 items the bound is -1, so any idle scroll does.
		if (lastVisibleItem >= count - pageSize - 1 && !isLoading && !isLast) {
			Log.i("test2", "curPage:" + curPage + " sendServer");
			sendServer();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			// clearCache empties photoList and drops the adapter's inflater. The clear below also
			// covers a screen where no adapter was ever made.
			adapter.clearCache();
			adapter = null;
		}
		if (photoList != null) {
			photoList.clear();
		}

		context = null;
		System.gc();
		if (bannerAd_page != null) {
			bannerAd_page.destroy();
		}
	}

	/**
	 * Binds photoList straight into grid cells without keeping a copy, so every change to
	 * photoList must be followed by notifyDataSetChanged.
	 */
	public class ImageGridAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		{
			// Runs when the adapter is constructed and reads the outer context, which initView
			// sets and onDestroy nulls.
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
			ViewHolder holder;
			// A new cell is inflated only when no recycled one is given; a recycled cell carries
			// its ViewHolder in its tag.
			if (convertView == null) {
				if(isGirl){
					convertView = inflater.inflate(R.layout.pic_grid_item_girl, null);
				}else{
					convertView = inflater.inflate(R.layout.pic_grid_item, null);
				}

				holder = new ViewHolder();
				holder.pic = (ImageView) convertView.findViewById(R.id.pic);
				holder.loadBar = (ProgressBar) convertView
						.findViewById(R.id.loading);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (position > maxPosition) {
				maxPosition = position;
			}
			Picture photo = photoList.get(position);
			holder.pic.setBackgroundColor(Color.LTGRAY);
			// The 140-size address is built from the full image URL, unless isParse is set, in
			// which case the picture's own img140 value is used as it is.
			String img140 = StringUtil.getImgUrlBySize(photo.getImg(), Constants.IMG_140);
			if(isParse){
				img140=photo.getImg140();
			}
			// The tag records which URL this possibly recycled cell now stands for, and
			// DisplayImage is then given the same URL.
			holder.pic.setTag(img140);
			imageLoader.DisplayImage(img140, holder.pic);
			return convertView;
		}

		public void clearCache() {
			if (photoList != null) {
				photoList.clear();
			}
			if (inflater != null) {
				inflater = null;
			}
		}

		/**
		 * Holds the cell's child views so that findViewById runs once per inflated cell.
		 */
		class ViewHolder {
			ImageView pic;
			ProgressBar loadBar;

		}
	}

	/**
	 * Fetches one page off the main thread while showing a progress dialog. It keeps its own
	 * copies of page, pageSize and flag, taken in startTask.
	 */
	private class ImageTask extends
			AsyncTask<String, String, Group<Picture>> {
		ProgressDialog pd = null;
		private AutoHttpApi mHttpApi;
		private PicListActivity mActivity;
		private Exception mReason;
		private int page, pageSize, flag;
		private String groupId;

		public ImageTask(PicListActivity activity) {
			mActivity = activity;
			AutoApplication application = (AutoApplication) mActivity
					.getApplication();
			mHttpApi = application.getAutoHttpApi();
		}

		/**
		 * Call this once per task: it stores the arguments the background step reads, then
		 * executes with no params.
		 */
		public void startTask(String groupId, int page, int pageSize, int flag) {
			this.page = page;
			this.pageSize = pageSize;
			this.groupId = groupId;
			this.flag = flag;
			execute();
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(mActivity);
			// The dialog says, in Chinese, please wait and requesting data.
			pd.setTitle("请稍候");
			pd.setMessage("正在请求数据");
			pd.show();
			isLoading = true;
		}

		@Override
		protected Group<Picture> doInBackground(String... params) {
			Group<Picture> picInfo = null;
			try {
				// Every flag other than FLAG_CHILDBRAND, FLAG_VIEWPIC included, uses getPhotoList.
				if (flag == FLAG_CHILDBRAND) {
					picInfo = mHttpApi.getCarPhotoList(groupId, "", page,
							pageSize);
				} else {
					picInfo = mHttpApi.getPhotoList(groupId, page, pageSize);
				}

			} catch (Exception e) {
				// A failure is stored rather than thrown and leaves the result null, so
				// onTaskComplete gets a null result together with the reason.
				mReason = e;
			}

			return picInfo;
		}

		@Override
		protected void onPostExecute(Group<Picture> result) {

			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			isLoading = false;
			onTaskComplete(result, mReason);
		}

		@Override
		protected void onCancelled() {
			isLoading = false;
		}

		/**
		 * The dialog goes here, while the screen's window is still there; onCancelled may come after
		 * it is gone.
		 */
		public void cancelTask() {
			if (!isCancelled())
				cancel(true);
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		}
	}
	
	/**
	 * 广告条
	 */
	protected BannerAd bannerAd_page = null;
	/**
	 * A banner is loaded only if the layout has the banner_page view. Every listener callback does
	 * nothing except a click, which opens the ad's URL with an ACTION_VIEW intent.
	 */
	private void initAd() {
			bannerAd_page = (BannerAd) findViewById(R.id.banner_page);
			if (bannerAd_page != null) {
				bannerAd_page.loadAd(new AdRequest());
				bannerAd_page.setAdListener(new AdListener() {

					@Override
					public void onReceiveAd(Ad ad) {

					}

					@Override
					public void onPresentScreen(Ad ad) {

					}

					@Override
					public void onLeaveApplication(Ad ad) {

					}

					@Override
					public void onHideBanner(Ad ad) {

					}

					@Override
					public void onFailedToReceiveAd(Ad ad,
							AdRequest.ErrorCode errorCode) {
					}

					@Override
					public void onDismissScreen(Ad ad) {

					}

					@Override
					public void onADClicked(Ad ad, String ad_url) {
						Uri uri = Uri.parse(ad_url);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					}
				});
				
				
			}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The banner is paused and resumed together with the screen.
		if (bannerAd_page != null) {
			bannerAd_page.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (bannerAd_page != null) {
			bannerAd_page.onResume();
		}
	}
}
