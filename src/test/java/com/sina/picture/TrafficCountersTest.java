package com.sina.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import com.sina.picture.domain.Auto;
import com.sina.picture.http.ImageLoader;
import com.sina.picture.util.DateUtil;
import com.sina.picture.util.NetUtil;
import com.sina.picture.util.Utils;
import com.sina.picture.view.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The traffic counters, from a picture download to the warning at the next start. */
@RunWith(RobolectricTestRunner.class)
public class TrafficCountersTest {

	private static final int MB = 1024 * 1024;

	private final AutoApplication app = (AutoApplication) RuntimeEnvironment.getApplication();

	/** Stores the prefs given (key, value pairs), then starts the app and the splash again. */
	private SharedPreferences restart(Object... prefs) {
		SharedPreferences.Editor editor = app.getPrefs().edit();
		for (int i = 0; i < prefs.length; i += 2) {
			if (prefs[i + 1] instanceof Boolean) {
				editor.putBoolean((String) prefs[i], (Boolean) prefs[i + 1]);
			} else {
				editor.putInt((String) prefs[i], (Integer) prefs[i + 1]);
			}
		}
		editor.commit();
		awaitIdleLoaders();
		Auto.CUR_MONTH = -1; // a new process starts with the static's own value
		app.onCreate();
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		return app.getPrefs();
	}

	/**
	 * The picture loaders outlive a test in one JVM and count what they still download for
	 * earlier tests; wait until each of them waits for work.
	 */
	private static void awaitIdleLoaders() {
		assertTrue(AppTestUtil.waitFor(new AppTestUtil.Condition() {
			public boolean done() {
				for (Thread t : Thread.getAllStackTraces().keySet()) {
					if (t.getClass().getName().endsWith("ImageLoader$PhotosLoader")
							&& t.isAlive() && t.getState() != Thread.State.WAITING) {
						return false;
					}
				}
				return true;
			}
		}, 30000));
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	@Test
	public void downloadOnMobileIsCountedSavedAtExitAndWarnedAtNextStart() throws Exception {
		int start = 10 * MB - 100;
		restart("cur_month", DateUtil.getMonth(), "flow_clear_switcher", false,
				"flow_warn_switcher", true, "flow_warn_size", 10, "wifi_flow_count", 0,
				"gprs_flow_count", start, "gprs_month_flow_count", start);
		assertTrue(notifications().isEmpty());
		TestAutoApplication.setNetwork(app, ConnectivityManager.TYPE_MOBILE, "MOBILE");
		NetUtil.getNetType(app);
		int monthFigure = Auto.GPRS_MONTH_FLOW; // zeroed by the splash on the 1st

		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ImageView view = new ImageView(main);
		String url = "http://photo.carpics.example/pics/traffic/p" + System.nanoTime() + ".jpg";
		view.setTag(url);
		ImageLoader.getInstance().DisplayImage(url, view);
		assertTrue(AppTestUtil.waitFor(new AppTestUtil.Condition() {
			public boolean done() {
				return ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
			}
		}, 10000));
		int counted = Auto.GPRS_FLOW - start;
		assertTrue(counted > 0);
		assertTrue(Auto.GPRS_MONTH_FLOW > monthFigure);
		assertEquals(0, Auto.WIFI_FLOW);

		main.openConfirmDialog();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppTestUtil.waitFor(new AppTestUtil.Condition() {
			public boolean done() {
				return main.isFinishing();
			}
		}, 5000));

		restart();
		// MainActivity's own pictures are counted too, so at least this download was saved.
		assertTrue(Auto.GPRS_FLOW >= start + counted);
		// The splash zeroes the month figure on the 1st of each month, before its warning check.
		if (DateUtil.getToday() != 1) {
			assertEquals("本月流量使用已超过10M", notifications().get(0).extras
					.getCharSequence(Notification.EXTRA_TEXT).toString());
			notifications().get(0).contentIntent.send(); // the user taps it
		}
	}

	@Test
	public void downloadsCountByNetworkTypeOnlyWhileTheWarningIsOn() throws Exception {
		restart("flow_warn_switcher", true, "wifi_flow_count", 0, "gprs_flow_count", 0,
				"gprs_month_flow_count", 0);
		copy(100); // the test host's network is WIFI
		TestAutoApplication.setNetwork(app, ConnectivityManager.TYPE_MOBILE, "MOBILE");
		NetUtil.getNetType(app);
		copy(30);
		try { // a download whose connection drops fails, and counts nothing
			Utils.CopyStream(new InputStream() {
				public int read() throws IOException {
					throw new IOException("connection reset");
				}
			}, new ByteArrayOutputStream());
			fail("a broken download passed for a whole copy");
		} catch (Exception expected) {
		}
		Auto.warnFlow = false;
		copy(7);
		assertEquals(100, Auto.WIFI_FLOW);
		assertEquals(30, Auto.GPRS_FLOW);
		assertEquals(30, Auto.GPRS_MONTH_FLOW);
	}

	private static void copy(int bytes) throws IOException {
		Utils.CopyStream(new ByteArrayInputStream(new byte[bytes]), new ByteArrayOutputStream());
	}

	@Test
	public void clearDateClearsTheTotalsOnceAMonthAndANewMonthRestartsTheMonthFigure() {
		int month = DateUtil.getMonth();
		int otherMonth = month % 12 + 1;
		// Cleared already this month: a later start keeps the totals.
		SharedPreferences prefs = restart("cur_month", month, "month_clear_flag", true,
				"flow_clear_switcher", true, "flow_clear_date", 1, "wifi_flow_count", 500,
				"gprs_flow_count", 600, "gprs_month_flow_count", 700);
		assertEquals(500, Auto.WIFI_FLOW);
		assertEquals(600, prefs.getInt("gprs_flow_count", 0));

		// A new month before the clear date: the month figure restarts, the totals stay.
		restart("cur_month", otherMonth, "flow_clear_date", DateUtil.getToday() + 1);
		assertEquals(0, Auto.GPRS_MONTH_FLOW);
		assertEquals(600, Auto.GPRS_FLOW);
		assertFalse(prefs.getBoolean("month_clear_flag", true));

		// On the clear date the totals are cleared, once.
		restart("flow_clear_date", 1);
		assertEquals(0, Auto.WIFI_FLOW);
		assertEquals(0, prefs.getInt("gprs_flow_count", -1));
		assertTrue(prefs.getBoolean("month_clear_flag", false));
	}
}
