/*
 * Shows a fixed event web page in a WebView, with a back image that closes the activity. Clicks go
 * to the activity's own onClick, which relies on View.OnClickListener coming from its base class.
 */
package com.sina.picture.view;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sina.picture.BaseActivity;
import com.sina.picture.R;

public class EventActivity extends BaseActivity {
	
	private ImageView backBtn;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_activity);
		backBtn = (ImageView) findViewById(R.id.back);
		backBtn.setOnClickListener(this);
		webView = (WebView) findViewById(R.id.webview);
		webView.loadUrl("http://auto.portal.example/iphone_autogalleryaction/index.shtml");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}
}
