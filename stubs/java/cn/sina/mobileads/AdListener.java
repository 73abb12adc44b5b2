// Stand-in for the ad SDK: serves no ads.
package cn.sina.mobileads;

public interface AdListener {

	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);

	void onHideBanner(Ad ad);

	void onADClicked(Ad ad, String url);
}
