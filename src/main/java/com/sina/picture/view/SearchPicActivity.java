/*
 * Shows a grid of hot cars and is the entry to car search. On create, a HotCarTask first reads a
 * saved JSON copy of the hot list and shows it. It then starts a second task that fetches the list
 * from AutoHttpApi and, when that returns items, replaces the grid. The brand, price and type
 * buttons open their list activities, while a grid tap or Enter in the search box opens
 * SearchListActivity with FLAG_HOT or FLAG_SEARCH. onStop cancels an unfinished load and onRestart
 * runs it again, and onStop also records the usable screen height in Auto.SCREENHEIGHT once.
 */
package com.sina.picture.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sina.picture.AutoApplication;
import com.sina.picture.BaseActivity;
import com.sina.picture.R;
import com.sina.picture.domain.Auto;
import com.sina.picture.domain.ChildBrand;
import com.sina.picture.domain.Group;
import com.sina.picture.http.AutoHttpApi;
import com.sina.picture.http.ImageLoader;
import com.sina.picture.parser.ChildBrandParser;
import com.sina.picture.parser.GroupParser;
import com.sina.picture.util.Constants;
import com.sina.picture.util.FileUtil;
import com.sina.picture.util.JsonUtil;
import com.sina.picture.util.NotificationUtil;
import com.sina.picture.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 搜图activity 第一次打开显示为热门车图片
 */
public class SearchPicActivity extends BaseActivity {
	/**
	 * Set to this activity in initView; adapters and tasks use it.
	 */
	private Context context;
	/**
	 * Items the grid shows. It is null before the first result and is replaced by each non-empty
	 * one.
	 */
	private ArrayList<ChildBrand> photoList;
	private ImageGridAdapter adapter;
	private GridView gridView;
	private ImageLoader imageLoader;
	/**
	 * Maps each picture view bound in getView to the url last put on it.
	 */
	private Map<ImageView, String> cacheList = new HashMap<ImageView, String>();
	private EditText searchText;
	private InputMethodManager inputMethodManager;
	private Button brandBtn;
	private Button priceBtn;
	private Button typeBtn;
	private ProgressBar loadBar;
	/**
	 * The load in progress or last started; onRestart checks whether it was cancelled and reads
	 * its cache flag.
	 */
	private HotCarTask hotCarTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_pic_activity);
		initView();
		addListener();
		// The file copy is read first; its onPostExecute then starts the server load.
		exePictureTask(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void initView() {
		context = this;
		initMenu();
		initTitleBar();
		imageLoader = ImageLoader.getInstance();
		searchText = (EditText) findViewById(R.id.search_text);
		gridView = (GridView) findViewById(R.id.gridview);
		brandBtn = (Button) findViewById(R.id.brand);
		priceBtn = (Button) findViewById(R.id.price);
		typeBtn = (Button) findViewById(R.id.type);
		loadBar = (ProgressBar) findViewById(R.id.loading);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	protected void initTitleBar() {
		super.initTitleBar();
		// The back button, from the base title bar, is made visible on this screen.
		backBtn.setVisibility(View.VISIBLE);
	}

	protected void initMenu() {
		super.initMenu();
		view.setImageResource(R.drawable.view);
		// The search entry shows its pressed image and the other two their normal one.
		search.setImageResource(R.drawable.search_pressed);
		upload.setImageResource(R.drawable.upload);
	}

	/**
	 * 增加监听
	 */
	private void addListener() {
		searchText.addTextChangedListener(textWatcher);
		brandBtn.setOnClickListener(onClickListener);
		priceBtn.setOnClickListener(onClickListener);
		typeBtn.setOnClickListener(onClickListener);
		gridView.setOnItemClickListener(onItemClickListener);
	}

	/**
	 * 执行获取图片列表任务
	 * 
	 * @param cache
	 *            是否获取缓存
	 */
	private void exePictureTask(boolean cache) {
		if (hotCarTask != null) {
			// A load still running is cancelled before the new one starts.
			hotCarTask.cancelTask();
		}
		hotCarTask = new HotCarTask(this);
		hotCarTask.startTask(cache);
	}

	private void search(String key) {
		// Opens the result list with the text as "key" and FLAG_SEARCH as "flag".
		Intent intent = new Intent(this, SearchListActivity.class);
		intent.putExtra("key", key);
		intent.putExtra("flag", Constants.FLAG_SEARCH);
		startActivity(intent);
	}

	private OnClickListener onClickListener = new OnClickListener() {

		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.brand:
				intent.setClass(SearchPicActivity.this,
						CarBrandListActivity.class);
				startActivity(intent);
				break;
			case R.id.price:
				intent.setClass(SearchPicActivity.this,
						CarPriceListActivity.class);
				startActivity(intent);
				break;
			case R.id.type:
				intent.setClass(SearchPicActivity.this,
						CarModelListActivity.class);
				startActivity(intent);
				break;
			}
		}
	};

	private OnItemClickListener onItemClickListener = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The item comes from the adapter, that is, from photoList.
			ChildBrand carBrand = (ChildBrand) parent.getAdapter()
					.getItem(position);
			Intent intent = new Intent(context, SearchListActivity.class);
			intent.putExtra("childBrand", carBrand);
			// The whole ChildBrand travels with FLAG_HOT instead of a search key.
			intent.putExtra("flag", Constants.FLAG_HOT);
			startActivity(intent);
		}
	};

	private TextWatcher textWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			String word = s.toString();
			// Empty text, for example after the box is cleared, is ignored.
			if (word.length() > 0) {
				char ch = word.charAt(word.length() - 1);
				Log.i("test", "ch=" + ch);
				// An Enter key typed into the box starts a search. The trailing newlines are stripped
				// first. setText fires this watcher again, but the last character is then not a
				// newline, so it does not loop. "abc\n\n" becomes "abc" with the cursor at 3.
				if (ch == '\n' || ch == '\r') {
					View view = null;
					// The keyboard is hidden only when some view has focus.
					if ((view = getCurrentFocus()) != null) {
						inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
					searchText.setText(word.replaceAll("[\r\n]+$", ""));
					searchText.setSelection(searchText.length());
					search(searchText.getText().toString());
				}
			}
		}
	};

	/**
	 * 车图片列表适配器
	 */
	public class ImageGridAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public ImageGridAdapter(Context context) {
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
				convertView = inflater.inflate(R.layout.pic_grid_hot_item, null);
				viewHolder = new ViewHolder();
				viewHolder.pic = (ImageView) convertView.findViewById(R.id.pic);
				viewHolder.name = (TextView) convertView.findViewById(R.id.name);
				viewHolder.loadBar = (ProgressBar) convertView
						.findViewById(R.id.loading);
				convertView.setTag(viewHolder);
			} else {
				Log.i("test", convertView.getTag().getClass().getSimpleName());
				viewHolder = (ViewHolder) convertView.getTag();
			}
			ChildBrand photo = photoList.get(position);
			viewHolder.name.setText(photo.getName());
			// 取尺寸为140的图片地址
			String img = StringUtil.getImgUrlBySize(photo.getImg(), Constants.IMG_140);
			// The tag and the cacheList entry are set to the same sized url before it is
			// displayed.
			viewHolder.pic.setTag(img);
			cacheList.put(viewHolder.pic, img);
			imageLoader.DisplayImage(img, viewHolder.pic);
			return convertView;
		}

		public void clearCache() {
			if (inflater != null) {
				inflater = null;
			}
		}

		class ViewHolder {
			ImageView pic;
			TextView name;
			ProgressBar loadBar;
		}
	}

	private class HotCarTask extends
			AsyncTask<Void, Void, Group<ChildBrand>> {
		/**
		 * True reads the saved JSON file; false asks the server.
		 */
		private boolean cache;
		private Exception mReason;
		private AutoHttpApi mHttpApi;
		private SearchPicActivity mActivity;

		public HotCarTask(SearchPicActivity activity) {
			mActivity = activity;
			AutoApplication application = (AutoApplication) mActivity
					.getApplication();
			this.mHttpApi = application.getAutoHttpApi();
		}

		public void startTask(boolean cache) {
			this.cache = cache;
			this.execute();
		}

		@Override
		protected void onPreExecute() {
			// The bar shows only over an empty grid, so the server refresh that follows a cache
			// load runs without covering items already shown.
			if (photoList == null || photoList.isEmpty()) {
				loadBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Group<ChildBrand> doInBackground(Void... params) {
			Group<ChildBrand> pics = null;
			try {
				if (cache) {
					// The name is the decimal hashCode of the fixed string plus ".json";
					// String.hashCode is fixed by Java, so every run reads the same file.
					String fileName = String.valueOf("get_hot_sub.php".hashCode())
							+ ".json";
					// A missing file or a parse failure lands in mReason, like a network error.
					pics = (Group<ChildBrand>) JsonUtil.consume(new GroupParser(
							new ChildBrandParser()), FileUtil.readJson(fileName));
				} else {
					pics = mHttpApi.getHotCarList();
				}
			} catch (Exception e) {
				mReason = e;
			}
			return pics;
		}

		@Override
		protected void onPostExecute(Group<ChildBrand> result) {
			loadBar.setVisibility(View.GONE);
			// isEmpty comes from the base activity; a null or empty result leaves the grid as it
			// was.
			if (!isEmpty(result)) {
				photoList = result;
				// A fresh adapter is built for each result, bound to the new photoList.
				adapter = new ImageGridAdapter(context);
				gridView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} else if (mReason != null && !cache) {
				NotificationUtil.ToastReason(context, mReason);
			}

			// 数据从文件缓存获取回来显示后，触发网上获取最新数据
			if (cache) {
				// The server load follows every cache load, whether the file gave items or not.
				exePictureTask(false);
			}
		}

		/** Undoes what onPreExecute set up, as onPostExecute would have. */
		@Override
		protected void onCancelled() {
			loadBar.setVisibility(View.GONE);
		}

		public void cancelTask() {
			// Only a task still on its way is cancelled, so onRestart runs that load alone again.
			if (getStatus() != Status.FINISHED) {
				this.cancel(true);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A load that onStop cancelled before it arrived is run again, so the refresh chain goes on.
		if (hotCarTask != null && hotCarTask.isCancelled()) {
			// The rerun keeps the cancelled task's cache flag: a cancelled cache load reads the
			// file again and then chains to the server, and a cancelled server load goes straight
			// to the server.
			exePictureTask(hotCarTask.cache);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (imageLoader != null) {
			// restartThread is called on every stop.
			imageLoader.restartThread();
		}
		if (hotCarTask != null) {
			// Cancelled here so that onRestart can see the unfinished load and run it again.
			hotCarTask.cancelTask();
		}
		// 获取最大显示高度
		if (Auto.SCREENHEIGHT == 0) {
			// 获得最大屏幕高度，
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			// 获得状态栏高度
			Rect rect = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			int statusHeight = rect.top;

			// 获得顶部栏的高度
			View topBar = findViewById(R.id.top_bar);
			// getHeight gives the laid-out height, and 0 if the bar has not been measured yet.
			int topBarHeight = topBar.getHeight();

			// 获得现实layout的高度 = 高度- 状态栏- 顶部栏
			Auto.SCREENHEIGHT = dm.heightPixels - statusHeight - topBarHeight;

			Log.i("test", "sreenHeight:" + dm.heightPixels + " statusHeight:"
					+ statusHeight + " topBarHeight:" + topBarHeight
					+ " other:" + Auto.SCREENHEIGHT);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (photoList != null) {
			// The list is emptied and then dropped.
			photoList.clear();
			photoList = null;
		}
		if (adapter != null) {
			// The adapter drops its inflater before the activity lets go of the adapter.
			adapter.clearCache();
			adapter = null;
		}
	}
}
