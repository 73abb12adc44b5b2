/*
 * Shows the child brands of one Brand as a list grouped under category headers; the Brand comes
 * from the "carBrand" extra when the "flag" extra is 1. initData flattens each category into a
 * header String followed by its ChildBrand rows inside CarChildBrandAdapter, which tells the two
 * kinds apart by a set of header positions. Tapping a ChildBrand row opens CarPicListActivity for
 * its id, and tapping a row's compare icon opens ComparePicActivity with that ChildBrand.
 * Thumbnails come from one ImageLoader whose thread is stopped in onStop.
 */
package com.sina.picture.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sina.picture.BaseActivity;
import com.sina.picture.R;
import com.sina.picture.domain.Brand;
import com.sina.picture.domain.BrandCategory;
import com.sina.picture.domain.ChildBrand;
import com.sina.picture.http.ImageLoader;
import com.sina.picture.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class SubBrandListActivity extends BaseActivity {
	private Context context;
	private ListView listView ;
	private CarChildBrandAdapter childBrandAdapater;
	private Brand carBrand;
	private ImageLoader imageLoader;
	private int flag;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_brand_list_activity);
		initView();
		addListener();
		// Any flag other than 1, including a missing extra (read as 0), skips initData, so the
		// list never gets an adapter and stays empty.
		flag = this.getIntent().getIntExtra("flag", 0);
		if(flag==1){
			carBrand = (Brand) this.getIntent().getSerializableExtra("carBrand");
			initData();
		}
	}
	
	/**
	 * Sets context, which the click handlers use to build Intents, and finds the ListView that
	 * addListener needs, so it must run before addListener in onCreate.
	 */
	private void initView(){
		context = this;
		initTitleBar();
		imageLoader = new ImageLoader(1);
		listView = (ListView) findViewById(R.id.listview);
	}
	
	/**
	 * The adapter is attached before it is filled, so a Brand with a null or empty category list
	 * still shows an empty list. A category whose child list is null or empty is skipped, header
	 * included: categories X with [a, b] and Y with [] give the rows "X", a, b.
	 */
	private void initData() {
		List<BrandCategory> brandCateList = carBrand.getBrandCaregoryList();
		CarChildBrandAdapter mAdapter = new CarChildBrandAdapter();
		listView.setAdapter(mAdapter);
		if(brandCateList==null||brandCateList.size()<=0){
			return;
		}
		for(BrandCategory cate:brandCateList){
			List<ChildBrand> cbList = cate.getChildBrandList();
			if(cbList!=null&&cbList.size()>0){
				mAdapter.addSeparatorItem(cate.getName());
				for(int i=0;i<cbList.size();i++){
					mAdapter.addItem(cbList.get(i));
				}
			}
		}
	}
	
	@Override
	protected void initTitleBar(){
        super.initTitleBar();
        backBtn.setVisibility(View.VISIBLE);
	}
	
	private void addListener(){
		listView.setOnItemClickListener(onItemClickListener);
	}
	
	/**
	 * Mixes two row kinds in one list, String headers and ChildBrand rows, both inflated from
	 * search_list_item and configured differently in getView.
	 */
	public class CarChildBrandAdapter extends BaseAdapter{
		class ViewHolder{
			TextView name;
			TextView desc;
			ImageView pic;
			ImageView compare;
			View picView;
		}
		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;
		private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
		/**
		 * Flat row list in display order: each header String is directly followed by its
		 * category's ChildBrand rows.
		 */
		private ArrayList mData = new ArrayList();
		/**
		 * Positions in mData that hold header Strings, recorded by addSeparatorItem;
		 * getItemViewType looks positions up here.
		 */
		private TreeSet mSeparatorsSet = new TreeSet();
		private LayoutInflater mInflater;
		
		public CarChildBrandAdapter() {
		    mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		public void addItem(final ChildBrand item) {
			mData.add(item);
			notifyDataSetChanged();
		}
		
		/**
		 * The header's index is mData.size() - 1 right after the add; for example, the second
		 * header after a category of two rows lands at index 3.
		 */
		public void addSeparatorItem(final String item) {
			mData.add(item);
			// save separator position
			mSeparatorsSet.add(mData.size() - 1);
			notifyDataSetChanged();
		}
		
		@Override
		public int getViewTypeCount() {
		     return TYPE_MAX_COUNT;
		}
		   
		@Override
		public int getItemViewType(int position) {
		     return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
		}
		
		@Override
		public int getCount() {
			return mData.size();
		}
		
		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			int type = getItemViewType(position);
			if(convertView==null){
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.search_list_item, null);
				viewHolder.name = (TextView) convertView.findViewById(R.id.name);
				viewHolder.desc = (TextView) convertView.findViewById(R.id.desc);
				viewHolder.compare = (ImageView) convertView.findViewById(R.id.compare);
				viewHolder.pic = (ImageView) convertView.findViewById(R.id.pic);
				viewHolder.picView = convertView.findViewById(R.id.pic_info);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			switch (type) {
				case TYPE_ITEM: 
					viewHolder.picView.setVisibility(View.VISIBLE);
					viewHolder.name.setVisibility(View.VISIBLE);
					viewHolder.compare.setVisibility(View.VISIBLE);
					viewHolder.name.setTextSize(16);
					ChildBrand childBrand = (ChildBrand) mData.get(position);
					viewHolder.name.setText(childBrand.getName());
					if(childBrand.getPriceRange()!=null&&!childBrand.getPriceRange().equals("")){
						viewHolder.desc.setText(childBrand.getPriceRange());
					}else{
						viewHolder.desc.setText("");
					}
					// Later checks override earlier ones: a header above gives the top selector, a
					// header below or being last gives the bottom one, and rows between two items
					// get the middle one. For rows "X", a, b, "Y", c: a gets top, b gets bottom,
					// and c gets bottom because it is last.
					if(position>0){
						Object obj = mData.get(position-1);
						if(obj instanceof String){
							convertView.setBackgroundResource(R.drawable.cate_item_t_selector);
						}else{
							convertView.setBackgroundResource(R.drawable.cate_item_selector);
						}
					}
					if(position+1<getCount()){
						Object obj = mData.get(position+1);
						if(obj instanceof String){
							convertView.setBackgroundResource(R.drawable.cate_item_b_selector);
						}
					}
					if(position>0&&position+1<getCount()){
						Object obj1 = mData.get(position-1);
						Object obj2 = mData.get(position+1);
						if(obj1 instanceof ChildBrand&&obj2 instanceof ChildBrand){
							convertView.setBackgroundResource(R.drawable.cate_item_selector);
						}
					}
					if(position+1==getCount()){
						convertView.setBackgroundResource(R.drawable.cate_item_b_selector);
					}
					// The gray background shows behind pic until the loader fills it; the tag
					// holds the same getImg() value that is passed to DisplayImage.
					viewHolder.pic.setBackgroundColor(Color.LTGRAY);
					viewHolder.pic.setTag(childBrand.getImg());
					
					// The compare listener is set again on every bind, so a recycled view opens
					// the ChildBrand at its current position.
					addListener(viewHolder.compare, position);
					// An imageTag of 1 requests the MID_PIC size; any other value requests
					// SMALL_PIC.
					if(childBrand.getImageTag()==1){
						imageLoader.DisplayImage(childBrand.getImg(), viewHolder.pic, Constants.MID_PIC);
					}else{
						imageLoader.DisplayImage(childBrand.getImg(), viewHolder.pic, Constants.SMALL_PIC);
					}
					break;
				// Headers use larger text and no background, and hide the picture block,
				// description and compare icon.
				case TYPE_SEPARATOR :
					String title = (String) mData.get(position);
					viewHolder.name.setText(title);
					viewHolder.name.setTextSize(22);
					convertView.setBackgroundDrawable(null);
					viewHolder.picView.setVisibility(View.GONE);
					viewHolder.desc.setVisibility(View.GONE);
					viewHolder.compare.setVisibility(View.GONE);
				break;
			}
			return convertView;
		}
		
		/**
		 * The listener reads mData when clicked, using the position captured when the row was last
		 * bound.
		 */
		private void addListener(final ImageView compare,final int position){
			compare.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ChildBrand childBrand = (ChildBrand) mData.get(position);
					Intent intent = new Intent(context, ComparePicActivity.class);
					intent.putExtra("childBrand", childBrand);
					context.startActivity(intent);
				}
			});
		}
	}
	
	/**
	 * Header rows are ignored; a ChildBrand row opens CarPicListActivity with flag 2 and the
	 * brand's id as "did".
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			Object obj = parent.getAdapter().getItem(position);
			if(!(obj instanceof String)){
				ChildBrand selectChildBrand = (ChildBrand) parent.getAdapter().getItem(position);
				Intent intent = new Intent(context, CarPicListActivity.class);
				intent.putExtra("flag", 2);
				intent.putExtra("did", selectChildBrand.getId());
				startActivity(intent);
			}
		}
	};
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stops the loader's thread when the activity leaves the screen.
		if(imageLoader!=null){
			imageLoader.stopThread();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(imageLoader!=null){
			imageLoader = null;
		}
		if(childBrandAdapater!=null){
			childBrandAdapater = null;
		}
		
	}
}
