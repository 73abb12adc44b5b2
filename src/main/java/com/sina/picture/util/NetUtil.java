/*
 * Records the active network in the static fields Auto.isCmwap and Auto.NET_TPYE, where other code
 * reads it.
 */
package com.sina.picture.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sina.picture.domain.Auto;

public class NetUtil {

	public static void getNetType(Context context) {
		
		ConnectivityManager cmgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = cmgr.getActiveNetworkInfo();
		// With no active network, or one that is not available, both fields keep their earlier
		// values.
		if(activeNetInfo != null) {
			
			if(activeNetInfo.isAvailable()) {
				
				String extraInfo = activeNetInfo.getExtraInfo();
				if("cmwap".equals(extraInfo)) {//CMWAP网络模式
					Auto.isCmwap = true;
				} else {
					Auto.isCmwap = false;
				}
				
				// Any type other than "WIFI" counts as GPRS.
				if (activeNetInfo.getTypeName().equals("WIFI")) {
					Auto.NET_TPYE = Constants.WIFI;
				} else {
					Auto.NET_TPYE = Constants.GPRS;
				}
				
			} 
		}

		
	}
	
}
