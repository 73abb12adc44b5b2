package com.sina.picture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;

import java.time.Duration;

/**
 * Test helper: lets the main looper and the app's background tasks (real threads under
 * Robolectric) run until a condition holds, as the device would while the user waits.
 */
public class AppTestUtil {

	public interface Condition {
		boolean done();
	}

	/** Runs the main looper, advancing its clock, until the condition holds or time runs out. */
	public static boolean waitFor(Condition condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.done()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** The user lifts the finger: the list's scroll listener hears that scrolling stopped. */
	public static void scrollStops(AbsListView list) {
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list,
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** The next activity that the given one starts, waiting for it up to the time given. */
	public static Intent waitForStarted(final Activity activity, long timeoutMs) {
		final Intent[] started = new Intent[1];
		waitFor(new Condition() {
			public boolean done() {
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		}, timeoutMs);
		return started[0];
	}
}
