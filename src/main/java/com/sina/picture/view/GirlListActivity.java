/*
 * List screen that reports type 3 to ViewPicBaseActivity through getType().
 */
package com.sina.picture.view;

public class GirlListActivity extends ViewPicBaseActivity {

	@Override
	public int getType() {
		return 3;
	}
	
}
