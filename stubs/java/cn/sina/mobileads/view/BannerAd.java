// Stand-in for the ad SDK: serves no ads.
package cn.sina.mobileads.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import cn.sina.mobileads.Ad;
import cn.sina.mobileads.AdListener;
import cn.sina.mobileads.AdRequest;
import cn.sina.mobileads.AdSize;

/**
 * 广告条 that stays empty and takes no room in its layout.
 */
public class BannerAd extends View implements Ad {

	private AdListener listener;

	public BannerAd(Context context, AdSize adSize, String positionId, int refreshInterval) {
		super(context);
	}

	public BannerAd(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Every load fails with NO_FILL, reported later on the main thread as a real load would be;
	 * the screens call loadAd before setAdListener.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onFailedToReceiveAd(BannerAd.this, AdRequest.ErrorCode.NO_FILL);
			}
		});
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void destroy() {
	}
}
