/*
 * Reads the address and notes from the starting intent once, during onCreate, fills the text view,
 * and gives both buttons one shared listener that tells them apart by view id.
 */
package com.sina.picture.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.picture.R;

/**
 * Offers a new version. The caller passes the download address as "url" and the release notes
 * as "txt". OK opens the address in a browser, cancel just closes; both close this screen.
 */
public class UpdateVerActivity extends Activity {

	private TextView txtView;

	private Button okBtn;

	private Button cancelBtn;

	/**
	 * Kept in a field because the click listener reads it long after initView.
	 */
	private String url;

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ok:
				// A null or empty address skips the browser but still closes the screen.
				if (url != null && !url.equals("")) {
					// Without an app that handles ACTION_VIEW for this URI, startActivity throws;
					// the toast takes the place of a crash.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(UpdateVerActivity.this, "无法打开下载地址",
								Toast.LENGTH_SHORT).show();
					}
				}
				finish();
				break;

			case R.id.cancel:
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_ver);
		initView();
	}

	private void initView() {
		url = getIntent().getStringExtra("url");
		String txt = getIntent().getStringExtra("txt");
		txtView = (TextView) findViewById(R.id.txt);
		okBtn = (Button) findViewById(R.id.ok);
		cancelBtn = (Button) findViewById(R.id.cancel);
		// Without notes in the intent, the text view keeps whatever text the layout gives it.
		if (txt != null) {
			txtView.setText(txt);
		}
		okBtn.setOnClickListener(onClickListener);
		cancelBtn.setOnClickListener(onClickListener);
	}
}
