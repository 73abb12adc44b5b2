/*
 * Shows a paged grid of user-uploaded pictures in three modes (newest, the signed-in user's own,
 * and by topic), with a grid of hot topics and an entry point for uploading a new picture.
 * onCreate builds the views and wires the listeners. When Auto.msgPush is set it starts a topic
 * load, and it then starts a newest-first picture load; each of these first reads a cached JSON
 * file and then chains a network request for the same data. sendServer picks the page from the
 * current list size and starts a PictureTask, cancelling any earlier one, and the task's result
 * replaces or extends photoList, which ImageGridAdapter renders. The fields refresh, isLast,
 * isLoading and curSort are shared between the click and scroll listeners and the tasks, and
 * together they decide which page is fetched next and whether scrolling may fetch more.
 */
package com.sina.picture.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sina.picture.AutoApplication;
import com.sina.picture.BaseActivity;
import com.sina.picture.R;
import com.sina.picture.domain.Auto;
import com.sina.picture.domain.Group;
import com.sina.picture.domain.Picture;
import com.sina.picture.domain.Topic;
import com.sina.picture.http.AutoHttpApi;
import com.sina.picture.http.ImageLoader;
import com.sina.picture.parser.GroupParser;
import com.sina.picture.parser.PictureParser;
import com.sina.picture.parser.TopicParser;
import com.sina.picture.util.Constants;
import com.sina.picture.util.FileUtil;
import com.sina.picture.util.JsonUtil;
import com.sina.picture.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadPicActivity extends BaseActivity {
	/**
	 * Request codes for startActivityForResult. SELECTPIC and TAKEPIC also equal the item indexes
	 * of the chooser dialog, so its which value is switched on directly. LOGIN and MY_UPLOAD must
	 * stay distinct from them because onActivityResult dispatches on all four.
	 */
	public static final int SELECTPIC = 0;
	public static final int TAKEPIC = 1;
	private final int LOGIN = 2;
	private final int MY_UPLOAD = 3;
	/**
	 * List modes, stored in curSort for the tab the user picked and in type for the request being
	 * made. PictureTask.doInBackground switches on type to choose the cache file or API call.
	 */
	private final int TIME = 0;
	private final int MINE = 1;
	private final int TOPIC = 2;
	/**
	 * Replaced as a whole by each successful TopicTask result; TopicGridAdapter and the topic
	 * click listener both index into it.
	 */
	private List<Topic> topicList = new ArrayList<Topic>();;
	private ArrayList<Picture> photoList = new ArrayList<Picture>();
	private ImageGridAdapter adapter;
	private GridView gridView;
	private GridView topicGridView;
	private LayoutInflater inflater;
	private Context context;
	private View uploadPicView;
	private RadioButton allBtn;
	private RadioButton mineBtn;
	private View curView;
	private ImageView backBtn;
	private ImageView cameraBtn;
	private ImageView refreshBtn;
	private View topicView;
	private View contentView;
	private View refreshBar;
	private AlertDialog dialog;
	private boolean refresh;
	private String keyword;
	private TopicTask topicTask;
	private PictureTask pictureTask;
	/**
	 * Highest grid position drawn so far, raised in ImageGridAdapter.getView and reset to 0 when a
	 * tab or topic is picked.
	 */
	private int maxPosition;
	private int type;
	private int curSort;
	/**
	 * Items requested per page. It also divides photoList.size() to compute the next page number,
	 * and a response shorter than this marks the last page.
	 */
	private int pageSize = 36;
	private boolean isLast;
	/**
	 * Whether the last finished picture task read from the cache file; with a non-empty list it
	 * suppresses the progress dialog of the network request that follows a cached load.
	 */
	private boolean preCache;
	private ImageLoader imageLoader;
	private TextView noResultText;
	private View line;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_pic_activity);
		initView();
		addListener();
		getTopic();
		// Starts with the newest-first list read from cache; PictureTask.onPostExecute then
		// fetches the same page from the network.
		sendServer(TIME,true);

	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	private void getTopic(){
		// Without Auto.msgPush no topics are loaded, and the topic bar and divider are hidden in
		// favour of the plain background.
		if (Auto.msgPush) {
			exeTopicTask(true);
			line.setVisibility(View.VISIBLE);
		}else{
			line.setVisibility(View.GONE);
			topicView.setVisibility(View.GONE);
			uploadPicView.setBackgroundResource(R.drawable.bg2);
		}
	}
	private void exeTopicTask(boolean cache){
		// Cancelling the previous task keeps one topic load in flight; a cancelled AsyncTask does
		// not reach onPostExecute, so its result never replaces topicList.
		if (topicTask != null) {
			topicTask.cancelTask();
		}
		topicTask = new TopicTask(this);
		topicTask.startTask(cache);
	}
	/**
	 * Must run before addListener and before any task starts, since both dereference the views
	 * looked up here.
	 */
	private void initView(){
		initMenu();
		context = this;
		inflater = LayoutInflater.from(this);
		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setScrollContainer(false);
		topicView = findViewById(R.id.topic_info);
		topicView.setVisibility(View.GONE);
		contentView = findViewById(R.id.content);
		topicGridView = (GridView) findViewById(R.id.topic_list);
		uploadPicView = findViewById(R.id.upload_pic_info);
		noResultText = (TextView)findViewById(R.id.no_result);
		allBtn = (RadioButton) findViewById(R.id.upload_all);
		mineBtn = (RadioButton) findViewById(R.id.upload_mine);
		backBtn = (ImageView) findViewById(R.id.back);
		cameraBtn = (ImageView) findViewById(R.id.camera);
		refreshBtn = (ImageView) findViewById(R.id.refresh);
		refreshBar = findViewById(R.id.progress);
		line = findViewById(R.id.line);
	}
	@Override
	protected void initMenu() {
		super.initMenu();
		// Marks the upload entry as pressed to show which screen is open, with the other menu
		// icons in their normal state.
		view.setImageResource(R.drawable.view);
		search.setImageResource(R.drawable.search);
		upload.setImageResource(R.drawable.upload_pressed);
	}
	private void addListener() {
		gridView.setOnItemClickListener(onItemClickListener);
		gridView.setOnScrollListener(onScrollListener);
		topicView.setVisibility(View.GONE);
		topicGridView.setOnItemClickListener(tOnItemClickListener);
		allBtn.setOnClickListener(onClickListener);
		mineBtn.setOnClickListener(onClickListener);
		backBtn.setOnClickListener(onClickListener);
		cameraBtn.setOnClickListener(onClickListener);
		refreshBtn.setOnClickListener(onClickListener);
	}
	/**
	 * Stores the mode in type, which the background task reads, then derives the page. refresh
	 * forces page 1; otherwise 0 items give page 1, 36 give page 2, and 40 still give page 2
	 * because integer division drops a partial page.
	 */
	private void sendServer(int type,boolean cache) {
		this.type = type;
		int page;
		if (refresh) {
			page = 1;
		} else {
			page = (photoList.size() / pageSize) + 1;
		}
		exePictureTask(page,cache);
	}

	private void exePictureTask(int page,boolean cache) {
		// Same cancel-then-start rule as exeTopicTask, so a tab switch, refresh or scroll request
		// supersedes a running picture load.
		if (pictureTask != null) {
			pictureTask.cancelTask();
		}
		pictureTask = new PictureTask(this);
		pictureTask.startTask(page,cache);
	}

	/**
	 * Fetches more only when the last item is on screen, no task is loading and the previous page
	 * was full. It passes curSort so paging continues in the current tab or topic.
	 */
	private void loadNextPage(AbsListView view) {
		int lastVisibleItem = view.getLastVisiblePosition();
		int curPage = photoList.size() / pageSize;
		int count = view.getCount();
		if (lastVisibleItem >= count - 1 && !isLoading) {
			if (!isLast) {
				Log.i("test2", "curPage:" + curPage + " sendServer");
				sendServer(curSort,false);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled; a cancelled pick, photo or login does nothing.
		Intent intent = new Intent(this,UploadActivity.class);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case SELECTPIC:
				// A gallery pick returns its content Uri in data, which is forwarded. For TAKEPIC
				// only the flag is sent, because the camera was told to write the photo to the
				// file named in EXTRA_OUTPUT.
				Uri uri = data.getData();
				intent.putExtra("uri", uri);
				intent.putExtra("flag", SELECTPIC);
				startActivity(intent);
				break;
			case TAKEPIC:
				intent.putExtra("flag", TAKEPIC);
				startActivity(intent);
				break;
			case LOGIN:
				// 登录之后弹出上传方式选择对话框
				if (dialog == null) {
					createDailog();
				}
				dialog.show();
				break;
			case MY_UPLOAD:
				// After logging in from the MINE tab, the list for the now signed-in user is
				// fetched.
				sendServer(MINE,false);
				break;
			default:
				break;
			}
		}
	}
	// 拍照上传时，弹出对话框
	public void createDailog() {
		// Built once and kept in dialog for reuse. Item indexes from R.array.upload_opt are
		// matched against SELECTPIC and TAKEPIC.
		dialog = new AlertDialog.Builder(context).setTitle(R.string.select)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 取消操作
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				})
				.setItems(R.array.upload_opt, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.dismiss();
						}
						switch (which) {
						case SELECTPIC:// 从相册中选则照片上传
							Intent intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(intent, SELECTPIC);
							break;
						case TAKEPIC:// 拍照上传
							Intent mIntent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera app writes the full-size photo to camera.jpg in the root
							// of external storage, so the image ends up in that file rather than
							// in the returned Intent.
							mIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
									.fromFile(new File(Environment
											.getExternalStorageDirectory(),
											"camera.jpg")));
							mIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
							startActivityForResult(mIntent, TAKEPIC);
							break;

						}

					}
				}).create();
	}

	/** 数据请求监听 */
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Work happens only when scrolling settles, so paging, menu hiding and the topic-bar
			// animation run once per gesture rather than on every scroll frame.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

				loadNextPage(view);
				hiddenMenu();
				int firstVisibleItem = view.getFirstVisiblePosition();
				// Back at the top with the topic bar hidden: the grid dips by 20% of its own
				// height and returns, while the bar slides down from one own height above. The bar
				// is made visible when its slide ends.
				if (firstVisibleItem == 0&&topicView.getVisibility()==View.GONE) {
					TranslateAnimation anim_t1 = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.2f);
					anim_t1.setDuration(300);
					gridView.startAnimation(anim_t1);
					TranslateAnimation anim_t2 = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, -1f,
							Animation.RELATIVE_TO_SELF, 0.0f);
					anim_t2.setDuration(300);
					anim_t2.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							topicView.setVisibility(View.VISIBLE);

						}
					});
					topicView.startAnimation(anim_t2);
				} else if (firstVisibleItem > 7&&topicView.getVisibility()==View.VISIBLE) {
					TranslateAnimation anim_t = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, -1f);
					anim_t.setDuration(300);

					anim_t.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							topicView.setVisibility(View.GONE);
						}
					});
					topicView.startAnimation(anim_t);
					TranslateAnimation anim_t2 = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0f,
							Animation.RELATIVE_TO_SELF, -0.2f);
					anim_t2.setDuration(300);
					anim_t2.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});
					gridView
							.startAnimation(anim_t2);

				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};
	/**
	 * True from a PictureTask's onPreExecute until its onPostExecute; loadNextPage checks it so
	 * scrolling does not start another page while one is loading.
	 */
	private boolean isLoading=false;
	/**
	 * 隐藏主菜单
	 */
	public void hiddenMenu() {
		// Shrinks the menu horizontally to zero width over 200 ms, pivoting on its left edge. The
		// view is set GONE before the animation starts, and clearAnimation drops any animation
		// still running, so calls made while it is hidden do nothing.
		ScaleAnimation hideAction = new ScaleAnimation(1, 0, 1, 1,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		hideAction.setDuration(200);
		hideAction.setRepeatCount(0);
		if ((menuGroup != null) && (menuGroup.getVisibility() == View.VISIBLE)) {
			menuGroup.clearAnimation();
			menuGroup.setVisibility(View.GONE);
			menuGroup.startAnimation(hideAction);
		}
	}
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
		        // Passes the whole loaded list and the tapped index to the viewer screen, along
		        // with the keyword and type of the last request.
		        Intent intent=new Intent(UploadPicActivity.this, ImageSwitcherActivity.class);
		        intent.putExtra("photoList", photoList);
		        intent.putExtra("position", position);
		        intent.putExtra("keyword", keyword);
		        intent.putExtra("type", type);
		        intent.putExtra("userPhoto", "yes");
		        intent.putExtra("flag", ImageSwitcherActivity.FLAG_VIEWPIC);
		        startActivity(intent);
		}
	};
	/**
	 * Reads the activity's photoList directly, so it must be notified after every change to that
	 * list. Its constructor also sets the shared imageLoader singleton.
	 */
	public class ImageGridAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public ImageGridAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
			imageLoader = ImageLoader.getInstance();
		}

		@Override
		public int getCount() {
			return photoList.size();
		}

		@Override
		public Object getItem(int position) {
			return photoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.pic_grid_upload_item,
						null);
				viewHolder = new ViewHolder();
				viewHolder.pic = (ImageView) convertView.findViewById(R.id.pic);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Only ever grows while cells are drawn; tab and topic switches put it back to 0.
			if (position > maxPosition) {
				maxPosition = position;
			}
			// A recycled cell is reset to a gray background and the transparent placeholder before
			// loading, so it does not briefly show the picture of the row it displayed before.
			viewHolder.pic.setBackgroundColor(Color.LTGRAY);
			Picture photo = photoList.get(position);
			viewHolder.pic.setImageResource(R.drawable.touming);
				if (photo.getImg()!=null&&!photo.getImg().equals("")) {
					// Requests the IMG_200 variant. The tag keeps the URL this view was last
					// asked to show.
					String img200 = StringUtil.getImgUrlBySizeAddExt(photo.getImg(), Constants.IMG_200);
					imageLoader.DisplayImage(img200, viewHolder.pic);
					viewHolder.pic.setTag(img200);
				}else{
					viewHolder.pic.setImageResource(R.drawable.touming);
					viewHolder.pic.setBackgroundResource(R.drawable.touming);
				}
			return convertView;
		}

		class ViewHolder {
			ImageView pic;
		}
	}

	/**
	 * Fetches one page for the mode in type, using the page and cache values set by startTask, and
	 * merges the result into photoList. After a cached read it chains a network fetch of the same
	 * page. It must be started through startTask, since execute alone would leave page at 0.
	 */
	private class PictureTask extends AsyncTask<Void, Void, Group<Picture>> {
		private UploadPicActivity mActivity;
		private AutoApplication application;
		private AutoHttpApi mHttpApi;
		private Exception mReason;
		ProgressDialog pd = null;
		private int page;
		private boolean cache;
		public PictureTask(UploadPicActivity activity) {
			mActivity = activity;
			application = (AutoApplication) mActivity.getApplication();
			mHttpApi = application.getAutoHttpApi();
		}

		@Override
		protected void onPreExecute() {
			isLoading = true;
            // The dialog shows when the list is empty, when the last load was not from cache, or
            // on refresh. The cached load from onCreate shows it because the list is empty; the
            // network follow-up then sees a filled list and preCache true, so it runs without a
            // dialog.
            if (photoList==null||photoList.isEmpty()||(!preCache)||refresh) {
				pd = new ProgressDialog(context);
	            pd.setMessage("数据加载中");
	            pd.setTitle("请稍候");  
	            pd.show();
			}
		}
		public void startTask(int page,boolean cache){
			this.page = page;
			this.cache = cache;
			execute();
		}

		@Override
		protected Group<Picture> doInBackground(Void... params) {
			// type is read here on the worker thread, so it holds the value of the latest
			// sendServer call.
			switch (type) {
			case TIME:
				
				try {
					if (cache) {
						// The cache file name is the hash code of a fixed string plus ".json".
						// Only TIME mode has a cache path; MINE and TOPIC always go to the
						// network.
						String fileName = "user_photo_list.php".hashCode() + ".json";
						return (Group<Picture>) JsonUtil.consume(new GroupParser(new PictureParser()), FileUtil.readJson(fileName));
					}else{
						return mHttpApi.getPhotoListByTime(page, pageSize);
					}
					
				} catch (Exception e) {
					// The exception is kept in mReason and control falls through to return null,
					// which onPostExecute handles like an empty result.
					mReason = e;
				}
				break;
			case MINE:
					try {
						// With no signed-in user, the login screen is started with MY_UPLOAD and
						// null is returned; onActivityResult reloads MINE after a successful
						// login.
						if (Auto.user != null) {							
							return mHttpApi.getPhotoListByMine(page, pageSize);
						} else {
							Intent intent = new Intent();
							intent.setClass(context, LoginActivity.class);
							intent.putExtra("flag", MY_UPLOAD);
							startActivityForResult(intent, MY_UPLOAD);
						}

					} catch (Exception e) {
						mReason = e;
					}
				break;
			case TOPIC:
				try {
					return mHttpApi.getPhotoListByTopic(keyword, page, pageSize);
				} catch (Exception e) {
					mReason = e;
				}
				break;
			default:
				break;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Group<Picture> result) {
			// Clears refresh and isLoading whatever the outcome, so the next sendServer computes
			// its page from the list size again and scrolling can load more. It also records
			// whether this result came from cache.
			refresh = false;
			refreshBar.setVisibility(View.GONE);
			preCache = cache;
			isLoading = false;
			if (pd!=null&&pd.isShowing()) {
				pd.dismiss();
			}
			// A null result covers a failed request, an empty cache file and the MINE case with no
			// signed-in user. All of them show the no-result state on page 1, and the grid drops
			// the pictures of a list that a tab or topic switch cleared. An empty page, unlike a
			// failure, is the end of the list. When the empty result came from cache, the network
			// is still tried for the same page.
			if (isEmpty(result)) {
				if (page == 1) {
					uploadPicView.setBackgroundResource(R.drawable.no_result2);
					noResultText.setVisibility(View.VISIBLE);
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				if (result != null) {
					isLast = true;
				}
				if (cache) {
					exePictureTask(page,false);
				}
			} else {
				// On page 1, the no-result text and background from an earlier empty load are
				// undone.
				if (page == 1) {
					if (Auto.msgPush) {
						line.setVisibility(View.VISIBLE);
					}else{
						uploadPicView.setBackgroundResource(R.drawable.bg2);
					}
					noResultText.setVisibility(View.GONE);
					uploadPicView.setBackgroundResource(R.drawable.bg2);
				}
				// A short page means there is nothing more to fetch. isLast then stops
				// loadNextPage until a full page 1 replaces the list, or a tab or topic switch
				// clears the list and resets it.
				isLast = result.size() < pageSize;
				List<Picture> picInfoList = result;
				// A new adapter and a cleared list are used on page 1 or for the very first
				// result; later pages are appended. Example: with 36 pictures shown, page 2
				// returns 36 more, the list grows to 72, and the next computed page is 3.
				if ((photoList.size() == 0 && adapter == null) || page == 1) {
					photoList.clear();
					adapter = new ImageGridAdapter(context);
					gridView.setAdapter(adapter);
				}
				photoList.addAll(picInfoList);
				adapter.notifyDataSetChanged();
				if (cache) {
					// The cached page is shown at once and the same page is then requested from
					// the network. When that page is 1, the network result replaces the cached
					// list instead of being appended.
					exePictureTask(page,false);
				}
			}
		}

		/**
		 * cancel(true) may interrupt the worker thread. A cancelled task skips onPostExecute, so
		 * it neither changes photoList nor chains another fetch.
		 */
		public void cancelTask() {
			if (!isCancelled()) {
				cancel(true);
			}
		}
	}

	private AdapterView.OnItemClickListener tOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Highlights the tapped cell, view, and clears the previously tapped one, curView.
			// Selecting a topic empties the list and resets isLast so paging restarts at page 1.
			if (curView != null && curView != view) {
				curView.setBackgroundResource(R.drawable.touming);
			}
			view.setBackgroundResource(R.drawable.topic_selected);
			curView = view;
			curSort = TOPIC;
			if (photoList != null) {
				photoList.clear();
				isLast = false;
			}
			maxPosition = 0;
			// Example: when the second topic is tapped, keyword becomes that topic's name, the
			// cleared list makes sendServer compute page 1, and the request skips the cache.
			keyword = topicList.get(position).getName();
			noResultText.setText("此话题还没有人上传图片，赶快上传吧");
			boolean cache = false;
			sendServer(curSort,cache);

		}
	};
	private int mLastMotionY;

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.refresh:
				// refresh makes sendServer request page 1 in the current tab; onPostExecute clears
				// the flag and, because the page is 1, replaces the list.
				refresh = true;
				sendServer(curSort, false);
				break;
			case R.id.camera:
				// Uploading needs a user. Without one, LoginActivity is opened with LOGIN, and
				// onActivityResult shows the chooser after a successful login.
				if (Auto.user != null) {
					if (dialog == null) {
						createDailog();
					}
					dialog.show();
				} else {
					intent.setClass(context, LoginActivity.class);
					intent.putExtra("flag", LOGIN);
					startActivityForResult(intent, LOGIN);
				}
				break;
			case R.id.upload_all:
				// Emptying the list makes the next computed page 1 and restarts paging for this
				// tab. Any topic highlight is also cleared, and the text shown on an empty result
				// is set.
				if (photoList != null) {
					photoList.clear();
					isLast = false;
				}
				maxPosition = 0;
				noResultText.setText("还没有图片，赶快上传吧");
				curSort = TIME;
				if (curView != null) {
					curView.setBackgroundResource(R.drawable.touming);
				}
				sendServer(TIME, false);
				break;
			case R.id.upload_mine:
				if (photoList != null) {
					photoList.clear();
					isLast = false;
				}
				if (curView != null) {
					curView.setBackgroundResource(R.drawable.touming);
				}
				maxPosition = 0;
				noResultText.setText("还没有图片，赶快上传吧");
				curSort = MINE;
				sendServer(MINE, false);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Shows each entry of topicList wrapped in # marks; a new instance is set on the topic grid
	 * after every successful topic load.
	 */
	public class TopicGridAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public TopicGridAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return topicList.size();
		}

		@Override
		public Object getItem(int position) {
			return topicList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.topic_grid_item, null);
				viewHolder = new ViewHolder();
				viewHolder.topic = (TextView) convertView
						.findViewById(R.id.topic);
				convertView.setTag(viewHolder);
			} else {
				Log.i("test", convertView.getTag().getClass().getSimpleName());
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.topic.setText("#"
					+ topicList.get(position).getName() + "#");
			return convertView;
		}

		class ViewHolder {
			TextView topic;
		}

	}

	/**
	 * Loads hot topics, first from a cache file and then, chained from onPostExecute, from the
	 * network. Like PictureTask, it must be started through startTask so the cache flag is set.
	 */
	private class TopicTask extends AsyncTask<Void, Void, Group<Topic>> {
		private UploadPicActivity mActivity;
		private boolean cache;
		private AutoApplication application;
		private AutoHttpApi mHttpApi;

		private Exception mReason;

		public TopicTask(UploadPicActivity activity) {
			mActivity = activity;
			application = (AutoApplication) mActivity.getApplication();
			mHttpApi = application.getAutoHttpApi();
		}
		public void startTask(boolean cache){
			this.cache = cache;
			execute();
		}

		@Override
		protected Group<Topic> doInBackground(Void... params) {
			try {
				if (cache) {
					String fileName = "iphoto_txt.php".hashCode() + ".json";
					return (Group<Topic>) JsonUtil.consume(new GroupParser(new TopicParser(),
							fileName, true), FileUtil.readJson(fileName));
				}else{
					return mHttpApi.getHotTopic();
				}
			} catch (Exception e) {
				mReason = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Group<Topic> result) {
			// After a cached read the network fetch starts whether or not the cache produced
			// anything. A null result, as after any exception, leaves the current topics on
			// screen.
			if (cache) {
				exeTopicTask(false);
			}
			if (result != null) {
				topicList = result;
				topicGridView.setAdapter(new TopicGridAdapter(context));
			}
		}

		public void cancelTask() {
			if (!isCancelled()) {
				cancel(true);
			}
		}
	}

}
