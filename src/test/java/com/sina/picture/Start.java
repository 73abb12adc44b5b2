/*
 * Launches the manifest's launcher activity under Robolectric, then follows the chain of screens
 * it hands over to: after each screen it waits up to five seconds for that screen to start another
 * activity and builds that one too. Once it has waited a while longer, it walks the view tree of
 * every screen still open. It prints each visible text and each picture with its size, depth
 * first.
 */
package com.sina.picture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program as its host does: the manifest's launcher activity, then each screen that
 * it hands over to, and prints the screen reached and the texts it shows. Run by the README's
 * start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<Activity> screens = new ArrayList<Activity>();
		screens.add(launch(intent));
		// At most five hand-overs after the launcher, so a chain of screens that keep starting
		// each other still ends, with six screens at most.
		for (int i = 0; i < 5; i++) {
			Intent next = AppTestUtil.waitForStarted(screens.get(screens.size() - 1), 5000);
			// Null means the latest screen started nothing within five seconds.
			if (next == null) {
				break;
			}
			screens.add(launch(next));
		}
		// The condition never holds, so this always runs the looper and background threads for the
		// full 2000 ms before anything is printed.
		AppTestUtil.waitFor(new AppTestUtil.Condition() {
			public boolean done() {
				return false;
			}
		}, 2000);
		for (Activity screen : screens) {
			// Screens that handed over and finished, such as a splash, are skipped.
			if (!screen.isFinishing()) {
				System.out.println("Screen reached: " + screen.getClass().getName());
				print(screen.getWindow().getDecorView(), "  ");
			}
		}
	}

	private Activity launch(Intent intent) throws Exception {
		System.out.println("Starting " + intent.getComponent().getClassName());
		// The intent must name its component; asSubclass throws ClassCastException for a class
		// that is not an Activity.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private void print(View view, String indent) {
		// An invisible or gone view stops the walk, so none of its children are printed either.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": "
					+ ((TextView) view).getText());
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			int id = view.getId();
			// Only ids with a nonzero top byte are looked up as resource names: 0x7f0a0012 >>> 24
			// is 0x7f, so it is named, while an id of 5 prints as "#5" and NO_ID as "#-1".
			System.out.println(indent + "ImageView " + (id != View.NO_ID && (id >>> 24) != 0
					? view.getResources().getResourceEntryName(id) : "#" + id)
					+ ": a picture " + ((ImageView) view).getDrawable().getIntrinsicWidth() + "x"
					+ ((ImageView) view).getDrawable().getIntrinsicHeight());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// The same indent is passed down, so the output is flat rather than nested.
				print(group.getChildAt(i), indent);
			}
		}
	}
}
