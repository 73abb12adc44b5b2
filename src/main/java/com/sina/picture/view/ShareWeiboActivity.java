/*
 * Lets the user add text to a photo and send it through AutoHttpApi.sendWeibo, with the photo id,
 * user photo and image URL taken from the starting intent. A watcher keeps the text to at most 120
 * characters and shows how many remain. Each send runs on a fresh WeiboTask that shows a progress
 * dialog. On success it toasts and closes the screen; on failure it toasts and stays. Starting a
 * new send or stopping the screen cancels the running task and takes its dialog down.
 */
package com.sina.picture.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.picture.AutoApplication;
import com.sina.picture.BaseActivity;
import com.sina.picture.R;
import com.sina.picture.domain.Auto;
import com.sina.picture.http.AutoHttpApi;
import com.sina.picture.http.ImageLoader;

public class ShareWeiboActivity extends BaseActivity {
		private ImageView picView;
		private EditText descText;
		private TextView wordsNumText;
		private Button uploadBtn;
		private Context context;
		private String imageUrl;
		private InputMethodManager inputMethodManager;
		/**
		 * The send in flight, if any; exeWeiboTask replaces it and onStop cancels it.
		 */
		private WeiboTask uploadTask;
		
		private String photoId;
		private String userPhoto;
		
		private ImageLoader imageLoader;
		
		
		private View.OnClickListener onClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.back:
					finish();	
					break;
				case R.id.upload:
					upload();
					break;
					
				default:
					break;
				}
			}
		};
		private TextWatcher textWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String word = s.toString();
				wordsNumText.setText("120");
				int len = word.length();
				
				// show remaining characters and cut text beyond 120
				if(len >= 0) {
					// For example, 95 characters shows 25.
					wordsNumText.setText((120 - descText.length()) + "");
					// The characters past 120 are cut and the cursor stays where it was; the cut
					// re-enters the watcher, which then shows 0.
					if(descText.length() > 120) {
						s.delete(120, s.length());
				}
			}
		
		}};
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.share_weibo_activity);
			// initData must run first so imageUrl is set before initView displays it; inside
			// initView, initTitleBar has to come before DisplayImage because it obtains
			// imageLoader.
			initData();
			initView();
			addListener();
		}
	
		private void initView() {
			// WeiboTask reads this field for its dialog and toasts.
			context = this;
			initTitleBar();
			picView = (ImageView) findViewById(R.id.pic);
			descText = (EditText) findViewById(R.id.desc);
			wordsNumText = (TextView) findViewById(R.id.wordsnum);
			uploadBtn = (Button) findViewById(R.id.upload);
			
			imageLoader.DisplayImage(imageUrl, picView);
		}
		
		private void initData() {
			inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			photoId = getIntent().getStringExtra("photoId");
			userPhoto = getIntent().getStringExtra("userPhoto");
			imageUrl = getIntent().getStringExtra("imageUrl");
		}

		@Override
		protected void initTitleBar() {
			backBtn = findViewById(R.id.back);
			backBtn.setOnClickListener(this);
			imageLoader = ImageLoader.getInstance();
		}
		
		@Override
		protected void onStop() {
			super.onStop();
			// A cancelled task never runs onPostExecute, so neither the toast nor finish happens
			// after stop; cancelTask takes the progress dialog down, and the text stays to be sent
			// again.
			if (uploadTask != null && !uploadTask.isCancelled()) {
				uploadTask.cancelTask();
			}
		}
		
		private void addListener() {
			
			uploadBtn.setOnClickListener(onClickListener);
			descText.addTextChangedListener(textWatcher);
		}
		
		private void upload() {
			String desc = descText.getText().toString();
			exeWeiboTask(photoId, userPhoto, desc);
		}
		
		private void exeWeiboTask(String photoId, String userPhoto, String desc) {
			// An AsyncTask runs only once, so each send gets a new WeiboTask; the old one is
			// cancelled first so only one dialog and one request stay live.
			if (uploadTask != null) {
				uploadTask.cancelTask();
			}
			uploadTask = new WeiboTask(this);
			uploadTask.startTask(photoId, userPhoto, desc);
		}
		
		
		private class WeiboTask extends AsyncTask<Void, Void, Boolean> {
			private String photoId;
			private String userPhoto;
			private String desc;
			
			private ProgressDialog pd = null;
			
			private ShareWeiboActivity mActivity;
			private AutoApplication application;
			private AutoHttpApi mHttpApi;
			
			
			/**
			 * The HTTP api is taken from the application when the task is built, on the UI thread.
			 */
			public WeiboTask(ShareWeiboActivity activity) {
				mActivity = activity;
				
				application = (AutoApplication) mActivity.getApplication();
				mHttpApi = application.getAutoHttpApi();
			}
			
			public void startTask(String photoId, String userPhoto, String desc) {
				// The fields are set before execute, so doInBackground reads these values.
				this.photoId = photoId;
				this.userPhoto = userPhoto;
				this.desc = desc;
				execute();
			}
			
			protected void onPreExecute() {
				
				pd = new ProgressDialog(context);
				pd.setMessage("正在发送中...");
				pd.setTitle("请稍候");
				pd.show();
			};
			
			@Override
			protected Boolean doInBackground(Void... v) {
				Boolean b;
				// Any exception is turned into false, so onPostExecute always gets a value and
				// shows the failure toast.
				try {
					b = mHttpApi.sendWeibo(photoId, userPhoto, Auto.user.getId(), desc);
				} catch(Exception e) {
					b = false;
				}
				return b;
			}
			
			@Override
			protected void onPostExecute(Boolean b) {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				// Success closes the screen; failure leaves the text in place to be sent again.
				if(b) {
					Toast.makeText(context, "发送成功", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(context, "发送失败", Toast.LENGTH_SHORT).show();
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
