/*
 * Shows the same kind of sorted brand list as a LinearLayout hosted inside another screen, and
 * talks to that host only by broadcasting intents with action "flipper" and a "dowhat" extra. The
 * constructor inflates the layout and attaches the listeners but loads nothing. The host calls
 * updatUI to start a load from the cached file. The Context passed in must be an Activity, because
 * initOverlay and BrandTask both cast it to reach the window manager and the application.
 * getLetterOverlay hands the overlay window view to the host.
 */
package com.sina.picture.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sina.picture.AutoApplication;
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

public class CarBrandListView extends LinearLayout {
	private View view;
	private Context context;
	private ListView listView;
	private ImageLoader imageLoader;
	private CarBrandAdapter carBrandAdapter;
	/**
	 * Shared by the adapter, the scroll listener and onPostExecute. It stays null until a load
	 * returns a non-empty result.
	 */
	private List<Brand> carBrandList;
	private TextView overlay;
	private View loadBar;
	private BrandTask brandTask;
	private View backView;
	InputMethodManager inputMethodManager = null;

	public CarBrandListView(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	private void initView() {
		// Inflated without a root and then added as a child that fills this layout. That is why
		// the findViewById calls in initComponent can reach its views.
		view = LayoutInflater.from(context).inflate(R.layout.car_brand_list_view, null);
		view.setBackgroundDrawable(null);
		addView(view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		
		initComponent();
		addListener();
	}
	
	/**
	 * Each call cancels any load still held in brandTask and starts a new one from the cached
	 * file.
	 */
	public void updatUI() {
		sendServer();
	}
	
	private void initComponent() {
		initOverlay();
		listView = (ListView) findViewById(R.id.car_brand_list);
		// Fast scroll shows the list's thumb for dragging through a long brand list.
		listView.setFastScrollEnabled(true);
		
		imageLoader = ImageLoader.getInstance();
		backView = findViewById(R.id.back);
		loadBar = findViewById(R.id.loading);
	}
	
	private void addListener() {
		listView.setOnItemClickListener(onItemClickListener);
		listView.setOnScrollListener(onScrollListener);
		backView.setOnClickListener(onClickListener);
	}
	
	private OnClickListener onClickListener = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				Intent backIntent = new Intent();
				backIntent.setAction("flipper");
				// Back is handled by the host, which receives dowhat BACK on the "flipper" action.
				backIntent.putExtra("dowhat", Constants.BACK);
				// Sent as a broadcast, so the click does nothing unless a receiver for "flipper"
				// is registered.
				context.sendBroadcast(backIntent);
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Brand carBrand = (Brand) parent.getAdapter().getItem(position);
			Intent intent = new Intent();
			intent.setAction("flipper");
			// The chosen Brand goes to the host with dowhat BRAND_CHILD_VIEW and must be Serializable or
			// Parcelable to travel as an extra.
			intent.putExtra("dowhat", Constants.BRAND_CHILD_VIEW);
			intent.putExtra("carBrand", carBrand);
			context.sendBroadcast(intent);
		}
	};

	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		boolean visible;

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			visible = true;
			// A fling also sends dowhat SCROLL_VIEW to the host. The overlay still appears because visible
			// was set above.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				Intent intent = new Intent();
				intent.setAction("flipper");
				intent.putExtra("dowhat", Constants.SCROLL_VIEW);
				context.sendBroadcast(intent);
			} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				overlay.setVisibility(View.INVISIBLE);
				visible = false;
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (visible) {
				// The letter comes from the last visible row. With rows 4 to 9 on screen, it shows
				// the initial of brand 9.
				int pos = view.getLastVisiblePosition();
				overlay.setTextSize(40);
				overlay.setText(carBrandList.get(pos).getInitLetter()
						.toUpperCase());
				overlay.setVisibility(View.VISIBLE);
			}
		}
	};

	private void initOverlay() {
		overlay = (TextView) View.inflate(context, R.layout.overlay, null);
		// Throws ClassCastException if the view was built with a Context that is not an Activity.
		WindowManager wm = ((Activity) context).getWindowManager();
		wm.addView(overlay, new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT));
	}

	private void sendServer() {
		exeBrandTask(true);
	}

	private void exeBrandTask(boolean cache) {
		if (brandTask != null)
			brandTask.cancelTask();
		// A fresh task for every load, because an AsyncTask can be executed only once.
		brandTask = new BrandTask();
		brandTask.startTask(cache);
	}

	public class CarBrandAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public CarBrandAdapter() {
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

				convertView = inflater.inflate(R.layout.car_brand_list_item, null);
				viewHolder.brandText = (TextView) convertView.findViewById(R.id.brand);
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.pic);
				viewHolder.loadBar = (ProgressBar) convertView.findViewById(R.id.loading);
				viewHolder.picInfo = convertView.findViewById(R.id.pic_info);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// With three brands, positions 0, 1 and 2 get the top, middle and bottom selectors.
			// The rows are recycled, so the background is set on every bind.
			if (position == 0) {
				convertView.setBackgroundResource(R.drawable.cate_item_t_selector);
			} else if (position == carBrandList.size() - 1) {
				convertView.setBackgroundResource(R.drawable.cate_item_b_selector);
			} else {
				convertView.setBackgroundResource(R.drawable.cate_item_selector);
			}
			viewHolder.brandText.setText(carBrand.getName());
			// The image URL is stored as the tag on each bind, replacing the value a recycled row
			// held for an earlier brand.
			viewHolder.imageView.setTag(carBrand.getImg());
			imageLoader.DisplayImage(carBrand.getImg(), viewHolder.imageView);

			return convertView;
		}

		@SuppressWarnings("unused")
		class ViewHolder {
			TextView brandText;
			ImageView imageView;
			ProgressBar loadBar;
			View picInfo;
		}
	}

	private class BrandTask extends AsyncTask<Void, Void, Group<Brand>> {
		private AutoHttpApi mHttpApi;
		private Exception mReason;
		private boolean cache;

		public BrandTask() {
			// Also relies on context being an Activity, here to reach AutoApplication and its
			// shared AutoHttpApi.
			AutoApplication application = (AutoApplication) ((Activity) context).getApplication();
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
			// A null or empty result from the cached file is retried once from the API. From the
			// API it ends here, with a toast only if an exception was caught.
			if (result != null && (!result.isEmpty())) {
				carBrandList = result;
				Collections.sort(carBrandList);
				carBrandAdapter = new CarBrandAdapter();
				listView.setAdapter(carBrandAdapter);
			} else if (cache)
				exeBrandTask(false);
			else if (mReason != null)
				NotificationUtil.ToastReason(context, mReason);
		}

		public void cancelTask() {
			// Tests isCancelled, not the task status, so cancel(true) also reaches a task that has
			// already finished. For such a task, AsyncTask leaves the state unchanged.
			if (!isCancelled()) {
				cancel(true);
			}
		}

	}
	
	/**
	 * Returns the overlay added in initOverlay. Nothing in this class removes it from the window
	 * manager.
	 */
	public View getLetterOverlay() {
		return overlay;
	}
	
}
