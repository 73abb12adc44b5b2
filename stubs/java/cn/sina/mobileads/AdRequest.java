// Stand-in for the ad SDK: serves no ads.
package cn.sina.mobileads;

public class AdRequest {

	public enum ErrorCode {
		NO_FILL
	}
}
