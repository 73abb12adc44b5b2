/*
 * Lets the user send a feedback text plus an optional contact string. send() rejects blank
 * feedback; otherwise exeSendTask starts a fresh SendTask. That task shows a progress dialog,
 * calls AutoHttpApi.feedback in the background, and on completion shows a toast with the result
 * and closes the screen. As a TextWatcher on the feedback field, the activity keeps a
 * remaining-characters counter and cuts input to 140 characters.
 */
package com.sina.picture.view;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.picture.AutoApplication;
import com.sina.picture.BaseActivity;
import com.sina.picture.R;
import com.sina.picture.http.AutoHttpApi;

public class FeedbackActivity extends BaseActivity implements TextWatcher{
	
	private EditText feedBackText;
	private Button sendBtn;
	private EditText contactText;
	private TextView wordNumText;
	private ImageView backBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.feedback);
		initView();
	}
	private void initView() {
		wordNumText = (TextView) findViewById(R.id.wordNum);
		sendBtn = (Button) findViewById(R.id.send);
		feedBackText = (EditText) findViewById(R.id.feedback);
		contactText = (EditText) findViewById(R.id.contact);
		feedBackText.addTextChangedListener(this);
		sendBtn.setOnClickListener(this);
		backBtn = (ImageView) findViewById(R.id.back);
		backBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.send:
			send();
			break;
		default:
			break;
		}
	}
	/**
	 * 发送
	 */
	private void send() {
		String contact = contactText.getText().toString();
		String feedBack = feedBackText.getText().toString();
		// Whitespace-only feedback counts as empty and only shows a toast; the contact may be
		// empty.
		if("".equals(feedBack.trim())){
			Toast.makeText(this, "请输入反馈意见", Toast.LENGTH_SHORT).show();
		}else{
			exeSendTask(feedBack, contact);			
		}
	}
	private class SendTask extends AsyncTask<Void, Void, Boolean>{

		private FeedbackActivity mActivity;
		private AutoHttpApi mAutoHttpApi;
		private String feedBack;
		private String contact;
		ProgressDialog pd = null;
		/**
		 * Must run before execute(), since onPreExecute and doInBackground use the activity and
		 * API stored here.
		 */
		private void startTask(FeedbackActivity activity, String feedBack, String contact){
			mActivity = activity;
			AutoApplication application = (AutoApplication) mActivity.getApplication();
			mAutoHttpApi = application.getAutoHttpApi();
			this.feedBack = feedBack;
			this.contact = contact;
			if(isRunning == false){
				execute();
			}
		}
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(mActivity);
			pd.setTitle("请稍后");
			pd.setMessage("正在发送中...");
			pd.show();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// Any exception from the request leaves the result false, so it is reported as a
			// failure.
			Boolean b = false;
			try {
				b = mAutoHttpApi.feedback(feedBack, contact);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return b;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if(pd != null && pd.isShowing())
				pd.dismiss();
			
			String text;
			if(result){
				text = "发送成功";
			}else{
				text = "发送失败";
			}
			Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
			// This is the enclosing activity's finish(), so the screen closes after success and
			// after failure alike.
			finish();
		}
	}
	

	private static boolean isRunning = false;
	private SendTask sendTask;
	
	/**
	 * An AsyncTask instance runs only once, so each send creates a new one after cancelling the
	 * previous task.
	 */
	private void exeSendTask(String feedBack, String contact) {
		if(sendTask != null){
			sendTask.cancel(true);
		}
		sendTask = new SendTask();
		sendTask.startTask(this, feedBack, contact);
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		int len = s.length();
		String word = s.toString();
		
		if(len >= 0){
			// The counter shows 140 minus the length, so pasting 150 characters first shows -10.
			// The delete below changes the text again, so this method reruns with length 140 and
			// the counter ends at 0.
			wordNumText.setText(140-len+"");
			if(len > 140){
				// The characters past 140 are cut and the cursor stays where it was.
				s.delete(140, len);
				return;
			}
		}

	}

}
