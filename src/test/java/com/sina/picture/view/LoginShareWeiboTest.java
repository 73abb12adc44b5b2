/*
 * Exercises the login and share screens against the server and checks what each one leaves behind:
 * the static Auto.user, the current_uid preference, the users stored through DBInterface, toasts,
 * the activity result and the shares the server recorded. The login helper builds the screen with
 * a flag extra, fills in both fields and clicks login without waiting, so each caller waits on its
 * own condition.
 */
package com.sina.picture.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.sina.picture.AppTestUtil;
import com.sina.picture.AutoApplication;
import com.sina.picture.R;
import com.sina.picture.db.DBInterface;
import com.sina.picture.domain.Auto;
import com.sina.picture.domain.User;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login and share to Weibo, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginShareWeiboTest {

	@Test
	public void loginMakesUserCurrentSavesItAndClosesAddModeStores() {
		// After a successful login in SEND_WEIBO mode the screen finishes with RESULT_OK, makes
		// uid 1001 the current user, stores it as current_uid and saves the name and password
		// pair.
		LoginActivity l = login(LoginActivity.SEND_WEIBO, "chezhu", "123456");
		assertTrue(AppTestUtil.waitFor(() -> l.isFinishing(), 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
		assertEquals("1001", Auto.user.getId());
		assertEquals("1001", ((AutoApplication) l.getApplication()).getPreferences().getString("current_uid", null));
		assertTrue(DBInterface.getInstance(l).userIsExist("chezhu", "123456"));
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());

		// In ACCOUNT_MANAGER mode the added user comes back in the result intent under the key
		// user.
		LoginActivity add = login(LoginActivity.ACCOUNT_MANAGER, "paiche", "pai2012");
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		assertEquals("paiche", ((User) shadowOf(add).getResultIntent().getSerializableExtra("user")).getUserName());
		assertTrue(DBInterface.getInstance(add).userIsExist("paiche", "pai2012"));
	}

	/** Empty fields are told before any request; a wrong password is told by the server's answer. */
	@Test
	public void loginFailuresAreToldAndScreenStays() {
		// A lone space counts as no name, so only the field check answers.
		login(0, " ", "123456");
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		login(0, "chezhu", "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		// The server refuses the wrong password: no user becomes current, the screen stays open
		// and the pair is not stored.
		LoginActivity wrong = login(0, "chezhu", "654321");
		assertTrue(AppTestUtil.waitFor(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertNull(Auto.user);
		assertFalse(wrong.isFinishing());
		assertFalse(DBInterface.getInstance(wrong).userIsExist("chezhu", "654321"));
	}

	@Test
	public void shareToWeiboCountsCutsAndSends() throws Exception {
		// Sharing sends the current user's uid, 1002 here, along with the text.
		Auto.user = new User("1002", "paiche", "pai2012");
		Intent in = new Intent().putExtra("photoId", "1600103").putExtra("userPhoto", "no")
				.putExtra("imageUrl", "http://photo.carpics.example/pics/g6001/p1600103_950.jpg");
		ShareWeiboActivity s = Robolectric.buildActivity(ShareWeiboActivity.class, in).setup().get();
		EditText text = (EditText) s.findViewById(R.id.desc);
		TextView counter = (TextView) s.findViewById(R.id.wordsnum);
		// The field stops 125 typed characters at 120, and the counter shows what is left, here 0.
		text.setText(new String(new char[125]).replace('\0', '车'));
		assertEquals(120, text.length());
		assertEquals("0", counter.getText().toString());
		// nanoTime makes the text unique to this run, so it can be found among the shares the
		// server has recorded.
		String words = "雪地试驾好车 " + System.nanoTime();
		text.setText(words);
		assertEquals(String.valueOf(120 - words.length()), counter.getText().toString());
		s.findViewById(R.id.upload).performClick();
		assertTrue(AppTestUtil.waitFor(() -> s.isFinishing(), 10000));
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		// The server's state page lists the shares it received; this one must carry the photo id,
		// the userPhoto flag, the text and the uid.
		try (InputStream state = new URL("http://photo.carpics.example/_stub/state").openStream()) {
			String shares = new String(state.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(shares, shares.contains("{\"photoid\":\"1600103\",\"user_photo\":\"no\",\"user_txt\":\"" + words + "\",\"uid\":\"1002\"}"));
		}

		// A send that the screen stops leaves no progress dialog, and its text to send again.
		ActivityController<ShareWeiboActivity> c = Robolectric.buildActivity(ShareWeiboActivity.class, in).setup();
		((EditText) c.get().findViewById(R.id.desc)).setText(words);
		c.get().findViewById(R.id.upload).performClick();
		// Pausing and stopping while the send is running must dismiss the progress dialog and keep
		// the typed text.
		c.pause().stop();
		assertTrue(AppTestUtil.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
		assertEquals(words, ((EditText) c.get().findViewById(R.id.desc)).getText().toString());
	}

	private static LoginActivity login(int flag, String name, String password) {
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("flag", flag)).setup().get();
		((EditText) l.findViewById(R.id.username)).setText(name);
		((EditText) l.findViewById(R.id.password)).setText(password);
		l.findViewById(R.id.login).performClick();
		return l;
	}
}
