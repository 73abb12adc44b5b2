/*
 * Builds a list panel of car models from a string array resource and turns user actions on it into
 * broadcasts with action "flipper". The constructor inflates the layout, fills carModelList, binds
 * the adapter and then wires the listeners, so the list exists before any listener reads it. A row
 * tap, a tap on the back view and a scroll state change each send a broadcast whose "dowhat" extra
 * says which event happened; a row tap also carries the tapped Model. The inner adapter reads the
 * same carModelList the panel filled.
 */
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
import com.sina.picture.domain.Model;
import com.sina.picture.util.Constants;

import java.util.ArrayList;
import java.util.List;

public class CarModelListView extends LinearLayout {

	private View view;
	private Context context;
	private ListView listView;
	private List<Model> carModelList;
	private View backView;
	
	InputMethodManager inputMethodManager = null;
	
	public CarModelListView(Context context) {
		super(context);
		this.context = context;
		
		initView();
	}
	/**
	 * 初始化view
	 */
	private void initView(){
		// Inflated with no parent, so the root element's layout attributes are not applied;
		// addView then attaches it with this layout's default params.
		view = LayoutInflater.from(context).inflate(R.layout.car_type_list_view, null);
		view.setBackgroundDrawable(null);
		addView(view);
		
		// initComponent must run before addListener, which dereferences listView and backView.
		initComponent();
		addListener();
	}
	
	/**
	 * 初始化控件
	 */
	private void initComponent(){
		// The lookup finds the view because the inflated layout was already added as a child by
		// initView.
		listView = (ListView) findViewById(R.id.car_type_list);
		
		getDataFromLocal();
		
		backView = findViewById(R.id.back);
	}
	private void getDataFromLocal(){
		String[] names = getResources().getStringArray(R.array.car_model);
		carModelList = new ArrayList<Model>();
		for(int i=0; i<names.length; i++){
			// i+1 is added as numbers before the string concatenation, so index 0 gets id "1" and
			// index 2 gets "3", not "21".
			Model cm = new Model(i+1+"",names[i]);
			carModelList.add(cm);
		}
		
		// Set only after carModelList is filled, since the adapter reads that list for its count
		// and rows.
		listView.setAdapter(new CarModelAdapter(context));
	}
	
	/**
	 * 添加监听
	 */
	private void addListener(){
		listView.setOnItemClickListener(onItemClickListener);
		listView.setOnScrollListener(onScrollListener);
		backView.setOnClickListener(onClickListener);
	}
	
	
	private OnClickListener onClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				// The back broadcast carries only the BACK code and no model.
				Intent intent = new Intent();
				intent.setAction("flipper");
				intent.putExtra("dowhat", Constants.BACK);
				context.sendBroadcast(intent);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 车型选择按钮监听
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView< ? > parent, View view,int position, long id) {
			
			// Adapter positions match carModelList indexes, so this is the model shown on the
			// tapped row.
			Model carModel = (Model) parent.getAdapter().getItem(position);
			
			Intent intent = new Intent();
			intent.setAction("flipper");
			intent.putExtra("dowhat", Constants.TYPE_CHILD_VIEW);
			// Passing the Model as an extra requires it to be Serializable or Parcelable for
			// putExtra to accept it.
			intent.putExtra("carModel", carModel);
			context.sendBroadcast(intent);
		}
	};

	/**
	 * 滚动监听，非快速滑动时通知加载图片
	 */
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			// Fires for both SCROLL_STATE_IDLE and SCROLL_STATE_TOUCH_SCROLL; only a fling is
			// skipped.
			if(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING){
				Intent intent = new Intent();
				intent.setAction("flipper");
				intent.putExtra("dowhat", Constants.SCROLL_VIEW);
				context.sendBroadcast(intent);
			}
			
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			
		}
	};
	public class CarModelAdapter extends BaseAdapter{
		
		private LayoutInflater inflater;

		public CarModelAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return carModelList.size();
		}

		@Override
		public Object getItem(int position) {
			return carModelList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			
			// Rows are recycled: a new row is inflated only when no old one is offered, and its
			// TextView is kept in the tag so later reuse skips findViewById.
			if(convertView == null){
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.car_type_list_item, null);
				
				viewHolder.typeText = (TextView)convertView.findViewById(R.id.type);
				
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			// The first row gets the top style, the last the bottom style, the rest the middle
			// one; with five models, row 0 is top, row 4 bottom, rows 1 to 3 middle. With a single
			// model, row 0 takes the top style because it is checked first.
			if(position == 0){
				viewHolder.typeText.setBackgroundResource(R.drawable.cate_item_t_selector);
			} else {
				if(position == carModelList.size()-1){
					viewHolder.typeText.setBackgroundResource(R.drawable.cate_item_b_selector);
				} else {
					viewHolder.typeText.setBackgroundResource(R.drawable.cate_item_selector);
				}
			}
			String modelName = carModelList.get(position).getName();
			viewHolder.typeText.setText(modelName);
			
			return convertView;
		}

		class ViewHolder {
			TextView typeText;
		}
	}
}
