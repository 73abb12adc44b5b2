/*
 * Picture list screen that reports type 4 to its base activity.
 */
package com.sina.picture.view;

public class NewListActivity extends ViewPicBaseActivity {
	
	@Override
	public int getType() {
		
		return 4;
		
	}
	
}
