/*
 * Lists child brands in a ListView, each row with a thumbnail, a price range and a compare button.
 * onCreate reads the flag and its matching extra, then either shows the brand's own list at once
 * or calls sendServer, which derives the next page from childbrandList's size and runs a
 * SearchTask. The task shows either the loadBar view for page 1 or the nextPage footer for later
 * pages. Its onPostExecute appends results, creates CarChildBrandAdapter when the first data
 * arrives, and sets isLast when a page comes back short, empty or failed. An idle scroll that
 * reaches the end asks for the next page; onStop cancels a pending task and onRestart asks for it
 * again.
 */
package com.sina.picture.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sina.picture.AutoApplication;
import com.sina.picture.BaseActivity;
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
 * List of child brands chosen by flag. Flag FLAG_BRAND uses the brand's own list with no paging, FLAG_TYPE loads by
 * model, FLAG_PRICE by price range, FLAG_SEARCH by search key, and FLAG_HOT loads a single hot child brand. Other flags are
 * paged 30 per request.
 */
public class SearchListActivity extends BaseActivity {
	private Context context;
	private int flag;
	private ListView listView;
	private CarChildBrandAdapter childBrandAdapater;
	private SearchTask searchTask;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private Brand carBrand;
	private Model carModel;
	private Price carPrice;
	private ChildBrand hotChildBrand;
	/**
	 * Search text, used only with flag FLAG_SEARCH.
	 */
	private String key;
	/**
	 * Rows the adapter shows. The list starts empty and gains pages, except that flag FLAG_BRAND
	 * replaces it with the brand's own list. Its size sets the next page number.
	 */
	private List<ChildBrand> childbrandList = new ArrayList<ChildBrand>();
	/**
	 * nextPage is one inflated footer reused for every later page; loadBar is the screen's own
	 * loading view, used for page 1.
	 */
	private View nextPage, loadBar;
	/**
	 * Thirty child brands per request; a shorter page is taken as the last one.
	 */
	private int pageSize = 30;
	/**
	 * Once set, scrolling asks for nothing more; only true is ever assigned here.
	 */
	private boolean isLast = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_list_activity);
		initView();
		addListener();
		flag = getIntent().getIntExtra("flag", 0);
		if (flag == Constants.FLAG_BRAND) {
			// With flag FLAG_BRAND everything comes from the passed brand, so the loading indicator is
			// hidden and no request is made.
			loadBar.setVisibility(View.GONE);
			carBrand = (Brand) this.getIntent()
					.getSerializableExtra("carBrand");
			initData();
		} else {
			// A flag other than these four still calls sendServer without reading any extra; the
			// task then returns nothing and the no_result background is shown.
			if (flag == Constants.FLAG_PRICE) {
				carPrice = (Price) this.getIntent().getSerializableExtra(
						"carPrice");
			} else if (flag == Constants.FLAG_TYPE) {
				carModel = (Model) this.getIntent().getSerializableExtra(
						"carModel");
			} else if (flag == Constants.FLAG_SEARCH) {
				key = getIntent().getStringExtra("key");
			} else if (flag == Constants.FLAG_HOT) {
				hotChildBrand = (ChildBrand) this.getIntent()
						.getSerializableExtra("childBrand");
			}
			sendServer();
		}
	}

	private void initView() {
		context = this;
		initTitleBar();
		inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance();
		nextPage = inflater.inflate(R.layout.next_page, null);
		listView = (ListView) findViewById(R.id.listview);
		listView.setFastScrollEnabled(true);
		loadBar = findViewById(R.id.loading);
	}

	private void initData() {

		// The brand's own list object is shown as it is, and nothing else is fetched for it.
		childbrandList = carBrand.getChildBrandList();

		// A missing or empty list hides the list view and shows the no_result image in its place.
		if (childbrandList == null || childbrandList.size() == 0) {
			listView.setVisibility(View.GONE);
			findViewById(R.id.search_list_info).setBackgroundResource(
					R.drawable.no_result);
			return;
		}
		childBrandAdapater = new CarChildBrandAdapter();
		listView.setAdapter(childBrandAdapater);
	}

	protected void initTitleBar() {
		super.initTitleBar();
		backBtn.setVisibility(View.VISIBLE);
	}

	private void addListener() {
		listView.setOnScrollListener(onScrollListener);
		listView.setOnItemClickListener(onItemClickListener);
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ChildBrand childBrand = (ChildBrand) parent
					.getAdapter().getItem(position);
			Intent i = new Intent(context, CarPicListActivity.class);
			// The tapped child brand's id goes as "did", with flag 2, to CarPicListActivity.
			i.putExtra("flag", 2);
			i.putExtra("did", childBrand.getId());
			startActivity(i);
		}
	};

	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			// The FLAG_BRAND list is complete, so it never pages.
			if (scrollState == SCROLL_STATE_IDLE
					&& flag != Constants.FLAG_BRAND) {
				loadNextPage(view);
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	private boolean isLoading = false;

	private void sendServer() {
		showLoading(true);
		// showLoading(true) adds the footer if it is missing, and it is hidden at once.
		// onPreExecute shows it again only for pages after the first, while page 1 uses loadBar.
		nextPage.setVisibility(View.GONE);

		// Page numbers start at 1: 0 rows gives page 1, 30 gives page 2, 60 gives page 3.
		int page = childbrandList.size() / pageSize + 1;

		exeSearchTask(page);
	}

	private void exeSearchTask(int page) {
		// A pending task is cancelled first, and a new SearchTask is built because an AsyncTask
		// executes only once.
		if (searchTask != null) {
			searchTask.cancelTask();
		}
		searchTask = new SearchTask(this);
		searchTask.startTask(page);
	}

	private void showLoading(boolean show) {
		if (show) {
			// The footer is added at most once and taken out again by showLoading(false). It is no
			// row, so a tap on it opens nothing.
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

	private void loadNextPage(AbsListView view) {
		int lastVisibleItem = view.getLastVisiblePosition();
		int count = view.getCount();
		// A page is requested only when the last position is visible. getCount includes the footer
		// while it is attached, so with 30 rows the count is 31 and position 30 must be showing.
		if (lastVisibleItem >= count - 1 && !isLoading && !isLast) {
			sendServer();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A page that onStop cancelled before it arrived is asked again.
		if (searchTask != null && searchTask.isCancelled()) {
			sendServer();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (searchTask != null) {
			searchTask.cancelTask();
		}
		if (imageLoader != null) {
			imageLoader.restartThread();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Empties whatever list the field holds, which for flag FLAG_BRAND is the one taken from the brand.
		if (childbrandList != null) {
			childbrandList.clear();
		}
		if (imageLoader != null) {
			imageLoader = null;
		}
		if (childBrandAdapater != null) {
			childBrandAdapater = null;
		}
	}

	/**
	 * Reads childbrandList directly, so notifyDataSetChanged must follow each change to it.
	 */
	public class CarChildBrandAdapter extends BaseAdapter {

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
			ViewHolder holder;
			if (null == convertView) {
				// Uses the activity's inflater; a new row is inflated only when no recycled one is
				// given.
				convertView = inflater.inflate(R.layout.search_list_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.desc = (TextView) convertView.findViewById(R.id.desc);
				holder.compare = (ImageView) convertView
						.findViewById(R.id.compare);
				holder.pic = (ImageView) convertView.findViewById(R.id.pic);
				holder.loadBar = (ProgressBar) convertView
						.findViewById(R.id.loading);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ChildBrand childBrand = childbrandList.get(position);
			holder.name.setText(childBrand.getName());
			// A price of "0" at either end leaves the description blank. Otherwise both ends are
			// shown in 万元 (ten thousand yuan): a minimum of 10 and a maximum of 15 give 10万元-15万元.
			if (childBrand.getMinPrice().equals("0")
					|| childBrand.getMaxPrice().equals("0")) {
				holder.desc.setText("");
			} else {
				holder.desc.setText(childBrand.getMinPrice() + "万元-"
						+ childBrand.getMaxPrice() + "万元");
			}
			holder.pic.setBackgroundColor(Color.LTGRAY);
			holder.pic.setTag(childBrand.getImg());
			// The compare listener is set again on every bind, because a recycled row's button
			// must open the child brand at its new position.
			addListener(holder.compare, position);
			
			// An imageTag of 1 passes 1 as DisplayImage's third argument; any other tag passes 3.
			if(childBrand.getImageTag()==1){
				imageLoader.DisplayImage(childBrand.getImg(), holder.pic,1);
			}else{
				imageLoader.DisplayImage(childBrand.getImg(), holder.pic,3);
			}
			
			return convertView;
		}

		private void addListener(ImageView compare, final int position) {
			compare.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// The child brand is looked up at click time from the position captured at
					// bind time.
					ChildBrand childBrand = childbrandList.get(position);
					Intent i = new Intent(context, ComparePicActivity.class);
					i.putExtra("childBrand", childBrand);
					context.startActivity(i);
				}
			});
		}

		class ViewHolder {
			TextView name, desc;
			ImageView pic, compare;
			ProgressBar loadBar;
		}
	}

	/**
	 * Loads one page for the current flag. page is fixed in startTask, while flag, key and the
	 * passed brand, model or price are read from the activity.
	 */
	private class SearchTask extends
			AsyncTask<Void, Void, Group<ChildBrand>> {
		private AutoHttpApi mHttpApi;
		private SearchListActivity mActivity;
		private Exception mReason;
		private int page;

		public SearchTask(SearchListActivity activity) {
			mActivity = activity;
			AutoApplication application = (AutoApplication) mActivity
					.getApplication();
			mHttpApi = application.getAutoHttpApi();
		}

		public void startTask(int page) {
			this.page = page;
			execute();
		}

		@Override
		protected void onPreExecute() {
			// Set before the request starts, so loadNextPage cannot start a second one meanwhile.
			isLoading = true;
			if (page == 1) {
				loadBar.setVisibility(View.VISIBLE);
			} else {
				showLoading(true);
			}

		}

		@Override
		protected Group<ChildBrand> doInBackground(Void... params) {
			Group<ChildBrand> carBrandGroup = null;
			try {
				// Any flag other than FLAG_TYPE to FLAG_HOT leaves the result null.
				if (flag == Constants.FLAG_TYPE) {
					carBrandGroup = mHttpApi.getChildBrandListByModel(
							carModel.getId(), page, pageSize);
				} else if (flag == Constants.FLAG_PRICE) {
					carBrandGroup = mHttpApi.getChildBrandListByPrice(
							carPrice.getLowPrice(), carPrice.getMaxPrice(),
							page, pageSize);
				} else if (flag == Constants.FLAG_SEARCH) {
					carBrandGroup = mHttpApi.getChildBrandListByKey(
							key, page, pageSize);
				} else if (flag == Constants.FLAG_HOT) {
					// Flag FLAG_HOT fetches one child brand by id and keeps the prices from the passed
					// brand. It is wrapped in a group of one, which is under pageSize and so ends
					// paging.
					ChildBrand carInfo = mHttpApi.getChildBrandById(hotChildBrand
							.getId());
					carInfo.setMinPrice(hotChildBrand.getMinPrice());
					carInfo.setMaxPrice(hotChildBrand.getMaxPrice());
					carBrandGroup = new Group<ChildBrand>();
					carBrandGroup.add(carInfo);
				}

			} catch (Exception e) {
				mReason = e;
			}
			return carBrandGroup;
		}

		@Override
		protected void onPostExecute(Group<ChildBrand> result) {
			// loadBar is hidden whatever the result.
			loadBar.setVisibility(View.GONE);
			if (!isEmpty(result)) {
				isLoading = false;
				if (page == 1) {
					loadBar.setVisibility(View.GONE);
				} else {
					showLoading(false);
				}

				// The adapter is made and attached on the first page that has rows, while
				// childbrandList is still empty.
				if (childbrandList == null || childbrandList.size() == 0) {
					childBrandAdapater = new CarChildBrandAdapter();
					listView.setAdapter(childBrandAdapater);
				}
				// A short page, for example 12 of 30, is the last one.
				if (result.size() < pageSize) {
					isLast = true;
				}

				childbrandList.addAll(result);
				childBrandAdapater.notifyDataSetChanged();
			} else if (mReason != null) {
				// A failed request shows the stored exception as a toast and stops paging, so
				// scrolling does not retry it.
				NotificationUtil.ToastReason(context, mReason);
				isLast = true;
				isLoading = false;
				showLoading(false);
			} else if (isEmpty(result)) {
				isLast = true;
				isLoading = false;
				showLoading(false);
				// Only an empty first page means there are no results at all; an empty later page
				// just ends paging.
				if (page == 1) {
					findViewById(R.id.search_list_info).setBackgroundResource(
							R.drawable.no_result);
				}
			}
		}

		/** Undoes what onPreExecute set up, as onPostExecute would have. */
		@Override
		protected void onCancelled() {
			isLoading = false;
			loadBar.setVisibility(View.GONE);
			showLoading(false);
		}

		public void cancelTask() {
			// Only a task still on its way is cancelled, so onRestart asks again for that page alone.
			if (getStatus() != Status.FINISHED)
				cancel(true);
		}
	}
}
