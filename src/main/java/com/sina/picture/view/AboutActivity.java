package com.sina.picture.view;

import android.os.Bundle;

import com.sina.picture.BaseActivity;
import com.sina.picture.R;

/**
 * About screen. Its only control is the title bar's back, which BaseActivity wires to finish.
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
		initTitleBar();
	}
}
