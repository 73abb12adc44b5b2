/*
 * Tests the main screen: the three picture cards with view ids 1 to 3 inside see_image, the search
 * and upload shortcuts, the one-time brand list prefetch, and the exit dialog that saves the
 * traffic counters. Cards are checked by waiting for their ImageView drawables, and tap returns
 * the intent a click starts, read through the activity's shadow. The cached-cards test makes every
 * request fail by switching the proxy port, and puts it back in finally.
 */
package com.sina.picture.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sina.picture.AppTestUtil;
import com.sina.picture.AutoApplication;
import com.sina.picture.R;
import com.sina.picture.domain.Auto;
import com.sina.picture.util.FileUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's cards, shortcuts and brand prefetch, and its exit. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final AutoApplication app = (AutoApplication) RuntimeEnvironment.getApplication();

	/**
	 * The brand list cache is named by the hashCode of its request path plus .json under
	 * Auto.JSON_PATH; the length and exists checks only hold if this matches the name the app
	 * writes.
	 */
	private final File brandCache = new File(Auto.JSON_PATH,
			"get_all_big_brands_.php".hashCode() + ".json");

	/** Waits until the three cards show a picture (and whatever else is asked). */
	private void waitForCards(final ViewGroup cards, final AppTestUtil.Condition also) {
		// Polls for up to 20 s until cards 1, 2 and 3 each hold a drawable and the extra condition
		// is also met.
		assertTrue(AppTestUtil.waitFor(new AppTestUtil.Condition() {
			public boolean done() {
				for (int id = 1; id <= 3; id++) {
					if (((ImageView) cards.findViewById(id)).getDrawable() == null) {
						return false;
					}
				}
				return also.done();
			}
		}, 20000));
	}

	private Intent tap(MainActivity main, View view) {
		// Returns null when the click starts no screen.
		view.performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void cardsOpenThePictureTabsAtTheirTypeAndTheBrandListIsFetchedOnce() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final SharedPreferences prefs = app.getPrefs();
		ViewGroup cards = (ViewGroup) main.findViewById(R.id.see_image);
		// brand_cache turns true once the prefetch has stored the list.
		waitForCards(cards, new AppTestUtil.Condition() {
			public boolean done() {
				return prefs.getBoolean("brand_cache", false);
			}
		});
		assertTrue(brandCache.length() > 0);

		// The server's focus pictures are of types 1, 3 and 4; the top card (drawn last) has the
		// third.
		Intent tabs = tap(main, cards.getChildAt(2));
		assertEquals(ViewPicTabActivity.class.getName(), tabs.getComponent().getClassName());
		assertEquals(4, tabs.getIntExtra("tag", 0));
		View middle = cards.getChildAt(1);
		// Tapping a card that is not on top starts nothing but brings it to the top as child 2; a
		// second tap then opens its type, 3.
		assertNull(tap(main, middle));
		assertSame(middle, cards.getChildAt(2));
		assertEquals(3, tap(main, middle).getIntExtra("tag", 0));

		// A tap on the card group itself opens the tab screen too.
		assertEquals(ViewPicTabActivity.class.getName(), tap(main, cards).getComponent().getClassName());
		assertEquals(SearchPicActivity.class.getName(),
				tap(main, main.findViewById(R.id.search_image)).getComponent().getClassName());
		assertEquals(UploadPicActivity.class.getName(),
				tap(main, main.findViewById(R.id.upload_image)).getComponent().getClassName());

		// The next start reads the flag and leaves the brand list alone.
		brandCache.delete();
		// With the file deleted and the flag still set, a fresh onCreate and main screen must not
		// fetch the list again.
		app.onCreate();
		Robolectric.buildActivity(MainActivity.class).setup();
		final boolean[] drained = new boolean[1];
		// SERIAL_EXECUTOR runs tasks one at a time in order, so once this marker runs, any task
		// queued before it has finished, and only then does the file's absence show that no fetch
		// happened.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				drained[0] = true;
			}
		});
		assertTrue(AppTestUtil.waitFor(new AppTestUtil.Condition() {
			public boolean done() {
				return drained[0];
			}
		}, 20000));
		assertFalse(brandCache.exists());
	}

	@Test
	public void cachedCardsComeFirstAndAFailedRefreshIsTold() {
		// An earlier run's focus pictures, all of type 2 (the server's are of types 1, 3 and 4).
		String cached = "[";
		// Three entries, HDid 6102 to 6104, joined by commas with none before the first.
		for (int g = 6102; g <= 6104; g++) {
			cached += (g > 6102 ? "," : "") + "{\"HDid\":\"" + g + "\",\"type\":\"2\",\"img\":"
					+ "\"http://photo.carpics.example/pics/g" + g + "/p1" + g + "01.jpg\"}";
		}
		// Saved under the same hashCode naming the app uses for that request's cache.
		FileUtil.saveJson("index_focus_3_img.php".hashCode() + ".json", cached + "]");
		// No server answers: a closed port stands for a lost network.
		String port = System.getProperty("http.proxyPort");
		// The old port is restored in finally so later tests reach the server again.
		System.setProperty("http.proxyPort", "1");
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			waitForCards((ViewGroup) main.findViewById(R.id.see_image), new AppTestUtil.Condition() {
				public boolean done() {
					return ShadowToast.getLatestToast() != null;
				}
			});
			// Card 1 opens the cached type 2 even though the refresh has failed.
			assertEquals(2, tap(main, main.findViewById(1)).getIntExtra("tag", 0));

			// Only two cached pictures: the top card got none and opens the first tab.
			FileUtil.saveJson("index_focus_3_img.php".hashCode() + ".json",
					cached.substring(0, cached.lastIndexOf(",{")) + "]");
			// The cache was cut at its last ",{", keeping two entries; counting toasts first makes
			// the wait need a new one from this screen's failed refresh.
			final int toasts = ShadowToast.shownToastCount();
			final MainActivity two = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertTrue(AppTestUtil.waitFor(new AppTestUtil.Condition() {
				public boolean done() {
					return ((ImageView) two.findViewById(2)).getDrawable() != null
							&& ShadowToast.shownToastCount() > toasts;
				}
			}, 20000));
			assertNull(((ImageView) two.findViewById(1)).getDrawable());
			assertEquals(1, tap(two, two.findViewById(1)).getIntExtra("tag", 0));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void backAsksAndConfirmSavesTheCountersAndCloses() {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The cards' downloads are counted too: the figures are set once they are in.
		waitForCards((ViewGroup) main.findViewById(R.id.see_image), new AppTestUtil.Condition() {
			public boolean done() {
				return true;
			}
		});
		// Distinct values to look for in the preferences after the exit.
		Auto.WIFI_FLOW = 1100;
		Auto.GPRS_FLOW = 2200;
		Auto.GPRS_MONTH_FLOW = 330;
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		final AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertFalse(main.isFinishing());
		// The neutral button only closes the dialog: the screen stays and wifi_flow_count is not
		// stored.
		ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertTrue(AppTestUtil.waitFor(new AppTestUtil.Condition() {
			public boolean done() {
				return !ask.isShowing();
			}
		}, 5000));
		assertFalse(main.isFinishing());
		assertFalse(app.getPrefs().contains("wifi_flow_count"));

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A key down alone asks again; the positive button stores all three counters under their
		// keys and finishes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppTestUtil.waitFor(new AppTestUtil.Condition() {
			public boolean done() {
				return main.isFinishing();
			}
		}, 5000));
		SharedPreferences prefs = app.getPrefs();
		assertEquals(1100, prefs.getInt("wifi_flow_count", 0));
		assertEquals(2200, prefs.getInt("gprs_flow_count", 0));
		assertEquals(330, prefs.getInt("gprs_month_flow_count", 0));
	}
}
