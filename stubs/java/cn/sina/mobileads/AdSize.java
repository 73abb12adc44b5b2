// Stand-in for the ad SDK: serves no ads.
package cn.sina.mobileads;

public class AdSize {

	public static final AdSize BANNER = new AdSize();
}
