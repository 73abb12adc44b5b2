/*
 * Drives the topic picker and the account manager through Robolectric by clicking views, then
 * reads back list rows, result intents, toasts, preferences and the database. Accounts are added
 * by running the login screen in add mode and handing its result back to the manager with
 * receiveResult, so a row appears only after that round trip. Switching and deleting answer
 * asynchronously, so switchTo waits for a toast and rows idles the main looper before reading the
 * list's children. One test builds a version-1 database before any screen opens, so the app's own
 * upgrade runs when the manager first reads it.
 */
package com.sina.picture.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sina.picture.AppTestUtil;
import com.sina.picture.R;
import com.sina.picture.db.DBInterface;
import com.sina.picture.domain.Auto;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Topics and accounts, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TopicAccountTest {

	@Test
	public void topicsBlankRefusedNewSavedHotListed() {
		// The first click, with only spaces typed, must neither finish the screen nor return
		// anything; the second returns the typed topic wrapped in # marks as the "topic" extra.
		TopicActivity first = Robolectric.buildActivity(TopicActivity.class).setup().get();
		EditText newTopic = (EditText) first.findViewById(R.id.new_topic);
		newTopic.setText("   ");
		first.findViewById(R.id.create).performClick();
		assertFalse(first.isFinishing());
		assertEquals("话题不能为空", ShadowToast.getTextOfLatestToast());
		newTopic.setText("山路");
		first.findViewById(R.id.create).performClick();
		assertEquals("#山路#", shadowOf(first).getResultIntent().getStringExtra("topic"));

		// A fresh screen lists the topic saved above under one header and the hot topics under
		// another; more than three rows are awaited because the hot list arrives asynchronously.
		TopicActivity t = Robolectric.buildActivity(TopicActivity.class).setup().get();
		ListView list = (ListView) t.findViewById(R.id.topic_list);
		assertTrue(AppTestUtil.waitFor(() -> list.getCount() > 3, 10000));
		assertEquals("我的话题", list.getAdapter().getItem(0));
		assertEquals("山路", list.getAdapter().getItem(1));
		assertEquals("热门话题", list.getAdapter().getItem(2));
		assertEquals("周末自驾", list.getAdapter().getItem(3));
		// Position 2 is the hot-topics header, so clicking it leaves the screen open; position 3
		// is a real topic and comes back wrapped in # marks.
		shadowOf(list).performItemClick(2);
		assertFalse(t.isFinishing());
		shadowOf(list).performItemClick(3);
		assertEquals("#周末自驾#", shadowOf(t).getResultIntent().getStringExtra("topic"));
	}

	@Test
	public void accountsAddSwitchDelete() {
		AccountManagerActivity m = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
		ListView list = (ListView) m.findViewById(R.id.account_list);
		// Each add runs the login screen once; the switch assertions below show the two accounts
		// get ids 1001 and 1002.
		add(m, "chezhu", "123456");
		add(m, "paiche", "pai2012");
		// Adding an account marks no row; the star appears only after a successful switch.
		assertEquals("chezhu paiche ", rows(list, false));
		switchTo(list, 0);
		assertEquals("1001", Auto.user.getId());
		assertEquals("chezhu* paiche ", rows(list, false));
		switchTo(list, 1);
		assertEquals("1002", Auto.user.getId());
		// A switch is kept in the default preferences under current_uid as well as in Auto.user.
		assertEquals("1002", PreferenceManager.getDefaultSharedPreferences(m).getString("current_uid", null));
		assertEquals("chezhu paiche* ", rows(list, false));

		// Deleting the row above the current one keeps the current one marked.
		m.findViewById(R.id.upload_logo).performClick();
		// The logo click above turns on the delete buttons, and rows(list, true) asserts they are
		// visible on every row.
		assertEquals("chezhu paiche* ", rows(list, true));
		list.getChildAt(0).findViewById(R.id.delete).performClick();
		assertEquals("paiche* ", rows(list, true));
		// The delete removes the stored account as well as its row.
		assertEquals(1, DBInterface.getInstance(m).getUserList().size());
	}

	@Test
	public void savedAccountRules() {
		AccountManagerActivity m = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
		ListView list = (ListView) m.findViewById(R.id.account_list);
		add(m, "chezhu", "123456");
		add(m, "paiche", "pai2012");
		// The same name with another password still becomes a third row, as the three-name string
		// below shows.
		add(m, "paiche", "wrong");
		// A saved account whose password the server refuses cannot become current.
		switchTo(list, 1);
		// Row 1 is made current first, so the failed switch to row 2 must leave the star on row 1.
		switchTo(list, 2);
		assertEquals("切换用户失败", ShadowToast.getTextOfLatestToast());
		assertEquals("chezhu paiche* paiche ", rows(list, false));
		// Deleting the current account, when it is not the first, switches to the one above.
		m.findViewById(R.id.upload_logo).performClick();
		// Reset so that waitToast waits for the toast from this delete rather than seeing the
		// earlier failure's toast.
		ShadowToast.reset();
		list.getChildAt(1).findViewById(R.id.delete).performClick();
		waitToast();
		assertEquals("1001", Auto.user.getId());
		assertEquals("chezhu* paiche ", rows(list, true));
		// Deleting the current account in the first row leaves no row marked.
		list.getChildAt(0).findViewById(R.id.delete).performClick();
		assertEquals("paiche ", rows(list, true));
	}

	@Test
	public void anUpdateFromTheFirstDatabaseKeepsTheAccountsAndSavesTopics() {
		// The file is created with only a user table and marked version 1, then closed, so the
		// app's database helper opens it fresh and upgrades it.
		SQLiteDatabase first = RuntimeEnvironment.getApplication().openOrCreateDatabase("sina_auto.db", 0, null);
		first.execSQL("CREATE TABLE user(_id INTEGER PRIMARY KEY,uid TEXT,username TEXT,password TEXT)");
		first.execSQL("INSERT INTO user(uid,username,password) VALUES(?,?,?)",
				new Object[] { "1001", "chezhu", "123456" });
		first.setVersion(1);
		first.close();
		AccountManagerActivity m = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
		assertEquals("chezhu ", rows((ListView) m.findViewById(R.id.account_list), false));
		// Saving and listing a topic only works if the upgrade created the topic table while
		// keeping the user row.
		DBInterface.getInstance(m).addTopic("山路");
		assertEquals(Arrays.asList("山路"), DBInterface.getInstance(m).getTopicList());
	}

	/** Add-account mode of the login screen, answered as the user would. */
	private static void add(AccountManagerActivity m, String name, String password) {
		m.findViewById(R.id.add_account).performClick();
		// The intent the manager started is reused as the request in receiveResult, so the manager
		// matches the login result to its own request.
		Intent login = AppTestUtil.waitForStarted(m, 2000);
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		((EditText) l.findViewById(R.id.username)).setText(name);
		((EditText) l.findViewById(R.id.password)).setText(password);
		l.findViewById(R.id.login).performClick();
		shadowOf(m).receiveResult(login, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
	}

	private static void switchTo(ListView list, int position) {
		// Reset before the click, so the toast awaited afterwards is the one this click produced;
		// no toast within ten seconds fails the test.
		ShadowToast.reset();
		shadowOf(list).performItemClick(position);
		waitToast();
	}

	private static void waitToast() {
		assertTrue(AppTestUtil.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
	}

	/** The shown rows: names, "*" on the current one; with delete buttons when asked, else none. */
	private static String rows(ListView list, boolean deleteShown) {
		// Idling 100 ms lets pending adapter changes lay out, so the children read below match the
		// adapter.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Rows without a username view, such as headers, are skipped. Example: chezhu current
			// and paiche not gives "chezhu* paiche ".
			if (row.findViewById(R.id.username) != null) {
				// Every counted row must show its delete button exactly when deleteShown is true.
				assertEquals(deleteShown, row.findViewById(R.id.delete).getVisibility() == View.VISIBLE);
				rows.append(((TextView) row.findViewById(R.id.username)).getText())
						.append(row.findViewById(R.id.current).getVisibility() == View.VISIBLE ? "* " : " ");
			}
		}
		return rows.toString();
	}
}
