/*
 * Builds a list of price bands from a string array resource, with bounds fixed in code for the
 * first nine names, and shows it under a title bar and menu adjusted through BaseActivity's hooks.
 * onCreate fills the list and binds the adapter before the item listener is attached.
 * getDataFromLocal gives each name an id and a low and max bound chosen by its index; the adapter
 * styles the first and last rows apart from the middle ones. onDestroy clears and drops the list.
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
import com.sina.picture.domain.Price;
import com.sina.picture.util.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists fixed price ranges. A tap opens SearchListActivity with flag FLAG_PRICE and the chosen Price.
 */
public class CarPriceListActivity extends BaseActivity {

	private Context context;
	private ListView listView;
	private List<Price> carPriceList;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_price_list_activity);
		
		initView();
		addListener();
	}
	
	private void initView(){
		context = this;
		// Both are overrides that call the base version first and then adjust views the base class
		// provides.
		initTitleBar();
		initMenu();
		
		listView = (ListView) findViewById(R.id.car_price_list);
		getDataFromLocal();
	}
	@Override
	protected void initMenu() {
		super.initMenu();
		view.setImageResource(R.drawable.view);
		// Only the search icon gets its pressed image here; view and upload get their normal
		// images.
		search.setImageResource(R.drawable.search_pressed);
		upload.setImageResource(R.drawable.upload);
	}
	
	private void getDataFromLocal(){
		String[] names = getResources().getStringArray(R.array.car_price);
		carPriceList = new ArrayList<Price>();
		// Each band's id is its index plus one and its max equals the next band's low, so index 1
		// is id 2 from "5" to "8". Names past the ninth fall to default and are added with no
		// fields set by this loop.
		for(int i=0; i<names.length; i++){
			Price carPrice = new Price();
			
			switch (i) {
			case 0:
				carPrice.setId(1);
				carPrice.setLowPrice("0");
				carPrice.setMaxPrice("5");
				carPrice.setName(names[0]);
				break;
			case 1:
				carPrice.setId(2);
				carPrice.setLowPrice("5");
				carPrice.setMaxPrice("8");
				carPrice.setName(names[1]);
				break;
			case 2:
				carPrice.setId(3);
				carPrice.setLowPrice("8");
				carPrice.setMaxPrice("11");
				carPrice.setName(names[2]);
				break;
			case 3:
				carPrice.setId(4);
				carPrice.setLowPrice("11");
				carPrice.setMaxPrice("15");
				carPrice.setName(names[3]);
				break;
			case 4:
				carPrice.setId(5);
				carPrice.setLowPrice("15");
				carPrice.setMaxPrice("20");
				carPrice.setName(names[4]);
				break;
			case 5:
				carPrice.setId(6);
				carPrice.setLowPrice("20");
				carPrice.setMaxPrice("25");
				carPrice.setName(names[5]);
				break;
			case 6:
				carPrice.setId(7);
				carPrice.setLowPrice("25");
				carPrice.setMaxPrice("35");
				carPrice.setName(names[6]);
				break;
			case 7:
				carPrice.setId(8);
				carPrice.setLowPrice("35");
				carPrice.setMaxPrice("50");
				carPrice.setName(names[7]);
				break;
			case 8:
				carPrice.setId(9);
				carPrice.setLowPrice("50");
				// The last band has no real upper limit, so a large value of "10000" closes it.
				carPrice.setMaxPrice("10000");
				carPrice.setName(names[8]);
				break;

			default:
				break;
			}
			carPriceList.add(carPrice);
		}
		
		// Set only after carPriceList is filled, since the adapter reads that list.
		listView.setAdapter(new CarPriceAdapter(context));
	}
	
	@Override
	protected void initTitleBar() {
		super.initTitleBar();
		titleText.setText("价格选择");
		// Removes any compound drawables the base title text may carry.
		titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		titleText.setVisibility(View.VISIBLE);
		titleView.setVisibility(View.GONE);
		backBtn.setVisibility(View.VISIBLE);
	}
	
	private void addListener(){
		listView.setOnItemClickListener(onItemClickListener);
	}
	
	/**
	 * 价格选择监听
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView< ? > parent, View view,int position, long id) {
			
			// Adapter positions match carPriceList indexes, so this is the band on the tapped row.
			Price carPrice = (Price)parent.getAdapter().getItem(position);
			
			Intent i = new Intent(CarPriceListActivity.this, SearchListActivity.class);
			// Passing the Price as an extra requires it to be Serializable or Parcelable for
			// putExtra to accept it.
			i.putExtra("carPrice", carPrice);
			i.putExtra("flag", Constants.FLAG_PRICE);
			startActivity(i);
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(carPriceList!=null){
			carPriceList.clear();
			// After this the list is null, so the adapter must not be asked for rows once the
			// screen is destroyed.
			carPriceList = null;
		}
		context = null;
	}
	
	public class CarPriceAdapter extends BaseAdapter{
		private LayoutInflater inflater;

		public CarPriceAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return carPriceList.size();
		}

		@Override
		public Object getItem(int position) {
			return carPriceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			
			// Rows are recycled; a new row is inflated only when none is offered, and its TextView
			// is kept in the tag.
			if(convertView == null){
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.car_price_list_item, null);
				
				viewHolder.typeText = (TextView)convertView.findViewById(R.id.price);
				
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			// With nine bands, row 0 gets the top style, row 8 the bottom style and rows 1 to 7
			// the middle one; a single band would take the top style since row 0 is checked first.
			if(position == 0){
				viewHolder.typeText.setBackgroundResource(R.drawable.cate_item_t_selector);
			} else {
				if(position == carPriceList.size()-1){
					viewHolder.typeText.setBackgroundResource(R.drawable.cate_item_b_selector);
				} else {
					viewHolder.typeText.setBackgroundResource(R.drawable.cate_item_selector);
				}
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
