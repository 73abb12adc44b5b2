// Stand-in for the ad SDK: serves no ads.
package cn.sina.mobileads;

import android.content.Context;

public class SinaADSDK {

	private static final SinaADSDK instance = new SinaADSDK();

	public static SinaADSDK getInstance() {
		return instance;
	}

	public void initSDK(Context context) {
	}
}
