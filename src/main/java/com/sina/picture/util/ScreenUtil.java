package com.sina.picture.util;

import android.content.Context;

public class ScreenUtil {

	/**
	 * dip 转 px, rounded: 10 dip at density 1.5 gives 15 px.
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
}
