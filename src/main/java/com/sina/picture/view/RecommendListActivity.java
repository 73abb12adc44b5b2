/*
 * Reports type 1, through getType, to the ViewPicBaseActivity it extends.
 */
package com.sina.picture.view;

public class RecommendListActivity extends ViewPicBaseActivity{
	

	@Override
	public int getType() {
		return 1;
	}

}
