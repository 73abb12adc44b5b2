package com.sina.picture.util;

import android.util.Log;

import com.sina.picture.domain.Auto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * @Title: Utils.java
 * @Description: 保存文件的工具类

 */
public class Utils {

	/**
	 * 将输入流复制到输出流，并在开启流量提醒时按网络类型累计流量
	 * @param is 输入流
	 * @param os 输出流
	 * @throws IOException when a read or write fails; the caller then has no whole copy
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		final int buffer_size = 1024;
		// The count is an int of bytes read, added to the totals only after the whole stream is
		// copied.
		int flowCount = 0;
		try {
			byte[] bytes = new byte[buffer_size];
			while (true) {
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1) {
					break;
				}
				flowCount += count;
				os.write(bytes, 0, count);
			}
			// Reached only when the stream ends normally; an exception skips it, so a failed copy
			// counts nothing. Type WIFI counts as wifi, type GPRS as both GPRS totals.
			if (Auto.warnFlow) {
				if (Auto.NET_TPYE == Constants.WIFI) {
					Auto.WIFI_FLOW += flowCount;
					Log.i("flow", "wifi:"+flowCount);
				} else if(Auto.NET_TPYE == Constants.GPRS){
					Auto.GPRS_FLOW += flowCount;
					Auto.GPRS_MONTH_FLOW += flowCount;
				}
			}
		} catch (IOException ex) {
			throw ex;
		}
	}
}
