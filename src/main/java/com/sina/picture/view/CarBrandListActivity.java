/*
 * Shows brands in a sorted list, opens a sub-brand screen for the one tapped, and shows a floating
 * letter while the list scrolls. onCreate builds the views, attaches the listeners and starts one
 * load from the cached file. When onPostExecute gets a non-empty result, it replaces the shared
 * carBrandList and sets a new adapter, which reads that list for every row. Only one BrandTask is
 * kept. Each new load cancels the previous one, onStop cancels it, and onRestart starts it again.
 * onDestroy removes the overlay from the window manager that initOverlay added it to.
 */
package com.sina.picture.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sina.picture.AutoApplication;
import com.sina.picture.BaseActivity;
import com.sina.picture.R;
import com.sina.picture.domain.Brand;
import com.sina.picture.domain.Group;
import com.sina.picture.http.AutoHttpApi;
import com.sina.picture.http.ImageLoader;
import com.sina.picture.parser.BrandParser;
import com.sina.picture.parser.GroupParser;
import com.sina.picture.util.Constants;
import com.sina.picture.util.FileUtil;
import com.sina.picture.util.JsonUtil;
import com.sina.picture.util.NotificationUtil;

import java.util.Collections;
import java.util.List;

/**
 * Brand picker screen. It loads brands from a local JSON file first and falls back to the HTTP API
 * only when that yields nothing; a refresh asks the API. The list is sorted, and a floating
 * overlay shows an initial letter while scrolling.
 */
public class CarBrandListActivity extends BaseActivity {
	/**
	 * Set to this activity in initView. Used for the item-click intent, the adapter's inflater and
	 * the task's error toast.
	 */
	private Context context;
	private ListView listView;
	private ImageLoader imageLoader;
	private CarBrandAdapter carBrandAdapter;
	/**
	 * Shared by the adapter, the scroll listener and onPostExecute. It is null until the first
	 * non-empty load, and null again after onDestroy.
	 */
	private List<Brand> carBrandList;
	/**
	 * Lives in the window manager, not in the layout, so it has to be removed there when the
	 * activity is destroyed.
	 */
	private TextView overlay;
	/**
	 * The load in flight, or the last one run. exeBrandTask replaces it, and onRestart reads its
	 * cancelled state and its cache flag.
	 */
	private BrandTask brandTask;
	private View loadBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_brand_list_activity);
		// initView has to run before addListener, which attaches to the listView found here. It
		// also has to run before sendServer, because the task's onPreExecute shows loadBar.
		initView();
		addListener();
		sendServer();
	}

	private void initView() {
		context = this;
		initOverlay();
		initMenu();
		initTitleBar();
		listView = (ListView) findViewById(R.id.car_brand_list);
		listView.setFastScrollEnabled(true);
		
		imageLoader = ImageLoader.getInstance();
		loadBar = findViewById(R.id.loading);
	}

	private void initOverlay() {
		overlay = (TextView) View.inflate(this, R.layout.overlay, null);
		WindowManager wm = getWindowManager();
		// The overlay is added straight to the window, so it floats above the list.
		// FLAG_NOT_TOUCHABLE and FLAG_NOT_FOCUSABLE let touches and key focus pass through to the
		// activity underneath.
		wm.addView(overlay, new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT));
	}

	protected void initMenu() {
		super.initMenu();
		view.setImageResource(R.drawable.view);
		search.setImageResource(R.drawable.search_pressed);
		upload.setImageResource(R.drawable.upload);
	}
	
	protected void initTitleBar() {
		super.initTitleBar();
		titleText.setText("品牌选择");
		titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		titleText.setVisibility(View.VISIBLE);
		titleView.setVisibility(View.GONE);
		backBtn.setVisibility(View.VISIBLE);
	}

	private void addListener() {
		// The option button refreshes through onClickListener, which acts only when the clicked
		// view's id is R.id.option.
		optImage.setOnClickListener(onClickListener);
		listView.setOnItemClickListener(onItemClickListener);
		listView.setOnScrollListener(onScrollListener);
	}

	private void sendServer() {
		exeBrandTask(true);
	}

	private void exeBrandTask(boolean cache) {
		// A new AsyncTask is built every time because an AsyncTask instance can call execute only
		// once. Cancelling the previous one first keeps a stale load from reaching onPostExecute.
		if (brandTask != null)
			brandTask.cancelTask();
		brandTask = new BrandTask(this);
		brandTask.startTask(cache);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A load that onStop cancelled before it arrived is run again.
		if (brandTask != null && brandTask.isCancelled())
			exeBrandTask(brandTask.cache);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (brandTask != null)
			brandTask.cancelTask();
		if (imageLoader != null)
			imageLoader.restartThread();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (carBrandList != null) {
			carBrandList.clear();
			carBrandList = null;
		}
		if (carBrandAdapter != null) {
			carBrandAdapter = null;
		}
		// Undoes the addView in initOverlay, so the overlay window does not outlive the activity.
		getWindowManager().removeView(overlay);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.option:
				// A manual refresh asks the server; only the first load starts from the cached file.
				exeBrandTask(false);
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Reads the item through the adapter, so position indexes the sorted carBrandList.
			Brand carBrand = (Brand) parent.getAdapter().getItem(position);
			Intent intent = new Intent(context, SubBrandListActivity.class);
			// FLAG_BRAND together with the "carBrand" extra tells SubBrandListActivity what was
			// picked. Brand must be Serializable or Parcelable to travel in the Intent.
			intent.putExtra("flag", Constants.FLAG_BRAND);
			intent.putExtra("carBrand", carBrand);
			startActivity(intent);
		}

	};

	/**
	 * Views carBrandList directly rather than a copy, so each new list gets a new adapter, as
	 * onPostExecute does.
	 */
	public class CarBrandAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public CarBrandAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return carBrandList.size();
		}

		public Object getItem(int position) {
			return carBrandList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			Brand carBrand = carBrandList.get(position);

			if (convertView == null) {
				viewHolder = new ViewHolder();

				convertView = inflater.inflate(R.layout.car_brand_list_item,
						null);
				viewHolder.brandText = (TextView) convertView
						.findViewById(R.id.brand);
				viewHolder.imageView = (ImageView) convertView
						.findViewById(R.id.pic);
				viewHolder.picInfo = convertView.findViewById(R.id.pic_info);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The first row gets the top-edge selector, the last row the bottom one, and every
			// other row the middle one. With a single row, position 0 is tested first, so that row
			// gets the top selector.
			if (position == 0) {
				convertView.setBackgroundResource(R.drawable.cate_item_t_selector);
			} else if (position == carBrandList.size() - 1) {
				convertView.setBackgroundResource(R.drawable.cate_item_b_selector);
			} else {
				convertView.setBackgroundResource(R.drawable.cate_item_selector);
			}
			viewHolder.brandText.setText(carBrand.getName());
			// The tag and the grey background are set again on every bind, because a recycled
			// convertView still carries the previous brand's values.
			viewHolder.imageView.setTag(carBrand.getImg());
			viewHolder.imageView.setBackgroundColor(Color.LTGRAY);
			imageLoader.DisplayImage(carBrand.getImg(), viewHolder.imageView);

			return convertView;
		}

		@SuppressWarnings("unused")
		class ViewHolder {
			TextView brandText;
			ImageView imageView;
			View picInfo;
		}
	}

	/**
	 * Loads one Group of brands on a background thread, from the cached file or from the API, and
	 * installs it on the main thread.
	 */
	private class BrandTask extends AsyncTask<Void, Void, Group<Brand>> {
		private AutoHttpApi mHttpApi;
		private CarBrandListActivity mActivity;
		/**
		 * Set only when the background load throws. onPostExecute shows it only when the result is
		 * empty and the load was not from the cache.
		 */
		private Exception mReason;
		/**
		 * Picks the file or the API. It is kept on the task so that onRestart can run the same
		 * kind of load again.
		 */
		private boolean cache;

		public BrandTask(CarBrandListActivity activity) {
			mActivity = activity;
			AutoApplication application = (AutoApplication) mActivity.getApplication();
			mHttpApi = application.getAutoHttpApi();
		}

		public void startTask(boolean cache) {
			this.cache = cache;
			execute();
		}

		protected void onPreExecute() {
			loadBar.setVisibility(View.VISIBLE);
		}

		protected Group<Brand> doInBackground(Void... params) {
			Group<Brand> group = null;
			try {
				if (cache) {
					// The name is the decimal String.hashCode of the request name followed by
					// ".json". String.hashCode is fixed for a given string, so the same name comes
					// out on every run.
					String fileName = "get_all_big_brands_.php".hashCode() + ".json";
					GroupParser parser = new GroupParser(new BrandParser());
					group = (Group<Brand>) JsonUtil.consume(parser, FileUtil.readJson(fileName));
				} else
					group = mHttpApi.getBrandList();
			} catch (Exception e) {
				e.printStackTrace();
				mReason = e;
			}
			return group;
		}

		@Override
		protected void onPostExecute(Group<Brand> result) {
			loadBar.setVisibility(View.GONE);
			// A cached load that comes back empty triggers exactly one network load (cache=false).
			// An empty network result stops there, so the first load makes at most two attempts.
			if (!isEmpty(result)) {
				carBrandList = result;
				// Sorting in place requires Brand to be Comparable, and it reorders the group
				// object itself.
				Collections.sort(carBrandList);
				carBrandAdapter = new CarBrandAdapter(context);
				listView.setAdapter(carBrandAdapter);
			} else if (isEmpty(result) && cache)
				exeBrandTask(false);
			else if (mReason != null)
				NotificationUtil.ToastReason(context, mReason);
		}

		/** Undoes what onPreExecute set up, as onPostExecute would have. */
		@Override
		protected void onCancelled() {
			loadBar.setVisibility(View.GONE);
		}

		public void cancelTask() {
			// Only a task still on its way is cancelled, so onRestart runs that load alone again.
			if (getStatus() != Status.FINISHED) {
				// cancel(true) may interrupt the background thread. After it, onCancelled runs
				// instead of onPostExecute.
				cancel(true);
			}
		}

	}

	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		// True from the first scroll-state change until the list goes idle. onScroll shows the
		// letter only while it is true, so onScroll calls made during layout leave the overlay
		// hidden.
		boolean visible;

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			visible = true;
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				overlay.setVisibility(View.INVISIBLE);
				visible = false;
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (visible) {
				// Uses the last visible row, not the first. With rows 10 to 17 on screen, it shows
				// the initial of brand 17.
				int pos = view.getLastVisiblePosition();
				overlay.setTextSize(40);
				overlay.setText(carBrandList.get(pos).getInitLetter().toUpperCase());
				overlay.setVisibility(View.VISIBLE);
			}
		}
	};

}
