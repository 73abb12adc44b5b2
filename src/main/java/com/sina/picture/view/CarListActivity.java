/*
 * Reports type 2 to ViewPicBaseActivity through getType and adds nothing else.
 */
package com.sina.picture.view;

public class CarListActivity extends ViewPicBaseActivity {

	@Override
	public int getType() {
		return 2;
	}

}
