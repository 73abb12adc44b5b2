/*
 * An abstract tab activity that shows a paged list of pictures below a banner ad and a gallery of
 * focus images, for the picture type the subclass returns from getType. onCreate builds the views
 * and starts two AsyncTasks: PictureTask for list pages and FocusImageTask for the gallery. Each
 * first reads JSON through FileUtil.readJson under a key built from the type, then starts a
 * network run of itself when done, so cached content shows first and fresh content replaces it.
 * PictureTask reports to onTaskStart and onTaskComplete, which keep isLoading, isLast and
 * isRefresh in step with picInfoList; loadNextPage reads those flags when scrolling stops. The
 * parent activity owns the refresh button and its spinner; onResume makes this tab their click
 * listener, and onStop cancels both tasks.
 */
package com.sina.picture.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sina.mobileads.Ad;
import cn.sina.mobileads.AdListener;
import cn.sina.mobileads.AdRequest;
import cn.sina.mobileads.AdSize;
import cn.sina.mobileads.view.BannerAd;

import com.sina.picture.AutoApplication;
import com.sina.picture.BaseActivity;
import com.sina.picture.R;
import com.sina.picture.domain.Group;
import com.sina.picture.domain.Picture;
import com.sina.picture.http.AutoHttpApi;
import com.sina.picture.http.ImageLoader;
import com.sina.picture.parser.GroupParser;
import com.sina.picture.parser.PictureParser;
import com.sina.picture.util.Constants;
import com.sina.picture.util.FileUtil;
import com.sina.picture.util.JsonUtil;
import com.sina.picture.util.NotificationUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页推荐列表类
 */
abstract public class ViewPicBaseActivity extends BaseActivity implements View.OnTouchListener,
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener, View.OnClickListener, AdapterView.OnItemSelectedListener {

	/** 列表操作句柄 */
	private ListView listView;
	/** 画册中的图片列表 */
	private List<Picture> picInfoList = new ArrayList<Picture>();

	/**
	 * Rows asked of the server per page; also used to number the next page and to spot the last
	 * one, since a result shorter than this ends paging.
	 */
	private int pageSize = 30;
	// 是否已经加载结束
	private boolean isLast = false;

	// 加载分页图片
	private View nextPage;

	// 系统服务的加载动画
	private View progressBar;

	// 加载图片列表的动画
	private View loadBar;

	// 布局充气服务
	private LayoutInflater inflater;

	/**
	 * Set to this in initView and nulled in onDestroy; FocusImageTask uses it to create the
	 * switch-button ImageViews.
	 */
	private Context context;

	// 推荐列表Adatper
	private PictureAdapter picInfoAdapter;
	
	// 图片切换适配器
	private ImageGalleryAdatper imageAdapter;

	// 刷新图片标识
	private View refresh;

	// 是否刷新标识
	private boolean isRefresh;

	// 图片采集器
	private ImageLoader imageLoader;

	// 重新加载功能
	private PictureTask pictureTask;

	// 重新加载功能
	private FocusImageTask focusImageTask;
	
	/**
	 * Second header row of the list, holding the gallery, its title text and the switch-button
	 * container.
	 */
	private View headerView;
	
	private Gallery gallery;
	
	private TextView imageTitle;
	/**
	 * 画册中的首页推荐部分图列表
	 */
	private List<Picture> picInfoHeaderList = new ArrayList<Picture>();
	// 保存当前图片选择按钮的图片
	private ImageView mSelectedSwitchButton;	
	
	/**
	 * Holds one ImageView per focus picture in the same order as the gallery, so a gallery
	 * position is also a child index here.
	 */
	private LinearLayout mSwithBtnContainer;

	protected Button backBtn;
	protected Button goBtn;
	protected TextView titleText;
	/**
	 * Wrapped in a RelativeLayout and added as the first header row of the list.
	 */
	protected BannerAd bannerAd_page = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_pic_list);
		initView();
		addListener();

	}

	/**
	 * 得到画册类型
	 * 
	 */
	abstract public int getType();

	/**
	 * 初始化页面内容布局
	 * 
	 */
	private void initView() {
		context = this;
		inflater = LayoutInflater.from(context);
		// Both views are looked up in the parent activity's layout, so this activity must be
		// hosted by a parent whose layout has these ids.
		refresh = getParent().findViewById(R.id.upload_logo);
		progressBar = getParent().findViewById(R.id.progress);
		listView = (ListView) findViewById(R.id.recommend_list);
		listView.setFastScrollEnabled(false);
		loadBar = findViewById(R.id.loading);

		// 显示加载更多图片
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated once and reused; showLoading adds it as a footer and removes it again.
		nextPage = inflater.inflate(R.layout.next_page, null);
		// 图片切换
		headerView = inflater.inflate(R.layout.image_switcher_header, null);		
		gallery = (Gallery) headerView.findViewById(R.id.gallery);
		imageTitle = (TextView) headerView.findViewById(R.id.image_focus_info);
		mSwithBtnContainer = (LinearLayout) headerView.findViewById(R.id.switcherbtn_container);

		// The ad row is added first and the gallery header second, so list positions 0 and 1 are
		// headers and picture rows start at position 2.
		initAd();
		RelativeLayout layout =  new RelativeLayout(this);
		layout.addView(bannerAd_page);
		listView.addHeaderView(layout);
		listView.addHeaderView(headerView);
		
		imageLoader = ImageLoader.getInstance();
		// Both loads start from the cache; each completion then chains a network load of the same
		// data.
		exePictureTask(1,true);
		exeFocusTask(true);
	}

	private void addListener() {
		listView.setOnItemClickListener(this);
		// 设置listView滑动时间监听器
		listView.setOnScrollListener(this);
		gallery.setOnItemClickListener(this);
		gallery.setOnItemSelectedListener(this);		
		gallery.setOnTouchListener(this);
		// refresh is the parent's button: onResume makes this tab its listener.

	}

	/*
	 * 加载画册图片列表里的图片
	 */
	private void exePictureTask(int page,boolean cache) {
		// At most one PictureTask runs at a time: any earlier one is cancelled before a new
		// instance replaces it, because an AsyncTask can be executed only once.
		if (pictureTask != null) {
			pictureTask.cancelTask();
		}
		pictureTask = new PictureTask(this);
		pictureTask.startTask(page,cache);
	}
	
	/*
	 * 加载画册首页最上方切换图片
	 */	
	private void exeFocusTask(boolean cache) {
		if (focusImageTask != null) {
			focusImageTask.cancelTask();
		}
		focusImageTask = new FocusImageTask(this);
		focusImageTask.startTask(cache);
	}

	/**
	 * 任务前的准备，显示动画
	 * 
	 * @param page
	 *            页码
	 */
	public void onTaskStart(int page) {
		// This is set here in onPreExecute and cleared in PictureTask.onPostExecute, or in its
		// onCancelled when onStop cancels it. It blocks loadNextPage from starting a second page
		// while one is in flight.
		isLoading = true;
		// A page-1 load shows the center loading view only when it is not a user refresh and the
		// list is still empty; later pages show the footer instead.
		if (page == 1) {
			if (!isRefresh && (picInfoList == null || picInfoList.isEmpty()))
				loadBar.setVisibility(View.VISIBLE);
		} else {
			showLoading(true);
		}
	}

	/**
	 * 取得画册推荐的图片列表，并显示到页面上
	 * 
	 * @param result
	 *            图片列表结果
	 * @param reason
	 *            获取失败原因
	 * @param page
	 *            当前页，如果是第一页，应情况已有列表，重新显示获取到的第一页
	 * @param cache
	 *            从缓存读取返回true
	 */
	public void onTaskComplete(Group<Picture> result, Exception reason, int page,
			boolean cache) {
		// A page-1 result replaces the whole list: a fresh adapter is set, the old rows are cleared
		// and paging starts again before the new ones are added. Later pages are appended and only
		// drop the "loading more" footer. An empty network result ends paging; a failed one, or an
		// empty cache read, leaves the current rows in place.
		if (result != null && !(cache && isEmpty(result))) {
			if (page == 1) {
				endRefresh();
				picInfoAdapter = new PictureAdapter();
				listView.setAdapter(picInfoAdapter);
				picInfoList.clear();
				isLast = false;
			} else {
				showLoading(false);
			}
			isRefresh = false;
			if (isEmpty(result)) {
				isLast = true;
				return;
			}
			// With pageSize 30, a page of 12 rows sets isLast, so loadNextPage asks for no further
			// pages.
			if (result.size() < pageSize)
				isLast = true;
			picInfoList.addAll(result);
			if (picInfoAdapter != null)
				picInfoAdapter.notifyDataSetChanged();
		} else if (reason != null) {
			// A failed cache read stays silent; the network run started below reports its own
			// error.
			if (!cache) {
				NotificationUtil.ToastReason(this, reason);
				isLast = true;
				showLoading(false);
				endRefresh();
			}
		}
		// Runs after every cache read, whether it gave rows, nothing or an exception, so page 1 is
		// always fetched again from the network.
		if (cache) {
			exePictureTask(1, false);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		((ViewPicTabActivity) getParent()).hiddenMenu();
		return false;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The gallery position indexes picInfoHeaderList and the switch-button container alike.
		Picture picInfo = (Picture) parent.getAdapter().getItem(position);
		imageTitle.setText(picInfo.getName());
		setSelectedSwitchBtn(position);
	}
	
	private void setSelectedSwitchBtn(int index) {
		// Clears the previous button first so only the button for the current picture stays
		// selected.
		if (mSelectedSwitchButton != null) {
			mSelectedSwitchButton.setSelected(false);
		}
		mSelectedSwitchButton = (ImageView) mSwithBtnContainer.getChildAt(index);
		mSelectedSwitchButton.setSelected(true);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// This handler serves both the list and the gallery; for the list the adapter wraps
		// PictureAdapter with the header and footer rows, which were added with null data and so
		// give null here.
		Picture picInfo = (Picture) parent.getAdapter().getItem(position);
		// The two header rows hold no picture.
		if (picInfo == null) {
			return;
		}

		Intent intent = new Intent(this, ImageSwitcherViewPicActivity.class);
		// Only type 4 passes the isParse extra to the next screen.
		if (getType() == 4) {
			intent.putExtra("isParse", true);
		}

		intent.putExtra("picInfo", picInfo);
		intent.putExtra("did", picInfo.getGroupId());

		startActivity(intent);

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A fling hides the parent's menu; coming to rest may load the next page.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			((ViewPicTabActivity) getParent()).hiddenMenu();
		}
		if (scrollState == SCROLL_STATE_IDLE) {
			loadNextPage(view);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.upload_logo:
			// The refresh button stays hidden and its progress shown until a page-1 result arrives
			// or fails in onTaskComplete. isRefresh keeps the center loading view hidden meanwhile.
			refresh.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			isRefresh = true;
			if (imageAdapter != null) {
				imageAdapter.notifyDataSetChanged();
			}
			exeFocusTask(false);
			exePictureTask(1, false);
			break;
		}
	}

	/**
	 * 加载下一页图片
	 * 
	 * @param view
	 *            当前页面
	 */
	private void loadNextPage(AbsListView view) {

		int lastVisibleItem = view.getLastVisiblePosition();
		int count = view.getCount();
		// The item count includes the two header rows and any footer. With 30 rows the count is 32
		// and the threshold 32 - 30 - 1 = 1, so almost any stop loads more; with 60 rows the
		// threshold is 31.
		if (lastVisibleItem >= count - pageSize - 1 && !isLoading && !isLast) {
			// With 30 rows this gives page 2, with 60 rows page 3. A row count that is not a
			// multiple of pageSize comes only from a short page, which already set isLast, so no
			// page is fetched twice.
			int page = picInfoList.size() / pageSize + 1;
			exePictureTask(page,false);
		}

	}
	/**
	 * True from a PictureTask's onPreExecute until its result or cancellation is handled.
	 */
	private boolean isLoading = false;
	
	/**
	 * 显示加载下一页的“正在加载”
	 * 
	 * @param show
	 *            是否显示
	 */
	private void showLoading(boolean show) {
		// The footer is added as not selectable, and each add is paired with a removal when that
		// page finishes, fails or is cancelled.
		if (show)
			listView.addFooterView(nextPage, null, false);
		else
			listView.removeFooterView(nextPage);
	}

	/**
	 * A page-1 load is over: the loading view and the spinner go, and the refresh button is back.
	 */
	private void endRefresh() {
		loadBar.setVisibility(View.GONE);
		refresh.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}
	


	@Override
	protected void onStop() {
		super.onStop();
		// Both task fields are nulled after cancelling; PictureTask.onCancelled sees the null
		// field and treats the cancel as a stop rather than a replacement.
		if (focusImageTask != null) {
			Log.i("maomao","focusImageTask cancel");
			focusImageTask.cancelTask();
			focusImageTask = null;
		}
		if(pictureTask != null){
			Log.i("maomao","pictureTask cancel");
			pictureTask.cancelTask();
			pictureTask = null;
		}
		if (imageLoader != null) {
			imageLoader.restartThread();
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the adapters and the loader, clears both picture lists and destroys the banner ad.
		super.onDestroy();
		Log.i("destroy","recommandListActivity");		
		if(imageAdapter != null){
			imageAdapter = null;
		}
		if (picInfoAdapter != null) {
			picInfoAdapter = null;
		}
		if (imageLoader != null) {
			imageLoader = null;
		}
		if (picInfoList != null) {
			picInfoList.clear();
		}
		if(picInfoHeaderList != null){
			picInfoHeaderList.clear();
		}
		context = null;
		System.gc();

		if (bannerAd_page != null)
			bannerAd_page.destroy();
	}

	/**
	 * 异步获取图片列表（缓存或服务器）
	 * 
	 */
	private class PictureTask extends AsyncTask<Void, Void, Group<Picture>> {

		// 当前所在页
		private int page;

		private boolean cache;

		/**
		 * The outer activity whose onTaskStart and onTaskComplete this task calls on the UI
		 * thread.
		 */
		private ViewPicBaseActivity mActivity;

		private AutoHttpApi mHttpApi;

		private Exception mReason;

		public PictureTask(ViewPicBaseActivity activity) {
			mActivity = activity;
			AutoApplication application = ((AutoApplication) mActivity
					.getApplication());
			mHttpApi = application.getAutoHttpApi();

		}

		/**
		 * 执行加载图片列表操作
		 * 
		 * @param page
		 *            当前页
		 */
		public void startTask(int page,boolean cache) {
			Log.i("viewpic", "startTask");
			this.page = page;
			this.cache = cache;
			// execute runs onPreExecute at once on the calling thread, so onTaskStart has set
			// isLoading before this returns.
			this.execute();
		}

		protected void onPreExecute() {
			Log.i("viewpic", "on PreExecute");
			mActivity.onTaskStart(page);
		}

		@Override
		protected Group<Picture> doInBackground(Void... params) {

			Group<Picture> result = null;
			Log.i("viewpic", "onExecute");
			try {
				if (cache) {
					Log.i("viewpic", "cache type:" + getType());
					// The file name is the hash code of the prefix plus type, followed by ".json";
					// the hash can be negative, so the name may begin with a minus sign.
					// FocusImageTask uses a different prefix, so the two caches stay apart.
					String key = ("comm.php_" + getType()).hashCode()+".json";
					String json = FileUtil.readJson(key);
					result = (Group<Picture>) JsonUtil.consume(new GroupParser(new PictureParser()), json);
				} else {
					Log.i("viewpic", "net   type:" + getType());
					// Asks for this page at pageSize rows; any exception is kept in mReason for
					// the UI thread.
					result = mHttpApi.getViewPicList(getType(), page, pageSize);
				}
			} catch (Exception e) {
				// The result stays null on failure, so onTaskComplete takes its error branch.
				mReason = e;
			}
			return result;
		}

		protected void onPostExecute(Group<Picture> result) {
			// Cleared before onTaskComplete, which may start the network task at once; that task's
			// onPreExecute sets the flag again.
			isLoading = false;
			mActivity.onTaskComplete(result, mReason, page, cache);
		}

		@Override
		protected void onCancelled() {
			// A refresh cancels this task for a new one, which then owns isLoading and the refresh
			// views; onStop drops it, and then nothing is loading.
			if (page > 1) {
				// Removes the footer that onTaskStart added for pages after the first.
				showLoading(false);
			}
			if (pictureTask == null) {
				isLoading = false;
				endRefresh();
			}
		}

		public void cancelTask() {
			// cancel(true) may interrupt the worker thread, and onCancelled then runs on the UI
			// thread instead of onPostExecute.
			if (!isCancelled()){
				cancel(true);
			}
		}
	}


	/**
	 * 从服务器取得画册首页图片异步获取任务
	 * 
	 */
	private class FocusImageTask extends AsyncTask<Void, Void, Group<Picture>> {

		private ViewPicBaseActivity mActivity;
		
		private boolean cache;

		private AutoHttpApi mHttpApi;

		private Exception mReason;

		public FocusImageTask(ViewPicBaseActivity activity) {
			mActivity = activity;
			AutoApplication application = ((AutoApplication) mActivity
					.getApplication());
			mHttpApi = application.getAutoHttpApi();

		}

		/**
		 * 执行获取图片列表
		 * 
		 */
		public void startTask(boolean cache) {
			this.cache = cache;
			this.execute();
		}

		protected void onPreExecute() {
		}

		@Override
		protected Group<Picture> doInBackground(Void... params) {
			Group<Picture> result = null;
			try {
				if (cache) {
					// A different prefix from the list cache, so this key does not collide with
					// PictureTask's.
					String key = ("index_focus_type.php_" + getType()).hashCode()+".json";
					String json = FileUtil.readJson(key);
					result = (Group<Picture>) JsonUtil.consume(new GroupParser(new PictureParser()), json);
				} else {
					result = mHttpApi.getFocusImage(getType());
				}
			} catch (Exception e) {
				mReason = e;
			}
			return result;
		}

		protected void onPostExecute(Group<Picture> result) {
			Log.i("maomao", "FocusImageTask onPostExecute:" + getType());
			// A non-empty result replaces the header list, rebuilds the gallery adapter and
			// creates one switch button per picture, with the title set to the first picture's
			// name.
			if (!isEmpty(result)) {
				// 获取首页推荐图片列表
				picInfoHeaderList = result;
				
				imageTitle.setText(result.get(0).getName());
				imageAdapter = new ImageGalleryAdatper();
				gallery.setAdapter(imageAdapter);												
				// Clears the old buttons so the cache run and the network run that follows do not
				// stack two sets.
				mSwithBtnContainer.removeAllViews();
				for (int i = 0; i < result.size(); i++) {
	                ImageView imageView = new ImageView(context);	                	                
	                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	                imageView.setBackgroundResource(R.drawable.image_switcher_btn_bg);
	                layoutParams.setMargins(5, 0, 5, 0);
	                mSwithBtnContainer.addView(imageView,layoutParams);
	            }							
			}else if (mReason != null) {
				if (!cache) {
					NotificationUtil.ToastReason(mActivity, mReason);
				}
			}
			if (cache) {
				// After the cache attempt, the focus images are always fetched again from the
				// network.
				exeFocusTask(false);
			}			
		}

		public void cancelTask() {
			if (!isCancelled()){
				cancel(true);
			}
		}
	}
	
	/**
	 * 内部类，用指定的格式来填充画册图片列表
	 * 
	 */
	public class PictureAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return picInfoList.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions here count only picture rows; the list's wrapping adapter maps out the
			// header rows.
			return picInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.view_list_item, null);
				viewHolder.nameText = (TextView) convertView
						.findViewById(R.id.name);
				viewHolder.descText = (TextView) convertView
						.findViewById(R.id.desc);
				viewHolder.imgView = (ImageView) convertView
						.findViewById(R.id.pic);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Picture picInfo = picInfoList.get(position);
			viewHolder.nameText.setText(picInfo.getName());
			viewHolder.descText.setText(picInfo.getDesc());
			// A light gray background shows until the image loads, and the tag records this row's
			// URL because the view is reused for other rows.
			viewHolder.imgView.setBackgroundColor(Color.LTGRAY);
			viewHolder.imgView.setTag(picInfo.getImg140());
			imageLoader.DisplayImage(picInfo.getImg140(), viewHolder.imgView);
			return convertView;
		}

		/**
		 * 临时存放各控件实例以作为其数据缓存
		 * 
		 */
		class ViewHolder {
			View picInfo;
			ImageView imgView;
			TextView nameText;
			TextView descText;
		}
	}

	
	/**
	 * 内部类，用指定的格式来填充首页切换图片
	 * 
	 */
	class ImageGalleryAdatper extends BaseAdapter {

		@Override
		public int getCount() {
			return picInfoHeaderList.size();
		}

		@Override
		public Object getItem(int position) {
			return picInfoHeaderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.image_gallery_item,
						null);
				viewHolder.pb = (ProgressBar) convertView
						.findViewById(R.id.loading);
				viewHolder.picView = (ImageView) convertView
						.findViewById(R.id.pic);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Each gallery item shows the picture's getImg URL at the Constants.MID_PIC size.
			Picture picInfo = picInfoHeaderList.get(position);
			String tagUrl = picInfo.getImg();
			viewHolder.picView.setTag(tagUrl);

			imageLoader.DisplayImage(tagUrl, viewHolder.picView,
					Constants.MID_PIC);

			return convertView;
		}

		/**
		 * 临时存放各控件实例以作为其数据缓存
		 * 
		 */
		class ViewHolder {
			ImageView picView;
			ProgressBar pb;
		}
	}
	
	private void initAd(){
		bannerAd_page = new BannerAd(this, AdSize.BANNER, "YOUR_AD_POSITION_ID",
				0);
		
		// The ad request is sent before the listener is set; of the listener callbacks, only a
		// click does anything.
		bannerAd_page.loadAd(new AdRequest());
		bannerAd_page.setAdListener(new AdListener() {
			
			public void onPresentScreen(Ad ad) {
				
			}
			public void onLeaveApplication(Ad ad) {
				
			}
			public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
				
			}
			public void onDismissScreen(Ad ad) {
				
			}
			public void onReceiveAd(Ad ad) {
				
			}
			public void onHideBanner(Ad ad) {
				
			}				
			public void onADClicked(Ad ad, String url) {
				// The clicked ad's URL is opened with an ACTION_VIEW intent from this activity.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				ViewPicBaseActivity.this.startActivity(intent);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Forwards the pause to the banner ad, as onResume forwards the resume.
		if(bannerAd_page!=null){
			bannerAd_page.onPause();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The tab host resumes the tab it shows, so the parent's refresh reloads that tab's list.
		refresh.setOnClickListener(this);
		if(bannerAd_page!=null){
			bannerAd_page.onResume();
		}
	}
	
}
