package com.sina.picture.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sina.picture.R;
import com.sina.picture.domain.Price;
import com.sina.picture.util.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * A list panel of fixed price bands: tapping a band, pressing back or changing scroll state is
 * reported to the host only through "flipper" broadcasts, never handled here.
 */
public class CarPriceListView extends LinearLayout {

	private ListView listView;

	InputMethodManager inputMethodManager = null;

	private List<Price> carPriceList;

	private Context context;
	private View view;

	private View backView;

	public CarPriceListView(Context context) {
		super(context);
		this.context = context;
		// initView must run inside the constructor because the inflated layout supplies every
		// child view that the later lookups and listeners rely on.
		initView();
	}

	private void initView() {
		view = LayoutInflater.from(context).inflate(
				R.layout.car_price_list_view, null);
		view.setBackgroundDrawable(null);
		// The inflated layout has to be added before initComponent, since findViewById searches
		// only this view's children.
		addView(view);
		initComponent();
		// Listeners are attached last because listView and backView are null until initComponent
		// has looked them up.
		addListener();

	}

	public void updatUI() {

	}

	private void initComponent() {

		listView = (ListView) findViewById(R.id.car_price_list);

		// The band list is built and the adapter set here, before backView is looked up; the
		// adapter reads carPriceList directly, so the list must exist first.
		getDataFromLocal();

		backView = findViewById(R.id.back);
	}

	/**
	 * Each string-array index from 0 to 8 gets a hard-coded id and string bounds. For example, i =
	 * 2 yields id 3, bounds "8" to "11", and the name priceStrings[2]. Extra entries past index 8
	 * still add a Price with no fields set. A shorter array simply drops the later bands.
	 */
	private void getDataFromLocal() {
		String[] priceStrings = getResources().getStringArray(R.array.car_price);

		carPriceList = new ArrayList<Price>();

		for (int i = 0; i < priceStrings.length; i++) {
			Price price = new Price();
			switch (i) {
			case 0:
				price.setId(1);
				price.setLowPrice("0");
				price.setMaxPrice("5");
				price.setName(priceStrings[0]);
				break;
			case 1:
				price.setId(2);
				price.setLowPrice("5");
				price.setMaxPrice("8");
				price.setName(priceStrings[1]);
				break;
			case 2:
				price.setId(3);
				price.setLowPrice("8");
				price.setMaxPrice("11");
				price.setName(priceStrings[2]);
				break;
			case 3:
				price.setId(4);
				price.setLowPrice("11");
				price.setMaxPrice("15");
				price.setName(priceStrings[3]);
				break;
			case 4:
				price.setId(5);
				price.setLowPrice("15");
				price.setMaxPrice("20");
				price.setName(priceStrings[4]);
				break;
			case 5:
				price.setId(6);
				price.setLowPrice("20");
				price.setMaxPrice("25");
				price.setName(priceStrings[5]);
				break;
			case 6:
				price.setId(7);
				price.setLowPrice("25");
				price.setMaxPrice("35");
				price.setName(priceStrings[6]);
				break;
			case 7:
				price.setId(8);
				price.setLowPrice("35");
				price.setMaxPrice("50");
				price.setName(priceStrings[7]);
				break;
			case 8:
				price.setId(9);
				price.setLowPrice("50");
				price.setMaxPrice("100000");
				price.setName(priceStrings[8]);
				break;

			default:
				break;
			}

			carPriceList.add(price);
		}

		listView.setAdapter(new CarPriceAdapter(context));
	}

	private void addListener() {
		listView.setOnItemClickListener(onItemClickListener);
		listView.setOnScrollListener(onScrollListener);
		backView.setOnClickListener(onClickListener);
	}

	/**
	 * Back posts a "flipper" broadcast with dowhat BACK instead of handling navigation here.
	 */
	private OnClickListener onClickListener = new OnClickListener() {

		public void onClick(View v) {
			// Only the back view is wired to this listener, so the default branch does nothing.
			switch (v.getId()) {
			case R.id.back:
				Intent intent = new Intent();
				intent
						.setAction("flipper");
				intent.putExtra("dowhat", Constants.BACK);
				context.sendBroadcast(intent);
				break;
			default:
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// getItem returns the carPriceList element at that position, and that Price goes into
			// the intent as the "carPrice" extra.
			Price carPrice = (Price) parent.getAdapter().getItem(position);
			Intent intent = new Intent();
			intent.setAction("flipper");
			intent.putExtra("dowhat", Constants.PRICE_CHILD_VIEW);
			intent.putExtra("carPrice", carPrice);
			context.sendBroadcast(intent);
		}
	};

	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// notify the flipper for every scroll state except a fling
			switch (scrollState) {
			// Idle and touch-scroll state changes each send one broadcast; only a fling is
			// skipped.
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				break;
			default:
					Intent intent = new Intent();
					intent
							.setAction("flipper");
					intent.putExtra("dowhat", Constants.SCROLL_VIEW);
					context.sendBroadcast(intent);
				break;
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};
	
	
	/**
	 * The inner class shares the outer carPriceList, so its count and rows always reflect that
	 * list.
	 */
	public class CarPriceAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public CarPriceAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {

			return carPriceList.size();
		}

		public Object getItem(int position) {

			return carPriceList.get(position);
		}

		public long getItemId(int position) {

			// The row id is the list position, not the Price id set in getDataFromLocal.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;

			// A view is inflated only when there is none to recycle; a recycled view reuses the
			// TextView cached in its tag.
			if (convertView == null) {

				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.car_price_list_item,
						null);

				viewHolder.typeText = (TextView) convertView
						.findViewById(R.id.price);

				convertView.setTag(viewHolder);
			} else {

				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The background is set on every call because a recycled row may still carry another
			// position's background. With nine bands, position 0 gets the top selector, 8 the
			// bottom and 1 to 7 the middle. A single-row list takes the top selector, because the
			// first branch wins.
			if (position == 0) {
				viewHolder.typeText
						.setBackgroundResource(R.drawable.cate_item_t_selector);
			} else if (position == carPriceList.size() - 1) {
				viewHolder.typeText
						.setBackgroundResource(R.drawable.cate_item_b_selector);
			} else {
				viewHolder.typeText
						.setBackgroundResource(R.drawable.cate_item_selector);
			}

			String priceName = carPriceList.get(position).getName();
			viewHolder.typeText.setText(priceName);
			return convertView;
		}

		class ViewHolder {
			TextView typeText;
		}
	}

}
