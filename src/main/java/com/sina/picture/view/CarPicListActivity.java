/*
 * Shows a paged grid of pictures for the group id from the "did" extra, filtered by a picture type
 * picked from a dialog. Every request goes through sendServer, which derives the page number from
 * how many pictures are already held, and exeImageTask, which cancels any running ImageTask before
 * starting a new one. ImageTask fetches a page off the main thread behind a progress dialog and
 * hands it to onTaskComplete, which appends it to photoList and refreshes the grid. Coming to rest
 * near the end asks for the next page unless a load is running or isLast is set; picking a type
 * clears the list and starts again from page 1.
 */
package com.sina.picture.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.sina.picture.AutoApplication;
import com.sina.picture.BaseActivity;
import com.sina.picture.R;
import com.sina.picture.domain.Group;
import com.sina.picture.domain.Picture;
import com.sina.picture.http.AutoHttpApi;
import com.sina.picture.http.ImageLoader;
import com.sina.picture.util.Constants;
import com.sina.picture.util.NotificationUtil;
import com.sina.picture.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class CarPicListActivity extends BaseActivity {

	public static final int FLAG_VIEWPIC = 1;
	/**
	 * Sent as the "flag" extra when a picture is opened in ImageSwitcherActivity.
	 */
	public static final int FLAG_CHILDBRAND = 2;
	
	public static final int REQUESTCODE = 1;

	private LayoutInflater inflater;
	private Context context;
	private GridView gridView;
	/**
	 * All pictures loaded so far in page order; its size gives the next page number, and being an
	 * ArrayList lets it go whole into an Intent extra.
	 */
	private ArrayList<Picture> photoList = new ArrayList<Picture>();
	private ImageLoader imageLoader;
	private ImageTask imageTask;
	
	private String did;
	private String type;
	/**
	 * Set once a page comes back short, empty or failed; it blocks further page loads until a new
	 * type is picked.
	 */
	private boolean isLast;
	private int maxPosition;
	
	/**
	 * Requested per page and also the divisor that turns the loaded count into a page number.
	 */
	private int pageSize = 36;
	private ImageGridAdapter adapter;
	private String[] typeList;
	private Button autoTypeBtn;
	private ImageView backBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_pic_grid_activity);
		initView();
		addListener();

		// Matches the first entry of the type dialog, since a choice at index which becomes type
		// which+1.
		type = "1";
		sendServer();
	}
	
	private void initView(){
		context = this;
		inflater = LayoutInflater.from(context);
		gridView = (GridView) findViewById(R.id.gridview);
		imageLoader = ImageLoader.getInstance();
		did = getIntent().getStringExtra("did");
		
		typeList = getResources().getStringArray(R.array.imagetype);
		autoTypeBtn = (Button)findViewById(R.id.auto_type);
		
		backBtn = (ImageView)findViewById(R.id.back);
	}
	
	private void addListener(){
		gridView.setOnItemClickListener(onItemClickListener);
		gridView.setOnScrollListener(onScrollListener);
		autoTypeBtn.setOnClickListener(onClickListener);
		backBtn.setOnClickListener(onClickListener);
	}
	
	private void sendServer(){
		// Integer division: with 0 pictures held this asks for page 1, with 36 for page 2, with 72
		// for page 3.
		int page = photoList.size() / pageSize + 1;
		exeImageTask(did, page);
	}

	/**
	 * 获取图片
	 * @param groupId  分组ID
	 * @param page  页码
	 */
	private void exeImageTask(String groupId, int page) {
		// Cancelling first means at most one request runs and the old progress dialog is closed
		// before the new one opens.
		if (imageTask != null) {
			imageTask.cancelTask();
		}
		// An AsyncTask can be executed only once, so each page gets a new task.
		imageTask = new ImageTask(this);
		imageTask.startTask(groupId, type, page, pageSize);
	}

	/**
	 * Set true in onPreExecute and false when a result arrives; loadNextPage will not request
	 * while it is true.
	 */
	private boolean isLoading = false;

	public void onTaskComplete(Group<Picture> result, int page, Exception reason) {
		// Three outcomes: a non-empty page is appended; a failure with a reason ends paging and
		// shows a toast; a result with no reason that isEmpty accepts ends paging and, on page 1
		// with nothing loaded, shows the no_result background.
		if (!isEmpty(result)) {
			isLoading = false;

			List<Picture> picInfoList = result;
			
			// A full page of 36 keeps paging open; a page of 20 marks it as the last.
			if(picInfoList.size()<pageSize){
				isLast = true;
			}
			
			// The adapter is created on the first results and kept; later type changes reuse it.
			if (photoList.size() == 0 && adapter == null) {
				adapter = new ImageGridAdapter();
				gridView.setAdapter(adapter);
			}
			
			// Replaces any no_result background left by an earlier empty type.
			findViewById(R.id.pic_list_info).setBackgroundResource(R.drawable.bg2);
			photoList.addAll(picInfoList);
			adapter.notifyDataSetChanged();

		} else if (reason != null) {
			isLast = true;
			NotificationUtil.ToastReason(this, reason);
		} else {
			isLast = true;
			if (isEmpty(result) && photoList.size() == 0&&page==1) {
				findViewById(R.id.pic_list_info).setBackgroundResource(R.drawable.no_result);
			}
		}
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.auto_type:
				createDialogList();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 图片类型选择按钮事件
	 */
	private void createDialogList() {
		
		new AlertDialog.Builder(this)
		.setTitle("请选择 ")
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (dialog != null)
					dialog.dismiss();
			}
		})
		.setItems(R.array.imagetype, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				
				// Clearing the list makes sendServer ask for page 1 of the new type. isLast and
				// maxPosition restart with it, and the grid is told it is empty until the new type
				// arrives.
				photoList.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// Dialog index 0 gives type "1", index 2 gives "3".
				type = (which + 1) + "";
				isLast = false;
				maxPosition = 0;
				
				autoTypeBtn.setText(typeList[which]);
				
				if (dialog != null) {
					dialog.dismiss();
				}
				sendServer();
			}
		}).create().show();
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView< ? > parent, View view,
				int position, long id) {
			// The whole loaded list, the tapped position, the group id and the current type are
			// handed over so the viewer can open at the tapped picture.
			Intent intent = new Intent(CarPicListActivity.this, ImageSwitcherActivity.class);
			intent.putExtra("did", did);
			intent.putExtra("flag", FLAG_CHILDBRAND);
			intent.putExtra("carType", type);
			intent.putExtra("photoList", photoList);
			intent.putExtra("position", position);
			startActivity(intent);
		}
	};
	
	/**
	 * 滚动监听，当滚动停止时判断加载新内容
	 */
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Paging is checked only when scrolling comes to rest, not on every scroll frame.
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
				loadNextPage(view);
			}
		    
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			
		}
	};
	
	private void loadNextPage(AbsListView view){
		int lastVisibleItem = view.getLastVisiblePosition();
		// curPage is only logged.
		int curPage =  photoList.size()/pageSize;
		int count = view.getCount();
		Log.i("test2", " lastItem:" + lastVisibleItem +" count:" + count);
		
		// The grid's count equals photoList's size; with 72 loaded the threshold is 72-36-1 = 35,
		// so resting with item 35 or later visible loads page 3. With 36 loaded the threshold is
		// -1, so any rest loads page 2.
		if (lastVisibleItem >= count  - pageSize - 1&&!isLoading&&!isLast) {

			Log.i("test2", "curPage:"+curPage +" sendServer" );
			sendServer();
		}
	}

	public class ImageGridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return photoList.size();
		}

		@Override
		public Object getItem(int position) {
			return photoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			
			if(convertView==null){
				convertView = inflater.inflate(R.layout.pic_grid_item, null);
				viewHolder = new ViewHolder();
				viewHolder.pic = (ImageView) convertView.findViewById(R.id.pic);
				
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// maxPosition tracks the highest position drawn and is reset to 0 when the type
			// changes.
			if(position>maxPosition){//记录已显示的最大位置
				maxPosition = position;
			}
			
			Picture photo = photoList.get(position);
			String img140= StringUtil.getImgUrlBySize(photo.getImg(), Constants.IMG_140);
			viewHolder.pic.setBackgroundColor(Color.LTGRAY);
			// The 140-size URL is stored as the view's tag before DisplayImage is called with that
			// same view.
			viewHolder.pic.setTag(img140);
			imageLoader.DisplayImage(img140, viewHolder.pic);
			
			return convertView;
		}

		class ViewHolder {
			ImageView pic;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping the pictures and the loader's cache on exit.
		if(photoList!=null){
			photoList.clear();
		}
		if(imageLoader!=null){
			imageLoader.clearCache();
		}
		
		context = null;
		// A page still loading is cancelled, and its dialog closes with the screen.
		if (imageTask != null) {
			imageTask.cancelTask();
		}
		
		System.gc();
	}
	
	private class ImageTask extends AsyncTask<String, String, Group<Picture>> {

		private int page;
		private int pageSize;
		private Exception mReason;
		private CarPicListActivity mActivity;
		private AutoHttpApi mHttpApi;
		
		private String groupId;
		/**
		 * The task keeps its own copy of type, so a type change while it runs does not alter the
		 * request it already started.
		 */
		private String type;
		ProgressDialog pd=null;

		public ImageTask(CarPicListActivity activity) {
			mActivity = activity;
			// The HTTP API comes from the application object.
			AutoApplication application = (AutoApplication) mActivity.getApplication();
			mHttpApi = application.getAutoHttpApi();
		}

		public void startTask(String groupId, String type, int page, int pageSize) {
			this.page = page;
			this.pageSize = pageSize;
			this.groupId = groupId;
			this.type = type;
			execute();
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(mActivity);
			pd.setTitle("请稍候");
			pd.setMessage("正在请求数据");
			pd.show();
			// Runs on the main thread before the background fetch, so loadNextPage sees the load
			// as running right away.
			isLoading = true;
		}

		@Override
		protected Group<Picture> doInBackground(String... params) {
			Group<Picture> group = null;
			try {
				// Any exception is kept in mReason instead of thrown, and the task returns null so
				// onTaskComplete takes its failure branch.
				group = mHttpApi.getCarPhotoList(groupId, type, page, pageSize);
			} catch (Exception e) {
				mReason = e;
			}
			return group;
		}

		@Override
		protected void onPostExecute(Group<Picture> result) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			isLoading = false;
			// The page is passed along so onTaskComplete can tell an empty first page from an
			// empty later one.
			onTaskComplete(result, page, mReason);
		}

		public void cancelTask() {
			if (!isCancelled()) {
				cancel(true);
			}
			// Closed at once: a cancelled task never reaches onPostExecute, and the screen may be
			// going.
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		}
	}
}
