/*
 * Shows a toast naming the kind of failure for an exception, with a generic message for null or
 * for any type not listed.
 */
package com.sina.picture.util;

import android.content.Context;
import android.widget.Toast;

import com.sina.picture.error.AutoException;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.json.JSONException;

/**
 * Methods for notifing user.
 */
public class NotificationUtil {

	/**
	 * 使用Toast提示错误原因
	 * 
	 * @param e
	 */
	public static void ToastReason(Context context, Exception e) {
		if (e == null) {
			Toast.makeText(context, "出现的新问题，请重新试一次！", Toast.LENGTH_SHORT)
					.show();
		} else {
			// The order matters: both socket exceptions extend IOException, so testing IOException
			// first would hide them.
			if (e instanceof SocketTimeoutException) {
				Toast.makeText(context, "请求超时！", Toast.LENGTH_SHORT).show();
			} else if (e instanceof SocketException) {
				Toast.makeText(context, "服务器没有响应！", Toast.LENGTH_SHORT).show();
			} else if (e instanceof IOException) {
				Toast.makeText(context, "没有可见网络，     请检查！", Toast.LENGTH_SHORT).show();
			} else if (e instanceof AutoException) {
				// An AutoException's own message is shown for the long duration. A null message
				// falls back to a fixed text shown briefly.
				boolean isReason = false;
				String reason = e.getMessage();
				if(reason == null) {
					reason = "无效的请求";
				} else {
					isReason = true;
				}
				Toast.makeText(context, reason,
						isReason ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)
						.show();
			} else if (e instanceof JSONException) {
				// JSONException is not an IOException, so it needs its own branch.
				Toast.makeText(context, "数据解析出错！", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "出现的新问题，请重新试一次！", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
}
