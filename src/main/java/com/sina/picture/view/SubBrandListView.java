/*
 * A LinearLayout that holds the same sub-brand list layout as SubBrandListActivity but is filled
 * through updateUI instead of from an Intent. With flag 1, the given Brand's categories are
 * flattened into header Strings and ChildBrand rows in CarChildBrandAdapter. Rather than starting
 * activities, it talks to its host by broadcasting "flipper" Intents. Their "dowhat" extra is
 * COMPARE_VIEW with the chosen ChildBrand, or SCROLL_VIEW on scroll state changes. A tapped row
 * hides the list until visibleList is called.
 */
package com.sina.picture.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sina.picture.R;
import com.sina.picture.domain.Brand;
import com.sina.picture.domain.BrandCategory;
import com.sina.picture.domain.ChildBrand;
import com.sina.picture.http.ImageLoader;
import com.sina.picture.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class SubBrandListView extends LinearLayout{

	private Context context;
	private ListView listView ;
	private Brand carBrand;
	/**
	 * Replaced by the Brand's own list in initData, so it becomes null when that Brand returns no
	 * category list.
	 */
	private List<BrandCategory> brandCateList = new ArrayList<BrandCategory>();
	private ImageLoader imageLoader;
	private LayoutInflater inflater;
	private View view;

	public SubBrandListView(Context context) {
		super(context);
		this.context = context;
		initView();
	}
	
	/**
	 * The inflated layout is added to this view before initComponent, because findViewById on this
	 * LinearLayout finds the ListView only once it is a child; addListener then needs that
	 * ListView.
	 */
	private void initView(){
		view = LayoutInflater.from(context).inflate(R.layout.sub_brand_list_activity, null);
		addView(view);
		initComponent();
		addListener();
	}
	
	/**
	 * Undoes the hiding done by a row click.
	 */
	public void visibleList(){
		listView.setVisibility(View.VISIBLE);
	}
	
	private void initComponent() {
		inflater = LayoutInflater.from(context);
		imageLoader = new ImageLoader(1);
		listView = (ListView) findViewById(R.id.listview);
	}
	
	private void addListener(){
		listView.setOnItemClickListener(onItemClickListener);
		listView.setOnScrollListener(onScrollListener);
	}
	
	/**
	 * Only flag 1 is handled; any other flag leaves the current list untouched. Each call with
	 * flag 1 sets a fresh adapter, so rows never pile up across calls.
	 */
	public void updateUI(int flag,Object obj){
		if(flag==1){
			carBrand = (Brand) obj;
			initData();
		}
	}
	
	/**
	 * The adapter is set before filling, so a null or empty category list still clears the
	 * previous rows. Categories with no child brands are dropped along with their header: X with
	 * [a, b] and Y with [] give "X", a, b.
	 */
	private void initData() {
		brandCateList = carBrand.getBrandCaregoryList();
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
	
	/**
	 * Two row kinds share one list, header Strings and ChildBrand rows, told apart by the recorded
	 * header positions.
	 */
	public class CarChildBrandAdapter extends BaseAdapter{
		class ViewHolder{
			TextView name;
			TextView desc;
			ImageView pic;
			ImageView compare;
			View picView;
			ProgressBar loadBar;
		}
		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;
		private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
		/**
		 * Flat rows in display order: each header String is followed directly by its category's
		 * ChildBrand rows.
		 */
		private ArrayList mData = new ArrayList();
		/**
		 * Indexes into mData of the header Strings; getItemViewType checks membership here.
		 */
		private TreeSet mSeparatorsSet = new TreeSet();
		private LayoutInflater mInflater;
		
		public CarChildBrandAdapter() {
		    mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		public void addItem(final ChildBrand item) {
			mData.add(item);
			notifyDataSetChanged();
		}
		
		/**
		 * The header's index is the last one after the add; after "X", a, b the next header is
		 * stored at index 3.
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
					// Background choice depends on neighbours, and later checks win. A header
					// above gives the top selector, and a header below or being last gives the
					// bottom one. Items on both sides give the middle one. For "X", a, b, "Y", c:
					// a is top, b is bottom, and c is bottom because it is last.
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
					if((position+1)==getCount()){
						convertView.setBackgroundResource(R.drawable.cate_item_b_selector);
					}
					// Gray fills pic until the loader draws into it; the tag holds the same
					// getImg() value handed to DisplayImage.
					viewHolder.pic.setBackgroundColor(Color.LTGRAY);
					viewHolder.pic.setTag(childBrand.getImg());
					// An imageTag of 1 asks for BIG_PIC here; any other value asks for SMALL_PIC.
					if(childBrand.getImageTag()==1){
						imageLoader.DisplayImage(childBrand.getImg(), viewHolder.pic, Constants.BIG_PIC);
					}else{
						imageLoader.DisplayImage(childBrand.getImg(), viewHolder.pic, Constants.SMALL_PIC);
					}
					break;
				// Headers get larger text and no background, and hide the picture block,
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
		
		private void addListener(final ImageView compare,final int position){
			compare.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ChildBrand childBrand = (ChildBrand) mData.get(position);
					Intent intent = new Intent();
					intent.setAction("flipper");
					intent.putExtra("dowhat", Constants.COMPARE_VIEW);
					intent.putExtra("childBrand", childBrand);
					context.sendBroadcast(intent);
				}
			});
		}
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			Object obj = parent.getAdapter().getItem(position);
			// Header rows are Strings: they send nothing and leave the list shown. Other rows hide
			// the list (visibleList shows it again) and are sent as ChildBrand with "dowhat" COMPARE_VIEW.
			if(!(obj instanceof String)){
				listView.setVisibility(View.GONE);
				ChildBrand childBrand = (ChildBrand) parent.getAdapter().getItem(position);
				Intent intent = new Intent(); 
				intent.setAction("flipper");
				intent.putExtra("dowhat", Constants.COMPARE_VIEW);
				intent.putExtra("childBrand", childBrand);
				context.sendBroadcast(intent);
			}
		}
	};
	
	/**
	 * Only scroll state changes are reported; the per-frame onScroll callback does nothing.
	 */
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Broadcasts "dowhat" SCROLL_VIEW on every scroll state change except the start of a fling. That
			// covers both idle and touch scrolling.
			if(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING){
	            Intent intent = new Intent();
				intent.setAction("flipper");
				intent.putExtra("dowhat", Constants.SCROLL_VIEW);
				context.sendBroadcast(intent);
	        }
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}
	};
}
