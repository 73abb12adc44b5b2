/*
 * Static helpers around a SharedPreferences that the caller passes in. The key constants name the
 * stored settings, setupDefaults fills in settings that are still absent, and the insertCache,
 * getCache and delCache methods write, read and remove single values. Every write commits at once,
 * and the class itself holds no state.
 */
package com.sina.picture.preferences;

import android.content.SharedPreferences;

import com.sina.picture.util.Constants;

/**
 * Manages shared preferences.
 */
public class Preferences {
	
	 /** 图片质量 */
    public static final String KEY_IMAGE_QUIALTY = "image_quialty";
    
    /** 是否需要流量管理 */
    public static final String KEY_FLOW_OPEN = "flow_switcher";
    
    /** 当前流量的值  */
    public static final String KEY_FLOW_COUNT = "flow_count";
    
    /** 是否通知  */
    public static final String KEY_MSG_OPEN = "msg_open"; 
  /**
   * 当前活动用户id
   */
  public static final String KEY_UID = "current_uid";

  /**
   * 当前月份
   */
  public static final String KEY_CUR_MONTH = "cur_month";
  
  /**
   * Its value differs from Constants.KEY_FIRST_PAGE, which holds a request string, so the two are
   * not interchangeable.
   */
  public static final String KEY_FIRST_PAGE = "firstpage";
  
  /**
   * Existing values are kept: only absent keys get defaults, all in one editor and one commit.
   * Image quality starts at Constants.SMALL_PIC, flow tracking starts off and notifications start
   * on.
   */
  public static void setupDefaults(final SharedPreferences preferences) {
	  final SharedPreferences.Editor editor = preferences.edit();
      if (!preferences.contains(KEY_IMAGE_QUIALTY)) {
          editor.putInt(KEY_IMAGE_QUIALTY, Constants.SMALL_PIC);
      }
      if (!preferences.contains(KEY_FLOW_OPEN)) {
          editor.putBoolean(KEY_FLOW_OPEN, false);
      }
      if (!preferences.contains(KEY_FLOW_COUNT)) {
          // The flow count is stored as the string "0", not as a number, so it must be read with
          // getString.
          editor.putString(KEY_FLOW_COUNT, "0");
      }
      if (!preferences.contains(KEY_MSG_OPEN)) {
          editor.putBoolean(KEY_MSG_OPEN, true);
      }
      editor.commit();
  }
  
  
 public static void insertCache(final SharedPreferences preferences,
      String key, String content) {
    if (key != null && !"".equals(key))
    	preferences.edit().putString(key, content).commit();
  }

  public static void insertCache(final SharedPreferences preferences,
      String key, int content) {
    if (key != null && !"".equals(key))
    	preferences.edit().putInt(key, content).commit();
  }

  public static void insertCache(final SharedPreferences preferences,
      String key, boolean content) {
    if (key != null && !"".equals(key))
    	preferences.edit().putBoolean(key, content).commit();
  }

  /**
   * A null or empty key gives null, and a missing key gives "". A key stored as an int or boolean,
   * such as KEY_IMAGE_QUIALTY, makes getString throw ClassCastException.
   */
  public static String getCache(final SharedPreferences preferences, String key) {
    String returnStr = null;
    if (key != null && !"".equals(key))
      returnStr = preferences.getString(key, "");
    return returnStr;
  }

  
  public static void delCache(final SharedPreferences preferences, String key) {
	  preferences.edit().remove(key).commit();
  }
}
