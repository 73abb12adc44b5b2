/*
 * Holds process-wide static state that other classes read and write directly: storage paths, the
 * list of twelve picture categories, the logged-in user, screen metrics, network type and traffic
 * counters. Nothing here is synchronized. For example, a successful login stores the user here,
 * and the own-photos request later reads that user's id.
 */
package com.sina.picture.domain;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Auto {
	
	public static final boolean DEBUG = false;
	
	// 请求返回来的json保存路径
	public static String JSON_PATH;
	// 缓存路径
	public static String CACHE_PATH;
	// 图片保存路径
	public static String DOWNLOAD_PATH;
	
	// 所有图片车款类型,共12个类型
	public static List<ImageType> imageTypeList 	= new ArrayList<ImageType>();
	
	/**
	 * AutoHttpApi.login sets this after it parses a user. getPhotoListByMine dereferences it, so
	 * it must not be read before a login has succeeded.
	 */
	public static User user;
	
	public static boolean BRAND_CACHE 				= false;
	
	// 当前月份
	public static int CUR_MONTH						= -1;
	
	public static boolean msgPush					= false;
	
	public static int SCREEN_DPI = 0;
	public static int SCREENHEIGHT 	    = 0;
	
	public static int image_quailty;
	
	public static boolean isCmwap = false;
	
	public static Context context;
	
	static {
		// Filled once when the class loads, in list order with ids 1 to 12, so index i holds id
		// i+1.
		imageTypeList.add(new ImageType(1, "外观"));
		imageTypeList.add(new ImageType(2, "内饰功能"));
		imageTypeList.add(new ImageType(3, "座椅空间"));
		imageTypeList.add(new ImageType(4, "引擎底盘"));
		imageTypeList.add(new ImageType(5, "试车"));
		imageTypeList.add(new ImageType(6, "车模"));
		imageTypeList.add(new ImageType(7, "官方图"));
		imageTypeList.add(new ImageType(8, "图解"));
		imageTypeList.add(new ImageType(9, "车展图"));
		imageTypeList.add(new ImageType(10, "活动"));
		imageTypeList.add(new ImageType(11, "其他细节"));
		imageTypeList.add(new ImageType(12, "改装"));
	}

	public static Address address 			= null;
	
	public static boolean warnFlow =  false;
	
	
	public static int WIFI_FLOW			   			= 0;
	public static int WIFI_MONTH_FLOW				= 0;
	public static int GPRS_FLOW			   			= 0;
	public static int GPRS_MONTH_FLOW				= 0;
	// 网络类型
	public static int NET_TPYE			   			= 0;
	
	public static boolean MONTH_CLEAR_FLAG			= false;
	public static int CLEAR_FLOW_DATE	   			= 0;
	
	public static int FLOW_WARN_SIZE;
	
	public static boolean clearFlow	   				= false;
}
