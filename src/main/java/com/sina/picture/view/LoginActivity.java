/*
 * Collects a username and password and either stores them as a local account or logs in over the
 * network, depending on the "flag" extra. Submitting goes through sendServer, which checks the
 * input. In account-manager mode it writes the user to the database and returns it as the result;
 * otherwise it runs LoginTask in the background. When the task finishes, handlerResult reads the
 * shared Auto.user to decide success, records the user in preferences and the database, and
 * finishes with RESULT_OK for the known flags. A text watcher turns a typed newline into a move to
 * the password field or a submit.
 */
package com.sina.picture.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sina.picture.AutoApplication;
import com.sina.picture.BaseActivity;
import com.sina.picture.R;
import com.sina.picture.db.DBInterface;
import com.sina.picture.domain.Auto;
import com.sina.picture.domain.User;
import com.sina.picture.http.AutoHttpApi;
import com.sina.picture.preferences.Preferences;

public class LoginActivity extends BaseActivity {

	/**
	 * The caller passes one of these as the "flag" extra; it sets the button label and decides
	 * whether handlerResult finishes the activity.
	 */
	public static final int ACCOUNT_MANAGER = 0x01;
	public static final int UPLOAD_PIC = 0x02;
	public static final int MY_UPLOAD = 0x03;
	public static final int SEND_WEIBO = 0x04;
	public static final int SEND_WEIBO2 = 0x05;

	private EditText usernameText, passwordText;
	private Button loginBtn;

	private InputMethodManager inputMethodManager;
	private Context context;
	/**
	 * Defaults to 0 when the extra is absent; no case in handlerResult matches 0, so a successful
	 * login then leaves this screen open.
	 */
	private int flag = 0x00; // 0x01表示添加账号，0x02表示上传

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		initView();
		addListener();
	}

	private void initView() {
		context = this;
		flag = getIntent().getIntExtra("flag", 0x00);
		loginBtn = (Button) findViewById(R.id.login);
		usernameText = (EditText) findViewById(R.id.username);
		passwordText = (EditText) findViewById(R.id.password);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (flag == ACCOUNT_MANAGER) {
			loginBtn.setText("保存");
		}
	}

	private void addListener() {
		loginBtn.setOnClickListener(onClickListener);
		usernameText.addTextChangedListener(textWatcher);
		passwordText.addTextChangedListener(textWatcher);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.login:
				sendServer();
				break;
			}
		}
	};

	private void sendServer() {
		String username = usernameText.getText().toString();
		String password = passwordText.getText().toString();
		// Input that is only whitespace counts as empty, and the username is checked before the
		// password.
		if ("".equals(username.trim())) {
			Toast.makeText(context, "请输入用户名", Toast.LENGTH_SHORT).show();
		} else if ("".equals(password.trim())) {
			Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
		} else if (flag == ACCOUNT_MANAGER) {
			// Duplicates are matched on the name and password pair, so an existing name with a
			// different password is added as a new user.
			if (!DBInterface.getInstance(context).userIsExist(username,
					password)) {
				User user = new User(username, password);
				DBInterface.getInstance(context).addUser(user);
				Intent intent = new Intent();
				intent.putExtra("user", user);
				intent.setClass(this, AccountManagerActivity.class);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				Toast.makeText(context, "改账号已存在", Toast.LENGTH_SHORT).show();
			}
		} else {
			exeLoginTask(username, password);
		}
	}

	private LoginTask loginTask;

	/**
	 * Any earlier task is cancelled first; a cancelled AsyncTask skips onPostExecute, so only the
	 * latest attempt reaches handlerResult.
	 */
	private void exeLoginTask(String username, String password) {
		if (loginTask != null) {
			loginTask.cancelTask();
		}
		loginTask = new LoginTask(this);
		loginTask.startTask(username, password);
	}

	private class LoginTask extends AsyncTask<Void, Void, User> {

		private LoginActivity mActivity;
		private String username;
		private String password;

		private AutoApplication application;
		private AutoHttpApi mHttpApi;
		private Exception mReason;
		ProgressDialog pd = null;

		public LoginTask(LoginActivity activity) {
			this.mActivity = activity;
			application = (AutoApplication) mActivity.getApplication();
			mHttpApi = application.getAutoHttpApi();
		}

		public void startTask(String username, String password) {
			this.username = username;
			this.password = password;
			// An AsyncTask can run only once, which is why exeLoginTask builds a new LoginTask for
			// every submit.
			this.execute();
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(context);
			pd.setMessage("数据加载中");
			pd.setTitle("请稍候");
			pd.show();
		}

		@Override
		protected User doInBackground(Void... params) {
			User userR = null;
			try {
				// Any exception is stored in mReason and the result stays null, so a failure
				// reaches onPostExecute as a normal completion.
				userR = mHttpApi.login(username, password);
			} catch (Exception e) {
				mReason = e;
				e.printStackTrace();
			}

			return userR;
		}

		@Override
		protected void onPostExecute(User result) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			// Success is judged from Auto.user, not from the result parameter.
			handlerResult();
		}

		public void cancelTask() {
			if (!isCancelled())
				this.cancel(true);
		}
	}

	public void handlerResult() {
		// Hides the soft keyboard before the toast and any finish; this is skipped when no view
		// has focus.
		View view = getCurrentFocus();
		if (view != null) {
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		Intent intent = new Intent();
		if (Auto.user != null) {
			Preferences.insertCache(
					((AutoApplication) getApplication()).getPreferences(),
					"current_uid", Auto.user.getId());
			// A user matching name and password is updated; otherwise a user is added only if its
			// id is not stored yet, so a known id with new credentials is left unchanged.
			if (DBInterface.getInstance(context).userIsExist(
					Auto.user.getUserName(), Auto.user.getPassword())) {
				DBInterface.getInstance(context).updateUser(Auto.user);
			} else if (!DBInterface.getInstance(context).userIsExist(
					Auto.user.getId())) {
				DBInterface.getInstance(context).addUser(Auto.user);
			}
			Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();

			// Each of the five flags sets RESULT_OK without result data and finishes, returning
			// control to the screen that opened the login.
			switch (flag) {
			case ACCOUNT_MANAGER:
				intent.setClass(this, AccountManagerActivity.class);
				setResult(RESULT_OK);
				finish();
				break;
			case UPLOAD_PIC:
				intent.setClass(this, UploadPicActivity.class);
				setResult(RESULT_OK);
				finish();
				break;
			case MY_UPLOAD:
				intent.setClass(this, UploadPicActivity.class);
				setResult(RESULT_OK);
				finish();
				break;
			case SEND_WEIBO:
				intent.setClass(this, com.sina.picture.view.ImageSwitcherActivity.class);
				setResult(RESULT_OK);
				finish();
				break;
			case SEND_WEIBO2:
				intent.setClass(this, com.sina.picture.view.ImageViewActivity.class);
				setResult(RESULT_OK);
				finish();
				break;
			}
		} else {
			Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT)
					.show();
		}
	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String word = s.toString();

			// A trailing newline from the keyboard acts as Enter. For example, "bob\n" becomes
			// "bob" with the cursor at 3; the new text has no newline, so the setText call does
			// not trigger this branch again.
			if (word.length() > 0 && word.charAt(word.length() - 1) == '\n') {

				View view = getCurrentFocus();
				// The focused view decides the action: from the username field focus moves to the
				// password field, and from the password field the form is submitted.
				switch (view.getId()) {
				case R.id.username:
					usernameText.setText(word.substring(0, word.length() - 1));
					usernameText.setSelection(word.length() - 1);
					passwordText.requestFocus();
					break;
				case R.id.password:
					passwordText.setText(word.substring(0, word.length() - 1));
					passwordText.setSelection(word.length() - 1);
					sendServer();
					break;
				}
			}
		}
	};
}
