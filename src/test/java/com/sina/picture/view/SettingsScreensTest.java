/*
 * Covers settings, feedback, about, the event page and the map screen, each built with Robolectric
 * and driven by clicks. The settings test changes every option, checks that each is in both the
 * shared preferences and the static fields on Auto, and then resets those fields. It then runs the
 * application's onCreate to show that the values come back from the preferences. Feedback is
 * checked against the state the server reports. Toasts are waited for by polling their latest
 * text.
 */
package com.sina.picture.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.maps.MapView;
import com.sina.picture.AppTestUtil;
import com.sina.picture.AutoApplication;
import com.sina.picture.R;
import com.sina.picture.db.DBInterface;
import com.sina.picture.domain.Auto;
import com.sina.picture.widget.MapOverlay;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

/** Settings, feedback, about, and the event page and map that nothing starts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	/**
	 * The test application, which holds the preferences and the HTTP API.
	 */
	private final AutoApplication app = (AutoApplication) RuntimeEnvironment.getApplication();

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean checked(Activity a, int id) {
		return ((ToggleButton) a.findViewById(id)).isChecked();
	}

	/**
	 * Polls up to 10 seconds until the latest toast carries exactly this text, since some toasts
	 * follow background work.
	 */
	private static boolean waitForToast(final String text) {
		return AppTestUtil.waitFor(new AppTestUtil.Condition() {
			public boolean done() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		}, 10000);
	}

	@Test
	public void settingsAreShownStoredClearTheCacheAndSurviveARestart() throws Exception {
		// Flows are counted in bytes and shown in megabytes: 1500000 / 1048576 ≈ 1.43 gives
		// "1.43M", and 3 × 1048576 gives "3.0M".
		Auto.WIFI_FLOW = 1500000;
		Auto.GPRS_FLOW = 3 * 1024 * 1024;
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("1.43M", text(a, R.id.wifi_flow));
		assertEquals("3.0M", text(a, R.id.gprs_flow));
		assertTrue(checked(a, R.id.push_msg_btn));
		// The chosen picture quality is marked by a drawable at compound position 2, the
		// right-hand side.
		assertNotNull(((TextView) a.findViewById(R.id.small_pic)).getCompoundDrawables()[2]);

		click(a, R.id.push_msg_btn);
		click(a, R.id.flow_warn_switcher);
		click(a, R.id.flow_clear_switcher);
		click(a, R.id.flow_warn);
		// The third and fourth entries of the two pick dialogs are checked below as a warn size of
		// 50 and a clear period of 10.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(3);
		click(a, R.id.flow_clear);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
		click(a, R.id.middle_pic);
		SharedPreferences prefs = app.getPrefs();
		// Each option must be both stored in the preferences and applied to the static field on
		// Auto.
		assertFalse(prefs.getBoolean("msg_open", true) || Auto.msgPush);
		assertTrue(prefs.getBoolean("flow_warn_switcher", false) && Auto.warnFlow);
		assertTrue(prefs.getBoolean("flow_clear_switcher", false) && Auto.clearFlow);
		assertEquals(50, prefs.getInt("flow_warn_size", 0));
		assertEquals(10, prefs.getInt("flow_clear_date", 0));
		assertEquals(2, prefs.getInt("image_quialty", 0));
		assertEquals(2, Auto.image_quailty);
		// The mark moves from the small option to the middle one.
		assertNotNull(((TextView) a.findViewById(R.id.middle_pic)).getCompoundDrawables()[2]);
		assertNull(((TextView) a.findViewById(R.id.small_pic)).getCompoundDrawables()[2]);

		click(a, R.id.account_manage);
		assertEquals(AccountManagerActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		click(a, R.id.feedback);
		assertEquals(FeedbackActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		click(a, R.id.event);
		Intent event = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, event.getAction());
		// The event button opens a browser view of the event page instead of an activity in the
		// app.
		assertTrue(event.getDataString().endsWith("/iphone_autogalleryaction/index.shtml"));

		File cached = new File(Auto.CACHE_PATH, "123.jpg");
		// One cached file and one saved topic give clearing the cache something to delete in both
		// places.
		assertTrue(cached.createNewFile());
		DBInterface.getInstance(a).addTopic("a saved topic");
		click(a, R.id.clear_cache);
		// Confirming the dialog starts the clear, which is done once its toast appears.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitForToast("缓存已清除"));
		assertFalse(cached.exists());
		assertTrue(DBInterface.getInstance(a).getTopicList().isEmpty());

		// A restart: the app reads its settings back from the preferences.
		Auto.msgPush = Auto.clearFlow = true;
		Auto.warnFlow = false;
		// Every setting is set against what was stored, so only the preferences read in onCreate
		// can bring the stored values back.
		Auto.FLOW_WARN_SIZE = Auto.CLEAR_FLOW_DATE = Auto.image_quailty = 0;
		app.onCreate();
		a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertNotNull(((TextView) a.findViewById(R.id.middle_pic)).getCompoundDrawables()[2]);
		assertFalse(checked(a, R.id.push_msg_btn));
		assertTrue(checked(a, R.id.flow_warn_switcher) && checked(a, R.id.flow_clear_switcher));
		assertEquals("50", text(a, R.id.flow_warn));
		assertEquals("10", text(a, R.id.flow_clear));
	}

	@Test
	public void feedbackRefusesEmptyTextAndReachesTheServer() throws Exception {
		final FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		click(a, R.id.send);
		assertEquals("请输入反馈意见", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		// The nanoTime suffix makes the text unique, so the check below finds this send and not an
		// earlier one.
		String feedback = "feedback " + System.nanoTime();
		((EditText) a.findViewById(R.id.feedback)).setText(feedback);
		((EditText) a.findViewById(R.id.contact)).setText("me@example.com");
		click(a, R.id.send);
		assertTrue(waitForToast("发送成功"));
		assertTrue(a.isFinishing());
		InputStream in = new URL("http://photo.carpics.example/_stub/state").openStream();
		// The "\A" delimiter makes the whole response one token.
		String state = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		// The contact is appended after the feedback text under its label.
		assertTrue(state.contains(feedback + "联系方式：me@example.com"));
	}

	@Test
	public void aboutOpensFromSettingsAndBackClosesIt() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(settings, R.id.about);
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
		Activity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		click(about, R.id.back);
		assertTrue(about.isFinishing());
	}

	@Test
	public void eventPageLoadsInItsWebView() {
		Activity a = Robolectric.buildActivity(EventActivity.class).setup().get();
		// The event screen loads the same page that the settings button opens.
		assertEquals("http://auto.portal.example/iphone_autogalleryaction/index.shtml",
				shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void mapCentresOnTheExtrasOrTheDefaultsWithTheMarkerAndZoomControls() {
		Intent intent = new Intent(app, MapMainActivity.class);
		// The extras are strings in degrees, and the map holds millionths: 31.230416 gives
		// 31230416.
		intent.putExtra("lat", "31.230416");
		intent.putExtra("lng", "121.473701");
		Activity a = Robolectric.buildActivity(MapMainActivity.class, intent).setup().get();
		MapView map = (MapView) a.findViewById(R.id.mapview);
		assertEquals(14, map.getZoomLevel());
		assertEquals(31230416, map.getMapCenter().getLatitudeE6());
		assertEquals(121473701, map.getMapCenter().getLongitudeE6());
		assertEquals(1, map.getOverlays().size());
		assertTrue(map.getOverlays().get(0) instanceof MapOverlay);
		// The marker is drawn at the centre of the map.
		assertTrue(map.getWidth() > 0 && map.getHeight() > 0);
		// Robolectric's canvas records what is drawn, so the first circle drawn is the marker,
		// expected within one pixel of the map's centre.
		Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(),
				Bitmap.Config.ARGB_8888));
		map.draw(canvas);
		ShadowCanvas.CirclePaintHistoryEvent marker = shadowOf(canvas).getDrawnCircle(0);
		assertEquals(map.getWidth() / 2f, marker.centerX, 1);
		assertEquals(map.getHeight() / 2f, marker.centerY, 1);
		LinearLayout zoom = (LinearLayout) a.findViewById(R.id.zoom);
		assertTrue(zoom.getChildAt(0).isShown());

		// Without extras, the map centres on the defaults 39.984344 and 116.340485.
		a = Robolectric.buildActivity(MapMainActivity.class).setup().get();
		map = (MapView) a.findViewById(R.id.mapview);
		assertEquals(39984344, map.getMapCenter().getLatitudeE6());
		assertEquals(116340485, map.getMapCenter().getLongitudeE6());
	}
}
