package com.sina.picture.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtil {

	/**
	 * 0 for null or anything that is not an integer.
	 */
	public static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 0 for null or anything that is not a number.
	 */
	public static double parseDouble(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * URL-encodes s in the given charset, e.g. "gbk"; an unknown charset leaves s as it is.
	 */
	public static String encode(String s, String charset) {
		try {
			return URLEncoder.encode(s, charset);
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * The first n characters of s, or s itself when it is not longer.
	 */
	public static String subString(String s, int n) {
		if (s.length() <= n) {
			return s;
		}
		return s.substring(0, n);
	}

	/**
	 * Size variant of a catalogue picture: "_" and the size go before the file extension, so
	 * "http://host/a/b.jpg" at 140 gives "http://host/a/b_140.jpg". Null stays null, since a
	 * picture may have no img and the image loader skips a null URL.
	 */
	public static String getImgUrlBySize(String url, int size) {
		if (url == null) {
			return null;
		}
		int dot = url.lastIndexOf('.');
		return url.substring(0, dot) + "_" + size + url.substring(dot);
	}

	/**
	 * Size variant of an uploaded picture, whose img is the original file itself: the whole URL
	 * with "_", the size and ".jpg" added, so "http://host/a/b.jpg" at 200 gives
	 * "http://host/a/b.jpg_200.jpg".
	 */
	public static String getImgUrlBySizeAddExt(String url, int size) {
		return url + "_" + size + ".jpg";
	}
}
