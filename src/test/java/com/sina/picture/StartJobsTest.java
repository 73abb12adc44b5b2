/*
 * Checks the launcher's splash under Robolectric. launch builds WelcomeActivity with the launcher
 * intent and polls for up to 15 seconds, keeping each activity intent the splash starts under its
 * class name. It stops once the asked-for number of distinct screens has started, then asserts
 * that the splash is finishing. One test stores a signed-in user, restarts the app and checks its
 * start-up defaults and folders. The other reads the server's version file and follows the update
 * offer through both of its buttons.
 */
package com.sina.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.sina.picture.db.DBInterface;
import com.sina.picture.domain.Auto;
import com.sina.picture.domain.User;
import com.sina.picture.view.MainActivity;
import com.sina.picture.view.UpdateVerActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher's splash and its version check, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	private final AutoApplication app = (AutoApplication) RuntimeEnvironment.getApplication();

	/** Starts the launcher and gathers what its splash starts: MainActivity and, maybe, more. */
	private Map<String, Intent> launch(final int screens) {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The splash is built directly by class, with the launcher intent as its intent.
		final Activity splash = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
		final Map<String, Intent> started = new HashMap<String, Intent>();
		// The wait's result is not checked: if fewer screens start in time, get later returns null
		// for the missing one.
		AppTestUtil.waitFor(new AppTestUtil.Condition() {
			public boolean done() {
				Intent next = shadowOf(splash).getNextStartedActivity();
				if (next != null) {
					started.put(next.getComponent().getClassName(), next);
				}
				// Counts distinct class names, so a screen started twice counts once.
				return started.size() == screens;
			}
		}, 15000);
		assertTrue(splash.isFinishing());
		return started;
	}

	@Test
	public void launcherStartsTheAppAndHandsOverToTheMainScreen() {
		// What an earlier run left: a signed-in user. The app then starts again.
		DBInterface.getInstance(app).addUser(new User("1001", "chezhu", "123456"));
		app.getPrefs().edit().putString("current_uid", "1001").commit();
		// onCreate runs again here and must find the user through the stored uid, or the next
		// assert fails.
		app.onCreate();
		assertEquals("chezhu", Auto.user.getUserName());
		SharedPreferences prefs = app.getPrefs();
		// Start-up defaults: 3 under this key and messages switched on.
		assertEquals(3, prefs.getInt("image_quialty", 0));
		assertTrue(prefs.getBoolean("msg_open", false));
		assertTrue(new File(Auto.CACHE_PATH).isDirectory());
		assertTrue(new File(Auto.JSON_PATH).isDirectory());
		assertTrue(new File(Auto.DOWNLOAD_PATH).isDirectory());

		// Only MainActivity is checked among the two screens; the second test shows the update
		// offer can be the other one.
		assertNotNull(launch(2).get(MainActivity.class.getName()));
	}

	@Test
	public void splashOffersTheServersNewerVersion() throws Exception {
		// The server's latest version (its data) is newer than this build's 1.0.0.
		Map<String, String> latest = new HashMap<String, String>();
		for (String line : Files.readAllLines(new File("stubs/server/data/version.txt").toPath(),
				StandardCharsets.UTF_8)) {
			// The key is the text before the first '=' and the value everything after it:
			// "url=a=b" gives key "url" and value "a=b". A line with no '=' maps to itself.
			latest.put(line.replaceAll("=.*", ""), line.replaceFirst("^[^=]*=", ""));
		}
		Intent offer = launch(2).get(UpdateVerActivity.class.getName());
		assertEquals(latest.get("txt"), offer.getStringExtra("txt"));

		// The offer intent carries the text as the "txt" extra, which the screen shows in
		// R.id.txt.
		UpdateVerActivity update = Robolectric.buildActivity(UpdateVerActivity.class, offer).setup().get();
		assertEquals(latest.get("txt"), ((TextView) update.findViewById(R.id.txt)).getText().toString());
		update.findViewById(R.id.ok).performClick();
		// The ok button must start a VIEW intent on the download address and finish the screen.
		Intent download = shadowOf(update).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(latest.get("url"), download.getDataString());
		assertTrue(update.isFinishing());

		// A fresh screen from the same intent, since the first one has already finished.
		UpdateVerActivity later = Robolectric.buildActivity(UpdateVerActivity.class, offer).setup().get();
		later.findViewById(R.id.cancel).performClick();
		// Cancel starts nothing and only finishes.
		assertNull(shadowOf(later).getNextStartedActivity());
		assertTrue(later.isFinishing());
	}
}
