/*
 * Each call reads a fresh Calendar in the default time zone.
 */
package com.sina.picture.util;

import java.util.Calendar;

public class DateUtil {

	/**
	 * 当前月份, 1 to 12.
	 */
	public static int getMonth() {
		// Calendar.MONTH counts from 0 for January, hence the +1.
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	/**
	 * 今天是本月的第几天, 1 to 31.
	 */
	public static int getToday() {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}
}
