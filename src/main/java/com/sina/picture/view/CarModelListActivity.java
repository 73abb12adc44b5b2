/*
 * Lists car models taken from the car_model string array resource and opens the search screen for
 * the one tapped. initView fills the list and sets its adapter at once, on the main thread, with
 * no network or file work. The adapter reads carModelList for every row, and onDestroy clears that
 * list and drops it together with context.
 */
package com.sina.picture.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sina.picture.BaseActivity;
import com.sina.picture.R;
import com.sina.picture.domain.Model;
import com.sina.picture.util.Constants;

import java.util.ArrayList;
import java.util.List;

public class CarModelListActivity extends BaseActivity {
	private Context context;
	private ListView listView;
	/**
	 * Built once in getDataFromLocal, in resource order. The adapter and the click listener both
	 * index it by position.
	 */
	private List<Model> carModelList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_type_list_activity);
		initView();
		addListener();
	}

	private void initView() {
		context = this;
		initTitleBar();
		initMenu();
		listView = (ListView) findViewById(R.id.car_type_list);
		getDataFromLocal();
	}

	protected void initMenu() {
		super.initMenu();
		view.setImageResource(R.drawable.view);
		search.setImageResource(R.drawable.search_pressed);
		upload.setImageResource(R.drawable.upload);
	}
	
	private void getDataFromLocal() {
		String[] names = getResources().getStringArray(R.array.car_model);
		carModelList = new ArrayList<Model>();
		for (int i = 0; i < names.length; i++) {
			// Ids are 1-based positions as strings, so the third name gets id "3". Reordering the
			// array resource changes the id of every model after the move.
			Model carModel = new Model(String.valueOf(i+1), names[i]);
			carModelList.add(carModel);
		}
		// The adapter is created only after the list is filled, because getCount reads
		// carModelList.
		listView.setAdapter(new CarModelAdapter(context));
	}
	
	protected void initTitleBar() {
		super.initTitleBar();
		titleText.setText("车型选择");
		titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		titleText.setVisibility(View.VISIBLE);
		titleView.setVisibility(View.GONE);
		backBtn.setVisibility(View.VISIBLE);
	}

	private void addListener() {
		listView.setOnItemClickListener(onItemClickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (carModelList != null) {
			carModelList.clear();
			carModelList = null;
		}
		// Dropped after destroy. Nothing in this class uses context once the activity is gone.
		context = null;
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Goes through the adapter, so position maps to the same entry in carModelList.
			Model carModel = (Model) parent.getAdapter().getItem(position);
			Intent intent = new Intent(CarModelListActivity.this, SearchListActivity.class);
			// flag FLAG_TYPE together with the "carModel" extra tells SearchListActivity what was picked.
			// Model must be Serializable or Parcelable to go in the Intent.
			intent.putExtra("flag", Constants.FLAG_TYPE);
			intent.putExtra("carModel", carModel);
			startActivity(intent);
		}
	};

	public class CarModelAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public CarModelAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return carModelList.size();
		}

		public Object getItem(int position) {
			return carModelList.get(position);
		}

		public long getItemId(int position) {
			// The position doubles as the row id, because the list never changes after it is
			// built.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();

				convertView = inflater.inflate(R.layout.car_type_list_item, null);
				viewHolder.typeText = (TextView) convertView.findViewById(R.id.type);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The selector goes on the TextView rather than the whole row. With a single model,
			// position 0 is tested first, so that row gets the top selector.
			if (position == 0) {
				viewHolder.typeText.setBackgroundResource(R.drawable.cate_item_t_selector);
			} else if (position == carModelList.size() - 1) {
				viewHolder.typeText.setBackgroundResource(R.drawable.cate_item_b_selector);
			} else {
				viewHolder.typeText.setBackgroundResource(R.drawable.cate_item_selector);
			}
			
			// The name is read again on every bind, because a recycled row still shows the
			// previous model's text.
			String modelName = carModelList.get(position).getName();
			viewHolder.typeText.setText(modelName);

			return convertView;
		}

		@SuppressWarnings("unused")
		class ViewHolder {
			TextView typeText;
		}
	}

}
