/*
 * Lets the user view and edit app-wide values kept as static fields on Auto: message push, image
 * quality, and traffic warning and clearing; it also shows Wi-Fi and mobile traffic in megabytes.
 * Each change writes the Auto field and a preference together, so the running app and the stored
 * value stay in step. onCreate must find the views and the application before it wires listeners
 * and calls initData, which writes preferences through setImageQuailty. Cache clearing asks for
 * confirmation, then deletes on a background task that onStop cancels.
 */
package com.sina.picture.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.sina.picture.AutoApplication;
import com.sina.picture.BaseActivity;
import com.sina.picture.R;
import com.sina.picture.db.DBInterface;
import com.sina.picture.domain.Auto;
import com.sina.picture.preferences.Preferences;
import com.sina.picture.util.Constants;
import com.sina.picture.util.FileUtil;
import com.sina.picture.util.StringUtil;

public class SettingActivity extends BaseActivity {
	private Button accountBtn;
	private Button cacheBtn;
	private Button bigPicBtn;
	private Button midPicBtn;
	private Button smallPicBtn;
	private Button aboutBtn;
	private Button feedbackBtn;
	private Button flowWarnBtn;
	private Button flowClearBtn;
	private Button eventBtn;
	private ImageView backBtn;
	private ToggleButton pushBtn;
	private ToggleButton flowWarnSwich;
	private ToggleButton flowClearSwitch;
	private View loadBar;
	/**
	 * Only the latest clear task is held; onStop cancels it if it is not already cancelled.
	 */
	private AsyncTask<Void, Void, Void> clearCacheTask;
	private TextView gprsCount;
	private TextView wifiCount;
	/**
	 * Loaded from the flow_warn and flow_clear arrays in initView; the dialogs list the same
	 * arrays, so a tapped index points at the same entry here.
	 */
	private String[] warnList;
	private String[] clearList;
	
	private AutoApplication application;
	
    private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
				switch (v.getId()) {
				case R.id.back:
					finish();
					break;
				case R.id.account_manage:
					Intent intent = new Intent(SettingActivity.this, AccountManagerActivity.class);
					startActivity(intent);
					break;
				case R.id.push_msg_btn:
					// A ToggleButton flips its checked state before its click listener runs, so
					// isChecked here is the state the user just chose.
					boolean msgOpen = pushBtn.isChecked();
					if (msgOpen) {
						Auto.msgPush = true;
						Preferences.insertCache(application.getPrefs(), "msg_open", true);
					} else {
						Auto.msgPush = false;
						Preferences.insertCache(application.getPrefs(), "msg_open", false);
					}
					
					break;
				case R.id.feedback:
					
					Intent intent1 = new Intent(SettingActivity.this, FeedbackActivity.class);
					startActivity(intent1);
					
					break;
				case R.id.clear_cache:
					clearCache();
					break;
				case R.id.big_pic:
					setImageQuailty(Constants.BIG_PIC);
					break;
				case R.id.middle_pic:
					setImageQuailty(Constants.MID_PIC);
					break;
				case R.id.small_pic:
					setImageQuailty(Constants.SMALL_PIC);
					break;
				case R.id.flow_warn:
					createWarnDialog();
					break;
				case R.id.flow_warn_switcher:
					boolean flowWarn = flowWarnSwich.isChecked();
					if (flowWarn) {
						Auto.warnFlow = true;
						Preferences.insertCache(application.getPrefs(), "flow_warn_switcher", true);
					} else {
						Auto.warnFlow = false;
						Preferences.insertCache(application.getPrefs(), "flow_warn_switcher", false);
					}
					break;
				case R.id.flow_clear:
					createClearDialog();
					break;
				case R.id.flow_clear_switcher:
					boolean flowClear = flowClearSwitch.isChecked();
					if (flowClear) {
						Auto.clearFlow = true;
						Preferences.insertCache(application.getPrefs(), "flow_clear_switcher", true);
					} else {
						Auto.clearFlow = false;
						Preferences.insertCache(application.getPrefs(), "flow_clear_switcher", false);
					}
					
					break;
				case R.id.about:
					Intent intent2 = new Intent(SettingActivity.this,AboutActivity.class);
					startActivity(intent2);
					break;
				
				case R.id.event:
					// Any installed app that handles ACTION_VIEW for this address opens it, with
					// this screen left underneath.
					Uri uri = Uri.parse("http://gallery.example/iphone_autogalleryaction/index.shtml");
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView comes first: addListener needs the views, and initData needs both the views and
		// the application field that setImageQuailty writes preferences through.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);
		initView();
		addListener();
		initData();
	}
	
	private void initView() {
		initMenu();
		accountBtn = (Button) findViewById(R.id.account_manage);
		cacheBtn = (Button) findViewById(R.id.clear_cache);
		eventBtn = (Button) findViewById(R.id.event);
		bigPicBtn = (Button) findViewById(R.id.big_pic);
		midPicBtn = (Button) findViewById(R.id.middle_pic);
		smallPicBtn = (Button) findViewById(R.id.small_pic);
		aboutBtn = (Button) findViewById(R.id.about);
		flowWarnBtn = (Button) findViewById(R.id.flow_warn);
		flowClearBtn = (Button) findViewById(R.id.flow_clear);
		feedbackBtn = (Button) findViewById(R.id.feedback);
		
		flowWarnSwich = (ToggleButton) findViewById(R.id.flow_warn_switcher);
		flowClearSwitch = (ToggleButton) findViewById(R.id.flow_clear_switcher);
		pushBtn = (ToggleButton) findViewById(R.id.push_msg_btn);
		
		gprsCount = (TextView) findViewById(R.id.gprs_flow);
		wifiCount = (TextView) findViewById(R.id.wifi_flow);
		
		loadBar = findViewById(R.id.loading);
		loadBar.setVisibility(View.GONE);
		
		application = (AutoApplication) getApplication();
		
		warnList = getResources().getStringArray(R.array.flow_warn);
		clearList = getResources().getStringArray(R.array.flow_clear);
		
		backBtn = (ImageView) findViewById(R.id.back);
		backBtn.setOnClickListener(onClickListener);
	}
	
	
	@Override
	protected void initMenu() {
		// super.initMenu runs first; then the three images get their plain drawables and
		// settings_image gets the highlight background, marking this screen as the current one.
		super.initMenu();
		
		view.setImageResource(R.drawable.view);
		search.setImageResource(R.drawable.search);
		upload.setImageResource(R.drawable.upload);
		
		View img = findViewById(R.id.settings_image);
		img.setBackgroundResource(R.drawable.menu_highlight);
	}	

	private void initData() {
		
		// bytes to megabytes, truncated to two decimals
		float count = (int)(Auto.WIFI_FLOW/1024f/1024f*100)/100f;
		// For example 5,000,000 bytes is about 4.768 MB; times 100 that is 476.8, cut to 476, then
		// 4.76, shown as "4.76M".
		wifiCount.setText(count+"M");
		
		count = (int)(Auto.GPRS_FLOW/1024f/1024f*100)/100f;
		gprsCount.setText(count+"M");
		
		// count holds the mobile value by now, so that is the figure logged.
		Log.i("traffic", "count:" + count);
		
		int imageQuailty = Auto.image_quailty;
		// Reapplied at start so the check mark matches the stored quality; for the three known
		// values this also writes the quality back to the preference.
		setImageQuailty(imageQuailty);
		
		boolean flowWarn = Auto.warnFlow;
		boolean flowClear = Auto.clearFlow;
		
		// setChecked fires no click listener, so loading the switches writes no preferences.
		if (flowWarn) {
			flowWarnSwich.setChecked(true);
		} else {
			flowWarnSwich.setChecked(false);
		}
		
		if (flowClear) {
			flowClearSwitch.setChecked(true);
		} else {
			flowClearSwitch.setChecked(false);
		}
		
		flowWarnBtn.setText(Auto.FLOW_WARN_SIZE+"");
		flowClearBtn.setText(Auto.CLEAR_FLOW_DATE+"");
		
		boolean msgOpen = Auto.msgPush;
		if (msgOpen) {
			pushBtn.setChecked(true);
		} else {
			pushBtn.setChecked(false);
		}
		
	}
	
	private void addListener() {
		accountBtn.setOnClickListener(onClickListener);
		cacheBtn.setOnClickListener(onClickListener);
		bigPicBtn.setOnClickListener(onClickListener);
		midPicBtn.setOnClickListener(onClickListener);
		smallPicBtn.setOnClickListener(onClickListener);
		aboutBtn.setOnClickListener(onClickListener);
		flowWarnSwich.setOnClickListener(onClickListener);
		flowClearSwitch.setOnClickListener(onClickListener);
		pushBtn.setOnClickListener(onClickListener);
		feedbackBtn.setOnClickListener(onClickListener);
		flowWarnBtn.setOnClickListener(onClickListener);
		flowClearBtn.setOnClickListener(onClickListener);
		
		eventBtn.setOnClickListener(onClickListener);
	}

	/**
	 * Only the positive choice starts the clearing task; the negative one just closes the dialog.
	 */
	private void clearCache() {
		AlertDialog.Builder clearComfirm = new AlertDialog.Builder(this);
		clearComfirm.setTitle("请选择 ");
		clearComfirm.setMessage("是否清除缓存");
		clearComfirm.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (dialog != null) {
					dialog.dismiss();
				}
				exeClearCacheTask();
			}
		});
		clearComfirm.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
		clearComfirm.create().show();
	}
	
	/**
	 * A new task is built on each confirm, since an AsyncTask runs only once; onPreExecute shows
	 * the progress dialog on the UI thread before the deletions run off it.
	 */
	private void exeClearCacheTask() {
		clearCacheTask = new AsyncTask<Void, Void, Void>(){
			ProgressDialog pd = null;
			
			protected void onPreExecute() {
				pd = new ProgressDialog(SettingActivity.this);
				pd.setMessage("正在删除中");
				pd.setTitle("请稍候");
				pd.show();
			};
			
			@Override
			protected Void doInBackground(Void... params) {
				// The database delete runs first, then FileUtil deletes under Auto.CACHE_PATH,
				// both on the worker thread.
				DBInterface.getInstance(SettingActivity.this).deleteTopic();
				FileUtil.delAllFile(Auto.CACHE_PATH);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				// onPostExecute is not called for a task cancelled in onStop, so no toast shows in
				// that case.
				Toast.makeText(SettingActivity.this, "缓存已清除", Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// cancel(true) also interrupts the worker thread; the check keeps later stops from
		// cancelling again.
		if (clearCacheTask != null && !clearCacheTask.isCancelled()) {
			clearCacheTask.cancel(true);
		}
	}
	
	/**
	 * Accepts BIG_PIC (big), MID_PIC (middle) or SMALL_PIC (small); only the chosen button gets the check-mark
	 * drawable. Any other value is still stored in Auto.image_quailty, but no button or preference
	 * changes.
	 */
	private void setImageQuailty(int imageQuailty) {
		Auto.image_quailty = imageQuailty;
		switch (imageQuailty) {
		case Constants.BIG_PIC:
			// A 0 for a side leaves that side with no drawable, so only the right edge of the
			// chosen button carries the check mark and the other two are cleared.
			bigPicBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.duihao, 0);
			midPicBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			smallPicBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			Auto.image_quailty = Constants.BIG_PIC;
			// The preference key is spelled "image_quialty" and holds an int, as AutoApplication
			// reads it back at start.
			Preferences.insertCache(application.getPreferences(), "image_quialty",  Constants.BIG_PIC);
			break;
		case Constants.MID_PIC:
			Auto.image_quailty = Constants.MID_PIC;
			Preferences.insertCache(application.getPreferences(), "image_quialty", Constants.MID_PIC);
			bigPicBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			midPicBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.duihao, 0);
			smallPicBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			break;
		case Constants.SMALL_PIC:
			Auto.image_quailty = Constants.SMALL_PIC;
			Preferences.insertCache(application.getPreferences(), "image_quialty", Constants.SMALL_PIC);
			bigPicBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			midPicBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			smallPicBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.duihao, 0);
			break;
		}
		
	}

	private void createClearDialog() {
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setTitle("请选择 ");
		 builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(dialog != null) {
					dialog.dismiss();
				}
			}
		});
		
		 // Tapping an item closes the dialog by itself; which is the tapped index in flow_clear,
		 // so clearList[which] is the same entry, and its parsed number goes to the preference,
		 // then Auto.CLEAR_FLOW_DATE, then the button text.
		 builder.setItems(R.array.flow_clear, new DialogInterface.OnClickListener() {
			 
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				 Preferences.insertCache(application.getPrefs(), "flow_clear_date", StringUtil.parseInt(clearList[which]));
				 Auto.CLEAR_FLOW_DATE = StringUtil.parseInt(clearList[which]);
				 flowClearBtn.setText(Auto.CLEAR_FLOW_DATE+"");
			 }
		 });
		 builder.create().show();
		
	}
	private void createWarnDialog() {
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setTitle("请选择 ");
		 builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(dialog != null) {
					dialog.dismiss();
				}
			}
		});
		
		 // Works like the clear dialog, but stores the parsed warnList entry as "flow_warn_size"
		 // and in Auto.FLOW_WARN_SIZE.
		 builder.setItems(R.array.flow_warn, new DialogInterface.OnClickListener() {
			 
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				 Preferences.insertCache(application.getPrefs(), "flow_warn_size", StringUtil.parseInt(warnList[which]));
				 Auto.FLOW_WARN_SIZE = StringUtil.parseInt(warnList[which]);
				 flowWarnBtn.setText(Auto.FLOW_WARN_SIZE+"");
			 }
		 });
		 
		 builder.create().show();
		
	}
	
	
	
	
}
