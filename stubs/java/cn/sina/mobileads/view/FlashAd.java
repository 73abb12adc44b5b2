// Stand-in for the ad SDK: serves no ads.
package cn.sina.mobileads.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.sina.mobileads.Ad;
import cn.sina.mobileads.AdListener;
import cn.sina.mobileads.AdRequest;

/**
 * 开屏广告 (splash) that never shows.
 */
public class FlashAd implements Ad {

	private AdListener listener;

	public FlashAd(Activity activity, String positionId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Every load fails with NO_FILL, reported later on the main thread as a real load would be.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onFailedToReceiveAd(FlashAd.this, AdRequest.ErrorCode.NO_FILL);
			}
		});
	}

	public void destroy() {
	}
}
