/*
 * Lets the user upload a picture with a description, a car series, an optional location and a
 * weibo flag. onCreate finds the picture, either from a content Uri or the camera file, resamples
 * it to Constants.temp_cameraPic and shows it, then starts BrandTask, which reads cached brand
 * JSON and falls back to the network when that read throws. The brand result drives three linked
 * wheels: initial letters, the brands under the chosen letter, and the series (child brands) under
 * the chosen brand. When a wheel comes to rest, flag is set and setCascadeList refills the wheels
 * below it, keeping childBrandId current. upload gathers the form, and UploadTask posts it with
 * the temp file, opening UploadPicActivity when the reply code is 1.
 */
package com.sina.picture.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.picture.AutoApplication;
import com.sina.picture.BaseActivity;
import com.sina.picture.R;
import com.sina.picture.domain.Auto;
import com.sina.picture.domain.Brand;
import com.sina.picture.domain.ChildBrand;
import com.sina.picture.domain.Group;
import com.sina.picture.domain.Msg;
import com.sina.picture.http.AutoHttpApi;
import com.sina.picture.parser.Brand2Parser;
import com.sina.picture.parser.GroupParser;
import com.sina.picture.util.Constants;
import com.sina.picture.util.FileUtil;
import com.sina.picture.util.ImageUtil;
import com.sina.picture.util.JsonUtil;
import com.sina.picture.util.LocationService;
import com.sina.picture.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadActivity extends BaseActivity {

	/**
	 * Values of flag, telling setCascadeList which wheel stopped: 1 is the letter wheel, 2 the
	 * brand wheel, 3 the series wheel.
	 */
	private final int FLAG_LAATTER = 1;

	private final int FLAG_BRAND = 2;

	private final int FLAG_CHILD_BRAND = 3;

	private LayoutInflater inflater;

	private Context context;

	private ImageView picView;

	private EditText descText;

	private TextView wordsNumText;

	private Button uploadBtn;

	private CheckBox locBtn;

	private TextView locText;

	private View topicView;

	private CheckBox weiboBtn;

	private LocationService locationService;

	private InputMethodManager inputMethodManager;

	/**
	 * Path of the source picture found by initData; it is only the input to resampling, since the
	 * upload sends Constants.temp_cameraPic.
	 */
	private String imagePath;

	/**
	 * Which wheel setCascadeList acts on; the scroll listener and handlerResult set it just before
	 * each call.
	 */
	private int flag;

	/**
	 * Brands whose initial letter matches the chosen letter. It is refilled in place so adapters
	 * reading this field see the new entries.
	 */
	private List<Brand> brandList;

	/**
	 * Distinct initial letters, in the order they first appear in the brand result.
	 */
	private List<String> latterList;

	/**
	 * Series of the chosen brand, copied out of that Brand by setChildBrandListByBrand.
	 */
	private List<ChildBrand> childBrandList;

	private ListView brandListView;

	/**
	 * Full brand result from BrandTask; setBrandListByLatter filters it, so it must be set before
	 * handlerResult runs, as onPostExecute does.
	 */
	private Group<Brand> brandGroup;

	private ListView childBrandListView;

	private ListView latterListView;

	private BrandAdapter brandAdapter;

	private ChildBrandAdapter childBrandAdapter;

	private LatterAdapter latterAdapter;

	private BrandTask brandTask;

	private View loadBar;

	private View brandView;

	private Button finishBtn;

	private TextView brandBtn;

	/**
	 * Id of the chosen series; upload sends "0" instead when this is null or empty.
	 */
	private String childBrandId;

	/** The series wheel's choice, as setCascadeList's firstPos; a new series list puts it back at 1. */
	private int childBrandPos = 1;

	private UploadTask uploadTask;

	CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton btn, boolean status) {
			if (status) {
				getLocation();
			} else {
				locText.setVisibility(View.GONE);
			}
		}

	};

	/**
	 * Shared by all three wheels and told apart by view id. The first visible position, which
	 * counts the header row, goes straight to setCascadeList, and that method wraps it with
	 * modulo.
	 */
	private AbsListView.OnScrollListener ScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Acts only once motion stops, so each fling yields one choice rather than one per
			// frame.
			if (scrollState == SCROLL_STATE_IDLE) {
				int position = view.getFirstVisiblePosition();
				// flag must be set before setCascadeList, because that method switches on it.
				switch (view.getId()) {
				case R.id.brand:
					flag = FLAG_BRAND;
					setCascadeList(position);
					break;

				case R.id.latter:
					flag = FLAG_LAATTER;
					setCascadeList(position);
					break;

				case R.id.childbrand:
					flag = FLAG_CHILD_BRAND;
					setCascadeList(position);
					break;
				}
			}

		}

	};

	/**
	 * One listener for the topic row, location box, upload button, brand picker and its finish
	 * button, told apart by view id.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.topic:
				Intent intent = new Intent(context, TopicActivity.class);
				// Request code 1 is what onActivityResult checks before inserting the chosen
				// topic.
				startActivityForResult(intent, 1);
				break;

			case R.id.location:
				// A CheckBox flips its state before the click listener runs, so checked means
				// location was just turned on. Hiding locText keeps upload from sending gps and
				// local, since it sends them only while locText is visible.
				boolean status = locBtn.isChecked();
				if (status) {
					getLocation();
				} else {
					locText.setText("");
					locText.setVisibility(View.GONE);
				}

				break;

			case R.id.upload:
				upload();
				break;

			case R.id.selectbrand:
				// descText stays unclickable while the brand overlay is shown; the finish case
				// makes it clickable again.
				descText.setClickable(false);
				brandView.setVisibility(View.VISIBLE);
				break;

			case R.id.finish:
				descText.setClickable(true);
				// Takes the series wheel's choice: with the wheel untouched, the second child brand
				// when there are at least two, otherwise the only one. With an empty list, the
				// earlier childBrandId stays.
				if (childBrandList.size() > 0) {
					childBrandId = childBrandList.get(childBrandPos % childBrandList.size()).getId();
				}
				Log.i("brandId", "id:" + childBrandId);
				brandView.setVisibility(View.GONE);
				break;
			}

		}

	};

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		// Caps the description at 120 characters and shows how many remain. The characters past
		// 120 are cut and the cursor stays where it was; the cut runs this watcher again, so
		// pasting 125 characters shows -5 and then 0.
		@Override
		public void afterTextChanged(Editable s) {
			String word = s.toString();
			wordsNumText.setText("120");
			if (word.length() >= 0) {
				wordsNumText
						.setText(new StringBuilder(String.valueOf(120
								- descText.length())).toString());
				if (descText.length() > 120) {
					s.delete(120, s.length());
				}
			}
		}
	};

	/**
	 * initView must come first, because it finds the views and creates the lists that initData,
	 * addListener and the brand task's result all use.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_activity);

		initView();

		initData();

		addListener();

		sendServer();

	}

	/**
	 * Each wheel gets its own header and footer from brand_header, inflated afresh because a view
	 * can have only one parent. They are added here, before handlerResult sets any adapter.
	 */
	private void initView() {
		// The adapters' inflater fields read context when they are built, so it is set before any
		// adapter exists.
		context = this;
		inflater = LayoutInflater.from(context);
		initTitleBar();
		brandList = new ArrayList<Brand>();
		latterList = new ArrayList<String>();
		childBrandList = new ArrayList<ChildBrand>();
		picView = (ImageView) findViewById(R.id.pic);
		descText = (EditText) findViewById(R.id.desc);
		wordsNumText = (TextView) findViewById(R.id.wordsnum);
		uploadBtn = (Button) findViewById(R.id.upload);
		topicView = findViewById(R.id.topic);
		locBtn = (CheckBox) findViewById(R.id.location);
		locText = (TextView) findViewById(R.id.locText);
		brandListView = (ListView) findViewById(R.id.brand);
		childBrandListView = (ListView) findViewById(R.id.childbrand);
		latterListView = (ListView) findViewById(R.id.latter);
		View header = inflater.inflate(R.layout.brand_header, null);
		View footer = inflater.inflate(R.layout.brand_header, null);
		latterListView.addHeaderView(header);
		latterListView.addFooterView(footer);
		header = inflater.inflate(R.layout.brand_header, null);
		footer = inflater.inflate(R.layout.brand_header, null);
		brandListView.addHeaderView(header);
		brandListView.addFooterView(footer);
		header = inflater.inflate(R.layout.brand_header, null);
		footer = inflater.inflate(R.layout.brand_header, null);
		childBrandListView.addHeaderView(header);
		childBrandListView.addFooterView(footer);

		weiboBtn = (CheckBox) findViewById(R.id.send_weibo);
		brandBtn = (TextView) findViewById(R.id.selectbrand);
		brandView = findViewById(R.id.brand_view);
		finishBtn = (Button) findViewById(R.id.finish);
		loadBar = findViewById(R.id.loading);
	}

	private void initData() {
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imagePath = "";
		// No earlier picture is left for the upload to send when this one cannot be read.
		new File(Constants.temp_cameraPic).delete();
		// This local flag gives the picture source from the intent; it is separate from the wheel
		// field of the same name.
		int flag = getIntent().getIntExtra("flag", 0);
		try {
			// A flag of 0 means the picture came as a content Uri, and the path is read from
			// the _data column of the last cursor row. Any other flag means the camera wrote to
			// Constants.cameraPic.
			if (flag == 0) {
				Uri uri = (Uri) getIntent().getParcelableExtra("uri");
				if (uri != null) {
					Cursor cursor = getContentResolver().query(uri, null,
							null, null, null);
					while (cursor.moveToNext()) {
						imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
					}
					cursor.close();
				}
			} else {
				imagePath = Constants.cameraPic;
			}

			// The upload always sends the resampled copy at Constants.temp_cameraPic. If
			// resampling fails, the error is only printed, and decodeFile may return null; the
			// upload then fails for want of a picture.
			try {
				ImageUtil.resampleImageAndSaveToNewLocation(imagePath,
						Constants.temp_cameraPic);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Bitmap bitmap = BitmapFactory
					.decodeFile(Constants.temp_cameraPic);

			picView.setImageBitmap(bitmap);
		} catch (Exception e) {
			Log.e("test", new StringBuilder(String.valueOf(e.getMessage()))
					.toString());
		}

	}

	/**
	 * Shows the back button and a plain title with its compound drawables cleared, and hides the
	 * base title view.
	 */
	@Override
	protected void initTitleBar() {
		super.initTitleBar();
		backBtn.setVisibility(View.VISIBLE);
		titleText.setText("上传");
		titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		titleText.setVisibility(View.VISIBLE);
		titleView.setVisibility(View.GONE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels both background tasks when the screen stops, so their results are not applied
		// after it leaves the foreground; the brand task's onCancelled takes the loading bar down,
		// and the upload's cancelTask its progress dialog.
		if (brandTask != null && !brandTask.isCancelled()) {
			brandTask.cancel(true);
		}
		if (uploadTask != null && !uploadTask.isCancelled()) {
			uploadTask.cancelTask();
		}
	}

	private void addListener() {
		uploadBtn.setOnClickListener(onClickListener);
		descText.addTextChangedListener(textWatcher);
		brandListView.setOnScrollListener(ScrollListener);
		childBrandListView.setOnScrollListener(ScrollListener);
		latterListView.setOnScrollListener(ScrollListener);
		brandBtn.setOnClickListener(onClickListener);
		finishBtn.setOnClickListener(onClickListener);
		topicView.setOnClickListener(onClickListener);
		locBtn.setOnClickListener(onClickListener);
	}

	/**
	 * Starts from the cached brand list; BrandTask turns to the network only when that read
	 * throws.
	 */
	private void sendServer() {
		exeBrandTask(true);
	}

	/**
	 * An AsyncTask runs only once, so each load needs a new BrandTask. When onPostExecute falls
	 * back to the network, the task being cancelled here has already finished, and cancelling it
	 * has no effect.
	 */
	private void exeBrandTask(boolean cache) {
		if (brandTask != null) {
			brandTask.cancelTask();
		}
		brandTask = new BrandTask(this);
		brandTask.startTask(cache);
	}

	/**
	 * Collects distinct letters, for example brands lettered A, A, B give [A, B]. It then sets
	 * fresh adapters on all three wheels and selects letter position 1, which cascades down to
	 * brands and series. LatterAdapter copies latterList's size when it is built, so the letters
	 * are collected first.
	 */
	public void handlerResult(Group<Brand> result) {
		for (Brand cb : result) {
			if (!latterList.contains(cb.getInitLetter())) {
				latterList.add(cb.getInitLetter());
			}
		}
		latterAdapter = new LatterAdapter();
		brandAdapter = new BrandAdapter();
		childBrandAdapter = new ChildBrandAdapter();

		latterListView.setAdapter(latterAdapter);
		brandListView.setAdapter(brandAdapter);
		childBrandListView.setAdapter(childBrandAdapter);
		flag = FLAG_LAATTER;
		// With letters [A, B], 1 % 2 picks B first; with a single letter, 1 % 1 picks it.
		setCascadeList(1);
	}

	/**
	 * Applies one wheel's choice and refills every wheel below it. A letter refills brands and
	 * then series, a brand refills series, and a series only records its position and id. Each
	 * level indexes its list by firstPos modulo the list size, so a position past the end wraps:
	 * position 5 over 3 brands picks index 2.
	 */
	public void setCascadeList(int firstPos) {
		switch (flag) {
		case FLAG_LAATTER:
			// firstPos indexes latterList, wrapping like the other levels, so handlerResult's 1
			// picks the only letter when there is just one.
			String latter = latterList.get(firstPos % latterList.size());
			Log.i("first", new StringBuilder(String.valueOf(firstPos))
					.append(":::").append(latterList.size()).toString());
			// After a new letter, the brand wheel restarts at position 1 and so does the series
			// wheel, the same as a fresh handlerResult.
			latterListView.setSelection(firstPos);
			setBrandListByLatter(latter);
			setChildBrandListByBrand(1);
			brandListView.setSelection(1);
			break;
		case FLAG_BRAND:
			brandListView.setSelection(firstPos);
			setChildBrandListByBrand(firstPos);
			break;

		case FLAG_CHILD_BRAND:
			childBrandListView.setSelection(firstPos);
			childBrandPos = firstPos;
			if (childBrandList.size() > 0)
				childBrandId = childBrandList.get(
						firstPos % childBrandList.size()).getId();
			break;

		default:
			break;
		}
	}

	/**
	 * Keeps the brands from brandGroup whose letter matches exactly, in their original order. A
	 * new adapter is set so the wheel redraws from the top.
	 */
	private void setBrandListByLatter(String latter) {
		brandList.clear();
		for (Brand cb : brandGroup) {
			if (cb.getInitLetter().equals(latter)) {
				brandList.add(cb);
			}
		}
		BrandAdapter brandAdapter = new BrandAdapter();
		brandListView.setAdapter(brandAdapter);
	}

	/**
	 * Picks the brand at curPos modulo the brand count, copies its series, and resets the series
	 * wheel and childBrandPos to 1. With no brands it returns early, so the series list and
	 * childBrandPos keep their earlier values.
	 */
	private void setChildBrandListByBrand(int curPos) {
		if (brandList.size() == 0) {
			return;
		}
		// For example, curPos 4 over 3 brands picks index 1.
		Brand carBrand = brandList.get(curPos % brandList.size());
		childBrandList.clear();
		childBrandList.addAll(carBrand.getChildBrandList());
		childBrandListView.setAdapter(new ChildBrandAdapter());
		childBrandListView.setSelection(1);
		childBrandPos = 1;
	}

	/**
	 * Loads the brand group off the main thread, from the cache file or the network depending on
	 * cache. loadBar and brandGroup are touched only in the main-thread callbacks.
	 */
	private class BrandTask extends AsyncTask<Void, Void, Group<Brand>> {

		private UploadActivity mActivity;

		private AutoHttpApi mHttpApi;

		private Exception mReason;

		private boolean cache;

		public BrandTask(UploadActivity activity) {
			mActivity = activity;
			AutoApplication application = (AutoApplication) mActivity
					.getApplication();
			mHttpApi = application.getAutoHttpApi();
		}

		/**
		 * cache is stored before execute because doInBackground reads it; startTask can be called
		 * only once per task.
		 */
		public void startTask(boolean cache) {
			this.cache = cache;
			execute();
		}

		@Override
		protected void onPreExecute() {
			loadBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Group<Brand> doInBackground(Void... params) {
			Group<Brand> group = null;
			try {
				if (cache) {
					// cached brand list is stored under the hash of the API path
					String fileName = new StringBuilder(String
							.valueOf("brand_list.php".hashCode()))
							.append(".json").toString();
					group = (Group<Brand>) JsonUtil
							.consume(new GroupParser(new Brand2Parser()),
									FileUtil.readJson(fileName));
				} else {
					group = mHttpApi.getBrandList2();
				}
			} catch (Exception e) {
				mReason = e;
				e.printStackTrace();
			}
			return group;
		}

		@Override
		protected void onPostExecute(Group<Brand> result) {
			loadBar.setVisibility(View.GONE);
			// brandGroup is set before handlerResult because setCascadeList filters it.
			if (!isEmpty(result)) {
				brandGroup = result;
				handlerResult(result);

			} else {
				// An exception in the cache read, such as a missing file, falls back to a network
				// fetch with cache=false; a failed network fetch or an empty result just leaves the
				// lists unfilled.
				if (mReason != null && cache) {
					exeBrandTask(false);
				}
			}
		}

		@Override
		protected void onCancelled() {
			loadBar.setVisibility(View.GONE);
		}

		/**
		 * cancel(true) may interrupt the worker thread; onCancelled then runs in place of
		 * onPostExecute and hides the loading bar.
		 */
		public void cancelTask() {
			if (!isCancelled()) {
				cancel(true);
			}
		}

	}

	/**
	 * Reads brandList live, so refills done in place show once the list is redrawn. getView wraps
	 * the position modulo the size and shows an empty name when the list is empty.
	 */
	public class BrandAdapter extends BaseAdapter {

		private LayoutInflater inflater = LayoutInflater.from(context);

		@Override
		public int getCount() {
			return brandList.size();
		}

		@Override
		public Object getItem(int position) {
			return ((brandList.size() == 0) ? 0
					: (brandList.size() == 1) ? brandList.get(0)
							: (brandList.size() == 2 && position == 2) ? ""
									: brandList.get(position));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The holder is stored in the row's tag, so findViewById runs only when a row is first
			// inflated.
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.car_brand2_list_item,
						null);
				viewHolder.brandText = (TextView) convertView
						.findViewById(R.id.text);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			String txt = "";
			if (brandList.size() > 0) {
				txt = brandList.get(position % brandList.size()).getName();
			}
			viewHolder.brandText.setText(txt);
			return convertView;
		}

		class ViewHolder {

			TextView brandText;

		}
	}

	/**
	 * Works like BrandAdapter, but over childBrandList.
	 */
	public class ChildBrandAdapter extends BaseAdapter {

		private LayoutInflater inflater = LayoutInflater.from(context);

		@Override
		public int getCount() {
			return childBrandList.size();
		}

		@Override
		public Object getItem(int position) {
			return ((childBrandList.size() == 0) ? 0
					: (childBrandList.size() == 1) ? childBrandList.get(0)
							: (childBrandList.size() == 2 && position == 2) ? ""
									: childBrandList.get(position));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.car_brand2_list_item,
						null);
				viewHolder.brandText = (TextView) convertView
						.findViewById(R.id.text);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			String txt = "";
			if (childBrandList.size() > 0) {
				txt = childBrandList.get(position % childBrandList.size())
						.getName();
			}
			viewHolder.brandText.setText(txt);
			return convertView;
		}

		class ViewHolder {

			TextView brandText;

		}
	}

	/**
	 * Fixes its count when it is created, so letters added to latterList later are not shown until
	 * a new adapter is set.
	 */
	public class LatterAdapter extends BaseAdapter {

		private int len = latterList.size();

		@Override
		public int getCount() {
			return len;
		}

		@Override
		public Object getItem(int position) {
			return latterList.get(position % len);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.car_brand2_list_item,
						null);
				viewHolder.brandText = (TextView) convertView
						.findViewById(R.id.text);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// When the letter list is empty, the row's text is left as it was.
			if (len > 0) {
				Log.i("pos", "latter:" + latterList.get(position % len));
				viewHolder.brandText.setText(latterList.get(position % len));
			}
			return convertView;
		}

		class ViewHolder {

			TextView brandText;

		}
	}

	/**
	 * Makes a new LocationService for each request and passes it locText; while locText is
	 * visible, upload sends its text as the local field.
	 */
	private void getLocation() {
		locationService = new LocationService(UploadActivity.this);
		locationService.getMyAddress(UploadActivity.this, locText);
	}

	private class LocationTask extends AsyncTask<Void, Void, String> {

		ProgressDialog pd = null;

		private void startTask() {
			execute();
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(UploadActivity.this);
			pd.setTitle("请稍后");
			pd.setMessage(" 正在定位请稍后");
		}

		@Override
		protected String doInBackground(Void... arg0) {
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// getSelectionStart gives the cursor, or the start of a selected range. The topic goes
			// in at that point, and any selected text is kept after it rather than replaced.
			int start = descText.getSelectionStart();
			StringBuilder builder = new StringBuilder();
			String str = descText.getText().toString();
			String startStr = str.substring(0, start);
			String endStr = str.substring(start);
			String topic = data.getStringExtra("topic");
			builder.append(startStr).append(topic).append(endStr);
			descText.setText(builder.toString());
			// Selects the inserted topic minus its first and last characters. For example, with
			// the cursor at 4 and the topic "#abc#" (length 5), the selection runs from 5 to 8 and
			// covers "abc". The watcher may have cut the text at 120, so the selection ends there
			// at most.
			int end = Math.min(topic.length() - 1 + start, descText.length());
			descText.setSelection(Math.min(start + 1, end), end);
		}
	}

	/**
	 * Builds the form: child_brand_id (defaulting to "0"), to_weibo as "1" or "0", uid and a
	 * GBK-encoded title. gps and local are added only while locText is visible. An empty
	 * description stops here with a toast and sends no request.
	 */
	private void upload() {
		String desc = descText.getText().toString();
		new StringBuilder(String.valueOf(System.currentTimeMillis()))
				.toString();
		boolean isWeibo = weiboBtn.isChecked();
		Map<String, String> params = new HashMap<String, String>();
		if (childBrandId == null || childBrandId.equals("")) {
			childBrandId = "0";
		}
		params.put("child_brand_id", childBrandId);

		if (isWeibo) {
			params.put("to_weibo", "1");
		} else {
			params.put("to_weibo", "0");
		}
		params.put("uid", Auto.user.getId());
		if (desc == null || desc.equals("")) {
			params.put("title", "");
			Toast.makeText(this, "您还没有添加任何描述哦", Toast.LENGTH_SHORT).show();
			return;
		}
		params.put("title", StringUtil.encode(desc, "gbk"));
		if (locText.getVisibility() == View.VISIBLE) {
			if (Auto.address != null) {
				// gps is latitude and longitude joined by an underscore, so 39.9 and 116.4 give
				// "39.9_116.4". It is left out when Auto.address is null, but local is still sent.
				params.put("gps", new StringBuilder(
						String.valueOf(Auto.address.getLat())).append("_")
						.append(Auto.address.getLng()).toString());
			}
			params.put("local", StringUtil.encode(locText.getText().toString(),
					"gbk"));
		}

		// The resampled temp copy is sent, not the source imagePath.
		exePictureTask(params, Constants.temp_cameraPic);

	}

	/**
	 * Any earlier upload is cancelled and its dialog dismissed before a new task starts, so each
	 * press of upload runs one fresh task.
	 */
	private void exePictureTask(Map<String, String> params, String imagePath) {
		if (uploadTask != null) {
			uploadTask.cancelTask();
		}
		uploadTask = new UploadTask(this);
		uploadTask.startTask(params, imagePath);
	}

	/**
	 * Posts the form and picture off the main thread behind a progress dialog. A Msg with code 1
	 * counts as success and replaces this screen with UploadPicActivity. Anything else shows a
	 * retry toast, including a thrown error, which is kept in mReason and leaves msg null.
	 */
	private class UploadTask extends AsyncTask<Void, Void, Msg> {

		private UploadActivity mActivity;

		private Map<String, String> params;

		private String imagePath;

		private AutoHttpApi mHttpApi;

		private AutoApplication application;

		private Exception mReason;

		ProgressDialog pd = null;

		public UploadTask(UploadActivity activity) {
			mActivity = activity;
			application = (AutoApplication) mActivity.getApplication();
			mHttpApi = application.getAutoHttpApi();
		}

		@Override
		protected void onPreExecute() {
			// The dialog is shown before doInBackground starts and dismissed by onPostExecute or
			// cancelTask.
			pd = new ProgressDialog(context);
			pd.setMessage("数据上传中");
			pd.setTitle("请稍候");
			pd.show();
		}

		public void startTask(Map<String, String> params, String imagePath) {
			this.params = params;
			this.imagePath = imagePath;
			execute();
		}

		@Override
		protected Msg doInBackground(Void... param) {
			Msg msg = null;
			try {
				msg = mHttpApi.upload(params, imagePath);
			} catch (Exception e) {
				mReason = e;
			}
			return msg;
		}

		@Override
		protected void onPostExecute(Msg msg) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			if (msg != null && msg.getCode() == 1) {
				Toast.makeText(context, "上传成功", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(context, UploadPicActivity.class);
				startActivity(intent);
				finish();
			} else {
				Toast.makeText(context, "上传有误，请重新上传一次", Toast.LENGTH_SHORT)
						.show();
			}
		}

		/**
		 * The dialog goes here, while the screen's window is still there; onCancelled may come
		 * after it is gone.
		 */
		public void cancelTask() {
			if (!isCancelled()) {
				cancel(true);
			}
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		}

	}
}
