/*
 * Shows a list of car child brands inside a layout hosted by a ComparePicActivity, and pages more
 * in from AutoHttpApi as the user scrolls. updateUI starts each query. For a brand it shows the
 * Brand's own child brands; otherwise it stores the query argument, and sendServer runs a
 * SearchTask for page 1. SearchTask appends each page to childbrandList, which
 * CarChildBrandAdapter reads, and sets isLast once a page comes back short, empty or failed. Row
 * taps, compare taps, the back view and scroll changes other than flings are not handled here but
 * sent as "flipper" broadcasts carrying a dowhat code.
 */
package com.sina.picture.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sina.picture.AutoApplication;
import com.sina.picture.R;
import com.sina.picture.domain.Brand;
import com.sina.picture.domain.ChildBrand;
import com.sina.picture.domain.Group;
import com.sina.picture.domain.Model;
import com.sina.picture.domain.Price;
import com.sina.picture.http.AutoHttpApi;
import com.sina.picture.http.ImageLoader;
import com.sina.picture.util.Constants;
import com.sina.picture.util.NotificationUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 车系列表界面
 */
public class SearchListView extends LinearLayout {
	/**
	 * Cast to ComparePicActivity whenever a task is built, so this view only loads data inside
	 * such an activity.
	 */
	private Context context;
	private View view;
	private ListView listView;
	private LayoutInflater inflater;
	private CarChildBrandAdapter childBrandAdapater;
	/**
	 * Rows the adapter draws. updateUI replaces it for each query, and for a brand it becomes the
	 * Brand's own list. Its size also picks the next page number.
	 */
	private List<ChildBrand> childbrandList = new ArrayList<ChildBrand>();
	private SearchTask searchTask;
	private ImageLoader imageLoader;
	/**
	 * Query arguments: updateUI stores only the one its flag needs, and SearchTask reads the one
	 * matching flag.
	 */
	private Brand carBrand;
	private Model carModel;
	private Price carPrice;
	private String key;
	/**
	 * Footer row shown while a later page loads; showLoading attaches and removes it.
	 */
	private View nextPage;
	/**
	 * Rows asked for per request; a page shorter than this marks the end of the results.
	 */
	private int pageSize = 30;
	/**
	 * True from a task's onPreExecute until its onPostExecute, so scroll stops in between start no
	 * second request.
	 */
	private boolean isLoading;
	/**
	 * One of the Constants.FLAG_* values for the current query; it picks the API call and whether
	 * scrolling pages.
	 */
	private int flag;
	private View backView;
	/**
	 * Central progress bar, used for page 1; later pages show the footer instead.
	 */
	private View loadBar;
	private ChildBrand hotChildBrand;
	/**
	 * Set once no more pages should be requested; updateUI clears it for a new query.
	 */
	private boolean isLast = false;

	public SearchListView(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	private void initView() {
		// Inflated without a parent and then added to this layout, so the findViewById calls in
		// initComponent find its children.
		view = LayoutInflater.from(context).inflate(R.layout.search_list_view,
				null);
		view.setBackgroundDrawable(null);
		addView(view);
		initComponent();
		addListener();
	}

	/**
	 * 按已加载数量计算页码并请求数据
	 */
	private void sendServer() {
		showLoading(true);
		// showLoading made the footer visible; it is hidden here until onPreExecute shows it for a
		// later page, or loadNextPage shows it when the last row is reached.
		nextPage.setVisibility(View.GONE);
		// Page from the rows already loaded: 0 rows asks for page 1, 30 for page 2, 60 for page 3.
		int page = childbrandList.size() / pageSize + 1;
		exeSearchTask(page);
	}

	/**
	 * 执行获取车系列表任务
	 * 
	 * @param page
	 */
	private void exeSearchTask(int page) {
		// Any request still running is cancelled, so an older query's rows are not appended after
		// the list is emptied.
		if (searchTask != null) {
			searchTask.cancelTask();
		}
		// The cast fails unless the hosting context is a ComparePicActivity; the task takes the
		// application's AutoHttpApi from it.
		searchTask = new SearchTask((ComparePicActivity) context);
		searchTask.startTask(page);
	}

	/**
	 * 初始化组件
	 */
	private void initComponent() {
		inflater = LayoutInflater.from(context);
		nextPage = inflater.inflate(R.layout.next_page, null);
		listView = (ListView) findViewById(R.id.listview);
		listView.setFastScrollEnabled(true);
		imageLoader = ImageLoader.getInstance();
		backView = findViewById(R.id.back);
		loadBar = findViewById(R.id.loading);
	}

	/**
	 * 增加监听
	 */
	private void addListener() {
		listView.setOnScrollListener(onScrollListener);
		listView.setOnItemClickListener(onItemClickListener);
		backView.setOnClickListener(onClickListener);
	}

	/**
	 * 更新UI
	 * 
	 * @param o
	 */
	public void updateUI(int flag, Object o) {
		// A new query starts its own paging, in a list of its own: the last one may be a brand's.
		childbrandList = new ArrayList<ChildBrand>();
		// The adapter reads the field childbrandList on every call, so this makes it draw the new
		// empty list at once.
		if (childBrandAdapater != null) {
			childBrandAdapater.notifyDataSetChanged();
		}
		isLast = false;
		this.flag = flag;
		// A row or compare tap may have hidden the list, so it is shown again for the new query.
		visibleList();
		// Flag FLAG_BRAND shows the child brands already held by the Brand and sends no request. Flags FLAG_TYPE to
		// FLAG_HOT store their argument and fetch page 1.
		if (flag == Constants.FLAG_BRAND) {
			// A search still running is dropped, so its rows stay out of the brand's list.
			if (searchTask != null) {
				searchTask.cancelTask();
			}
			carBrand = (Brand) o;
			loadBar.setVisibility(View.GONE);
			// No request follows, so the footer is removed as well as the central bar.
			showLoading(false);
			initData();
		} else {
			if (flag == Constants.FLAG_PRICE) {
				carPrice = (Price) o;
			} else if (flag == Constants.FLAG_TYPE) {
				carModel = (Model) o;
			} else if (flag == Constants.FLAG_SEARCH) {
				key = (String) o;
			} else if (flag == Constants.FLAG_HOT) {
				hotChildBrand = (ChildBrand) o;
			}
			sendServer();
		}
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// When the Brand has no child brands, the list is hidden and the info area shows the
		// no-result image instead.
		childbrandList = carBrand.getChildBrandList();
		if (childbrandList != null && childbrandList.size() != 0) {
			childBrandAdapater = new CarChildBrandAdapter();
			listView.setAdapter(childBrandAdapater);
		} else {
			listView.setVisibility(View.GONE);
			findViewById(R.id.search_list_info).setBackgroundResource(
					R.drawable.no_result);
		}
	}

	private void showLoading(boolean isloading) {
		if (isloading) {
			// The footer is added only once. The count check assumes nextPage is the only footer
			// this list gets. It is no row, so a tap on it picks nothing.
			if (listView.getFooterViewsCount() == 0) {
				Log.i("add", "footer");
				listView.addFooterView(nextPage, null, false);
			}
			nextPage.setVisibility(View.VISIBLE);
		} else {
			if (listView.getFooterViewsCount() > 0) {
				listView.removeFooterView(nextPage);
			}
		}
	}

	private OnClickListener onClickListener = new OnClickListener() {

		public void onClick(View v) {
			// The host receives the BACK code through the same "flipper" broadcast as the other
			// actions.
			switch (v.getId()) {
			case R.id.back:
				Intent intent = new Intent();
				intent.setAction("flipper");
				intent.putExtra("dowhat", Constants.BACK);
				context.sendBroadcast(intent);
				break;
			}
		}
	};

	private OnScrollListener onScrollListener = new OnScrollListener() {

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Touch scrolling and idle both send SCROLL_VIEW; only a fling does not.
			if (scrollState != OnScrollListener.SCROLL_STATE_FLING) {
				Intent intent = new Intent();
				intent.setAction("flipper");
				intent.putExtra("dowhat", Constants.SCROLL_VIEW);
				context.sendBroadcast(intent);
			}
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				// Flag FLAG_BRAND lists are complete in memory, so only server-backed lists page on scroll.
				if (flag != Constants.FLAG_BRAND) {
					loadNextPage(view);
				}
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * 载入下一页
	 * 
	 * @param view
	 */
	private void loadNextPage(AbsListView view) {
		int lastVisibleItem = view.getLastVisiblePosition();
		int count = view.getCount();
		// Used only in the log line below.
		int curPage = count / pageSize;
		Log.i("test2", " lastItem:" + lastVisibleItem + " count:" + count);
		// The footer appears when the very last position is on screen, unless the end has been
		// reached.
		if (lastVisibleItem + 1 == count) {
			if (!isLast)
				nextPage.setVisibility(View.VISIBLE);
		}
		// 接近列表底部、未在加载且不是最后一页时，加载下一页
		if (lastVisibleItem >= count - pageSize - 1 && !isLoading) {
			// With a count of 60 the threshold is 60 - 30 - 1 = 29, so a stop with position 29 or
			// later on screen asks for the next page. The count is what the list reports, which
			// includes the footer while it is attached.
			if (!isLast) {
				Log.i("test2", "curPage:" + curPage + " sendServer");
				sendServer();
			}
		}
	}

	public void visibleList() {
		listView.setVisibility(View.VISIBLE);
	}

	/**
	 * 车系列表适配器
	 */
	public class CarChildBrandAdapter extends BaseAdapter {
		private LayoutInflater inflater = LayoutInflater.from(context);

		public void clearCache() {

			if (inflater != null) {
				inflater = null;
			}

		}

		public int getCount() {
			return childbrandList.size();
		}

		public Object getItem(int position) {
			return childbrandList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.search_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.name = (TextView) convertView.findViewById(R.id.name);
				viewHolder.desc = (TextView) convertView.findViewById(R.id.desc);
				viewHolder.compare = (ImageView) convertView
						.findViewById(R.id.compare);
				viewHolder.pic = (ImageView) convertView.findViewById(R.id.pic);
				viewHolder.loadBar = (ProgressBar) convertView.findViewById(R.id.loading);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			ChildBrand childBrand = childbrandList.get(position);
			viewHolder.name.setText(childBrand.getName());
			// Gray background under the picture until DisplayImage fills it.
			viewHolder.pic.setBackgroundColor(Color.LTGRAY);
			// The price line appears only when neither bound is "0"; a min of "10" and a max of
			// "15" give "10万元-15万元".
			if (!childBrand.getMinPrice().equals("0")
					&& !childBrand.getMaxPrice().equals("0")) {
				viewHolder.desc.setText(childBrand.getMinPrice() + "万元-"
						+ childBrand.getMaxPrice() + "万元");
			} else {
				viewHolder.desc.setText("");
			}
			// The picture view carries the item's url as its tag before DisplayImage is called for
			// the same url.
			viewHolder.pic.setTag(childBrand.getImg());
			// The last DisplayImage argument follows the item's image tag: 1 when the tag is 1,
			// otherwise 3.
			if (childBrand.getImageTag() == 1) {
				imageLoader.DisplayImage(childBrand.getImg(), viewHolder.pic,
						1);
			} else {
				imageLoader.DisplayImage(childBrand.getImg(), viewHolder.pic,
						3);
			}
			// Set again on every bind, because a recycled row still holds the listener of the
			// position it showed before.
			addListener(viewHolder.compare, position);
			return convertView;
		}

		private void addListener(ImageView compare, final int position) {
			compare.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// The item is looked up in the list at click time, not when the row was bound.
					ChildBrand carInfo = childbrandList.get(position);
					Intent intent = new Intent();
					intent.setAction("flipper");
					intent.putExtra("dowhat", Constants.COMPARE_VIEW);
					intent.putExtra("childBrand", carInfo);
					context.sendBroadcast(intent);
					// Hides the list, as a row tap does; updateUI or visibleList shows it again.
					listView.setVisibility(View.GONE);
				}
			});
		}

		class ViewHolder {
			TextView name;
			TextView desc;
			ImageView compare;
			ImageView pic;
			ProgressBar loadBar;
		}
	}

	private OnItemClickListener onItemClickListener = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The footer was added as not selectable, so position here is a row of childbrandList.
			listView.setVisibility(View.GONE);
			ChildBrand carInfo = childbrandList.get(position);
			Intent intent = new Intent();
			intent.setAction("flipper");
			intent.putExtra("dowhat", Constants.COMPARE_VIEW);
			intent.putExtra("childBrand", carInfo);
			context.sendBroadcast(intent);
		}

	};

	private class SearchTask extends
			AsyncTask<Void, Void, Group<ChildBrand>> {
		private int page;
		private Exception mReason;
		private AutoHttpApi mHttpApi;
		private ComparePicActivity mActivity;

		public SearchTask(ComparePicActivity activity) {
			mActivity = activity;
			AutoApplication application = (AutoApplication) mActivity
					.getApplication();
			this.mHttpApi = application.getAutoHttpApi();
		}

		public void startTask(int page) {
			this.page = page;
			this.execute();
		}

		@Override
		protected void onPreExecute() {
			// Set before the request starts, so loadNextPage will not queue another request
			// meanwhile.
			isLoading = true;
			if (page == 1) {
				loadBar.setVisibility(View.VISIBLE);
			} else {
				showLoading(true);
			}
		}

		@Override
		protected Group<ChildBrand> doInBackground(Void... params) {
			// A flag other than the four handled below leaves this null, which onPostExecute
			// treats as an empty page.
			Group<ChildBrand> pics = null;
			try {
				if (flag == Constants.FLAG_TYPE) {
					pics = mHttpApi.getChildBrandListByModel(carModel.getId(),
							page, pageSize);
				} else if (flag == Constants.FLAG_PRICE) {
					pics = mHttpApi.getChildBrandListByPrice(
							carPrice.getLowPrice(), carPrice.getMaxPrice(),
							page, pageSize);
				} else if (flag == Constants.FLAG_SEARCH) {
					pics = mHttpApi.getChildBrandListByKey(key, page, pageSize);
				} else if (flag == Constants.FLAG_HOT) {
					// Flag FLAG_HOT fetches one item by id and copies the price range from the tapped
					// item, giving a one-element page.
					ChildBrand cb = mHttpApi.getChildBrandById(hotChildBrand.getId());
					cb.setMinPrice(hotChildBrand.getMinPrice());
					cb.setMaxPrice(hotChildBrand.getMaxPrice());
					pics = new Group<ChildBrand>();
					pics.add(cb);	
				}
			} catch (Exception e) {
				// The exception is kept for onPostExecute to toast on the UI thread, and pics
				// stays null.
				mReason = e;
			}
			return pics;
		}

		@Override
		protected void onPostExecute(Group<ChildBrand> result) {
			// The central bar is hidden whatever the outcome.
			loadBar.setVisibility(View.GONE);
			// After an error or an empty page isLast is set, so no further pages are requested,
			// and the footer goes.
			if (result != null && !result.isEmpty()) {
				isLoading = false;
				if (page == 1) {
					loadBar.setVisibility(View.GONE);
				} else {
					showLoading(false);
				}
				// updateUI emptied the list, so an empty list means this is the first page of a
				// new query. The adapter is created and attached before the rows are appended.
				if (childbrandList == null || childbrandList.size() == 0) {
					childBrandAdapater = new CarChildBrandAdapter();
					listView.setAdapter(childBrandAdapater);
				}
				// A full page of 30 leaves isLast false so a later scroll asks for more; a page of
				// 12 ends paging.
				if (result.size() < pageSize) {
					isLast = true;
				}
				// Replaces the no-result image an earlier empty query may have left.
				findViewById(R.id.search_list_info).setBackgroundResource(
						R.drawable.bg2);
				childbrandList.addAll(result);
				childBrandAdapater.notifyDataSetChanged();
			} else if (mReason != null) {
				NotificationUtil.ToastReason(context, mReason);
				isLast = true;
				isLoading = false;
				showLoading(false);
			} else {
				isLast = true;
				isLoading = false;
				showLoading(false);
				if (page == 1) {
					findViewById(R.id.search_list_info).setBackgroundResource(
							R.drawable.no_result);
				}
			}
		}

		public void cancelTask() {
			if (!isCancelled()) {
				// With true the request thread may be interrupted; onPostExecute then does not
				// run, so the cancelled page's rows are never appended.
				this.cancel(true);
			}
		}
	}
}
