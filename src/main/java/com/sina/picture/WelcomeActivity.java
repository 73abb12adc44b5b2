/*
 * Splash screen that hands off to the main screen about half a second after it is created.
 * onCreate first starts a worker thread whose only job is to post message 1 to the handler after a
 * 500 ms sleep; the handler then records the screen density, finishes this activity and opens
 * MainActivity. Before that hand-off, onCreate updates the data-usage counters kept both in the
 * static Auto fields and in preferences, and may post a usage warning. It also starts an
 * asynchronous version check that can open the update screen, then initialises the ad SDK and
 * loads a full-screen ad.
 */
package com.sina.picture;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import cn.sina.mobileads.Ad;
import cn.sina.mobileads.AdListener;
import cn.sina.mobileads.AdRequest;
import cn.sina.mobileads.SinaADSDK;
import cn.sina.mobileads.view.FlashAd;

import com.sina.picture.domain.Auto;
import com.sina.picture.domain.Version;
import com.sina.picture.http.AutoHttpApi;
import com.sina.picture.preferences.Preferences;
import com.sina.picture.util.DateUtil;
import com.sina.picture.view.MainActivity;
import com.sina.picture.view.UpdateVerActivity;

public class WelcomeActivity extends BaseActivity {
	/**
	 * Kept as a field so onDestroy can release the ad; it stays null if initAD never ran.
	 */
	private FlashAd flashAd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		// Only schedules the hand-off: the wait runs on a worker thread, so onCreate returns at
		// once and the setup steps below still run on this launch.
		sendServer();
		flowNotification();
		checkVersion();
/**
 * 1.初始化SDK
 */
		SinaADSDK.getInstance().initSDK(getApplicationContext());
/**
 * 2.初始化开屏广告
 */
		initAD();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@SuppressWarnings("deprecation")
	private void checkVersion() {
		// execute() runs doInBackground on a worker thread and delivers the result to
		// onPostExecute on the UI thread.
		new VersionTask(this).startTask();
	}

	private void sendServer() {
		new Thread(new Runnable() {
			public void run() {
				try {
					// If the sleep is interrupted, the stack trace is printed and the message is
					// still sent, just earlier.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The handler was built on the main thread, so finish and startActivity run there
				// and not on this worker thread.
				handler.sendEmptyMessage(1);
				return;
			}
		}).start();
	}

	/**
	 * Created with no Looper argument, so it binds to the thread that constructs the activity, the
	 * main thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message, whatever its what value, first stores the current density in the
			// shared Auto.SCREEN_DPI.
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			Auto.SCREEN_DPI = dm.densityDpi;
			switch (msg.what) {
			case 1:
				// Finishing first takes the splash screen off the back stack, so pressing back in
				// MainActivity does not return here.
				finish();
				Intent i;
				i = new Intent(WelcomeActivity.this, MainActivity.class);
				startActivity(i);
				break;
			default:
				break;
			}
		}
	};

	private void flowNotification() {
		AutoApplication application = (AutoApplication) getApplication();
		// On the first launch in a new month, the month is saved and the cleared flag is reset,
		// which allows one more clear this month.
		if (DateUtil.getMonth() != Auto.CUR_MONTH) {
			Preferences.insertCache(application.getPrefs(),
					"month_clear_flag", false);
			Preferences.insertCache(application.getPrefs(),
					"cur_month", DateUtil.getMonth());
			Auto.CUR_MONTH = DateUtil.getMonth();
			Auto.MONTH_CLEAR_FLAG = false;
		}
		// Clears both counters at most once a month, on or after CLEAR_FLOW_DATE, when clearFlow
		// is on. For example, with a date of 15 and launches on the 15th and 20th, only the 15th
		// clears, because the flag saved as true makes the 20th skip this block.
		if (DateUtil.getToday() >= Auto.CLEAR_FLOW_DATE && Auto.clearFlow
				&& !Auto.MONTH_CLEAR_FLAG) {
			Auto.WIFI_FLOW = 0;
			Preferences.insertCache(application.getPrefs(),
					"wifi_flow_count", 0);
			Auto.GPRS_FLOW = 0;
			Preferences.insertCache(application.getPrefs(),
					"gprs_flow_count", 0);
			Preferences.insertCache(application.getPrefs(),
					"month_clear_flag", true);
			Auto.MONTH_CLEAR_FLAG = true;
		}

		// Unlike the clear above, this reset has no flag, so it repeats on every launch during day
		// 1.
		if (DateUtil.getToday() == 1) {
			Auto.GPRS_MONTH_FLOW = 0;
			Preferences.insertCache(application.getPrefs(),
					"gprs_month_flow_count", 0);
		}

		// Converts bytes to MB and truncates to two decimals: 5,500,000 bytes gives 5.2452…, then
		// 524, then 5.24.
		float monthFlowMb = Auto.GPRS_MONTH_FLOW / 1024f / 1024f;
		monthFlowMb = (int) (monthFlowMb * 100) / 100f;
		// There is no once-only flag, so every launch while usage is at or over the limit posts
		// the warning again.
		if (monthFlowMb >= Auto.FLOW_WARN_SIZE && Auto.warnFlow) {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

			int icon = R.drawable.icon;
			CharSequence tickerText = "汽车图片流量提醒";
			Notification mNotification = new Notification(icon, tickerText,
					System.currentTimeMillis());
			mNotification.defaults = Notification.DEFAULT_SOUND;
			Context mContext = this;
			CharSequence contentTitle = "汽车图片流量提醒";
			CharSequence contentText = "本月流量使用已超过" + Auto.FLOW_WARN_SIZE + "M";
			// The intent names no target, so the notification carries nothing to open;
			// FLAG_AUTO_CANCEL removes it when tapped.
			Intent notificationIntent = new Intent();
			PendingIntent mContentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;
			mNotification.setLatestEventInfo(mContext, contentTitle,
					contentText, mContentIntent);
			// A fixed id makes each new warning replace the previous one rather than stack.
			final int HELLO_ID = 1;
			mNotificationManager.notify(HELLO_ID, mNotification);
		}

	}

	/**
	 * Fetches version information off the UI thread using the application's shared AutoHttpApi.
	 */
	private class VersionTask extends AsyncTask<Void, Void, Version> {
		private AutoHttpApi mHttpApi;
		private Exception mReason;

		public VersionTask(WelcomeActivity activity) {
			AutoApplication application = (AutoApplication) activity
					.getApplication();
			mHttpApi = application.getAutoHttpApi();
		}

		private void startTask() {
			execute();
		}

		@Override
		protected Version doInBackground(Void... params) {
			Version result = null;
			try {
				// Any failure is stored in mReason and null is returned, which onPostExecute
				// treats as no update.
				result = mHttpApi.checkVersion();
			} catch (Exception e) {
				mReason = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Version result) {
			// Stays silent on failure or when isUpdate() is false; otherwise it passes the url and
			// txt values as extras to UpdateVerActivity.
			if (result != null) {
				if (result.isUpdate()) {
					Intent intent = new Intent(WelcomeActivity.this,
							UpdateVerActivity.class);
					intent.putExtra("url", result.getUrl());
					intent.putExtra("txt", result.getTxt());
					startActivity(intent);
				}
			}
		}
	}

/**
 * 3.launch 中的广告
 */
	private void initAD() {
/**
 * 初始化开屏广告
 */
		flashAd = new FlashAd(this, "YOUR_AD_POSITION_ID");
		AdRequest adRequest = new AdRequest();
		// Of these callbacks, only a click does anything: it opens the ad's url with ACTION_VIEW.
		flashAd.setAdListener(new AdListener() {

			@Override
			public void onPresentScreen(Ad arg0) {
			}

			@Override
			public void onLeaveApplication(Ad arg0) {
			}

			@Override
			public void onHideBanner(Ad arg0) {
			}

			@Override
			public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
			}

			@Override
			public void onDismissScreen(Ad arg0) {
			}

			@Override
			public void onReceiveAd(Ad arg0) {
			}

			@Override
			public void onADClicked(Ad ad, String url) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		// Loading starts after the listener is set, so no callback fires before the listener
		// exists.
		flashAd.loadAd(adRequest);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the ad only if initAD created it.
		if (flashAd != null)
			flashAd.destroy();
	}
}
