/*
 * Shared constants: integer codes for search flags, views, picture sizes and network types, folder
 * names, request strings used as cache keys, and preference keys. Picture size codes run opposite
 * to size, from BIG_PIC 1 to SMALL_PIC 3. Preferences.setupDefaults stores SMALL_PIC as the
 * default image quality, and MenuUtil loads wallpapers at BIG_PIC. NetUtil writes WIFI or GPRS
 * into Auto.NET_TPYE. Several preference keys repeat the strings of the keys with the same names
 * in Preferences, so both classes reach the same stored values.
 */
package com.sina.picture.util;

import android.os.Environment;

public class Constants {
	
	/**
	 * The flag codes run from 1 to 5, and BACK stands apart at 11, so it cannot clash with a flag.
	 */
	public final static int FLAG_BRAND = 1;
	
	public final static int FLAG_TYPE = 2;
	
	public final static int FLAG_PRICE = 3;
	
	public final static int FLAG_SEARCH = 4;
	
	public final static int FLAG_HOT = 5;
	
	public final static int BACK = 11;
	
	/**
	 * 小图尺寸
	 */
	public final static int SMALL_PIC = 3;
	
	/**
	 * 中图尺寸
	 */
	public final static int MID_PIC = 2;
	
	/**
	 * 大图尺寸
	 */
	public final static int BIG_PIC = 1;

	/**
	 * 对比界面
	 */
	public final static int COMPARE_VIEW = 2;
	
	/**
	 * 搜索界面
	 */
	public final static int SEARCH_VIEW = 1;
	
	/**
	 * 按品牌搜索界面
	 */
	public final static int BRAND_VIEW = 5;
	
	/**
	 * 按类型搜索界面
	 */
	public final static int TYPE_VIEW = 3;
	
	/**
	 * 按价格搜索界面
	 */
	public final static int PRICE_VIEW = 4;
	
	/**
	 * 按品牌搜索的子级界面
	 */
	public final static int BRAND_CHILD_VIEW = 8;
		
	/**
	 * 按类型搜索的子级界面
	 */
	public final static int TYPE_CHILD_VIEW = 6;
	
	/**
	 * 按价格搜索的子级界面
	 */
	public final static int PRICE_CHILD_VIEW = 7;
	
	/**
	 * 主界面搜索的子级界面
	 */
	public final static int CHILD_SEARCH_VIEW = 10;
	
	/**
	 * 滑动界面更新status图片
	 */
	public final static int SCROLL_VIEW = 9;

    /**
     * Each IMG_ constant equals the number in its name.
     */
    public final static int IMG_950 = 950;
	public final static int IMG_200 = 200;
	public final static int IMG_140 = 140;
	
	public final static int IMG_120 = 120;

    public final static int IMG_100 = 100;
	
	/**
	 * 主页缓存文件夹
	 */
	public final static String FILE_MAIN_PAGE = "main_page";
	
	/**
	 * 查看图片文件夹
	 */
	public final static String FILE_VIEW_PIC = "view_pic";
	
	/**
	 * 车型搜索缓存文件夹
	 */
	public final static String FILE_SEARCH_PIC = "search_pic";
	
	/**
	 * 车型品牌缓存
	 */
	public final static String FILE_CAR_BRAND = "car_brand";
	
	/**
	 * 最新图片缓存
	 */
	public final static String KEY_NEW = "comm.php?type=4";
	
	/**
	 * 精品车型
	 */
	public final static String KEY_CAR = "comm.php?type=2";
	
	/**
	 * 美女图片
	 */
	public final static String KEY_GIRL = "comm.php?type=3";
	
	/**
	 * 推荐车型
	 */
	public final static String KEY_RECOMMEND = "comm.php?type=1";
	
	/**
	 * This is a plain key, unlike the request-string keys just above it.
	 */
	public final static String KEY_BRAND_CACHE = "brand_cache";
	
	public final static String KEY_CARBRAND = "allcarbrand";
	
	/**
	 * Unlike Preferences.KEY_FIRST_PAGE, which is "firstpage", this holds a request string, so
	 * reading one key never finds a value stored under the other.
	 */
	public final static String KEY_FIRST_PAGE = "comm.php?firstpage";
	
	
	public final static String FILE_UPLOAD_PIC = "upload_pic";
	/**
	 * Both camera paths are built once, when the class is first initialized, from the external
	 * storage directory at that moment. They name camera.jpg and camera_temp.jpg directly under
	 * that directory.
	 */
	public static final String cameraPic = Environment.getExternalStorageDirectory().getAbsolutePath() + "/camera.jpg";
	public static final String temp_cameraPic = Environment.getExternalStorageDirectory().getAbsolutePath() + "/camera_temp.jpg";
	
	
	
	public final static String FILE_SETTING = "setting";
	
	
	/**
	 * WIFI
	 */
	public static final int WIFI = 1;
	/**
	 * GPRS
	 */
	public static final int GPRS = 2;
	
	
	 /** 图片质量 */
    public static final String KEY_IMAGE_QUIALTY = "image_quialty";
    
    /** 是否需要流量管理 */
    public static final String KEY_FLOW_OPEN = "flow_switcher";
    
    /** 当前流量的值  */
    public static final String KEY_FLOW_COUNT = "flow_count";
    
    /** 是否通知  */
    public static final String KEY_MSG_OPEN = "msg_open"; 
    
    /** 是否清楚流量  */
    public static final String KEY_FLOW_CLEAR = "flow_clear_switcher"; 
    
    /** 是否提醒流量  */
    public static final String KEY_FLOW_WARN = "flow_warn_switcher";
    
    /** 清楚流量的日期  */
    public static final String KEY_FLOW_CLEAR_DATE = "flow_clear_date";
    
    /** 提醒流量数  */
    public static final String KEY_FLOW_WARN_SIZE = "flow_warn_size";
    
	/** WIFI 流量计数  */
    public static final String KEY_WIFI_FLOW_COUNT = "wifi_flow_count";
    
    /**  GPRS 流量计数 */
    public static final String KEY_GPRS_FLOW_COUNT = "gprs_flow_count";
    
    /**  WIFI 按月流量计数 */
    public static final String KEY_WIFI_MONTH_FLOW_COUNT = "wifi_month_flow_count";
    
    /**  GPRS 按月流量计数 */
    public static final String KEY_GPRS_MONTH_FLOW_COUNT = "gprs_month_flow_count";
    
    /**  月清零计数 */
    public static final String KEY_MONTH_CLEAR_FLAG = "month_clear_flag";
    
    
    /** 当前月份  */
    public static final String KEY_CUR_MONTH = "cur_month";
    
	public static final String FLIPPER_ACTION = "flipper";


}
