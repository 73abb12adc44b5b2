// Stand-in for the ad SDK: serves no ads.
package cn.sina.mobileads;

/**
 * What the listener callbacks name: every ad view is one.
 */
public interface Ad {
}
