package com.sina.picture.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sina.picture.AppTestUtil;
import com.sina.picture.R;
import com.sina.picture.domain.Picture;
import com.sina.picture.util.FileUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The section menu, the picture tabs and their category lists. */
@RunWith(RobolectricTestRunner.class)
public class PicTabsTest {

	@Test
	public void sectionMenuOpensClosesAndOpensEachSection() {
		int[] entries = {R.id.see_image, R.id.search_image, R.id.upload_image, R.id.settings_image};
		Class<?>[] sections = {ViewPicTabActivity.class, SearchPicActivity.class,
				UploadPicActivity.class, SettingActivity.class};
		// The tab screen has its own menu; the settings screen has BaseActivity's.
		for (Class<? extends Activity> screen : new Class[] {ViewPicTabActivity.class, SettingActivity.class}) {
			Activity activity = Robolectric.buildActivity(screen).setup().get();
			View group = activity.findViewById(R.id.menu_group);
			activity.findViewById(R.id.menu_swtich).performClick();
			assertEquals(View.VISIBLE, group.getVisibility());
			activity.findViewById(R.id.menu_swtich).performClick();
			assertEquals(View.GONE, group.getVisibility());
			for (int i = 0; i < entries.length; i++) {
				activity.findViewById(entries[i]).performClick();
				assertEquals(sections[i].getName(),
						shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			}
		}
	}

	@Test
	public void tabScreenTogglesItsStripAndRefreshesTheTabShown() throws Exception {
		ViewPicTabActivity tabs = openTabs(null);
		TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
		Activity recommend = startCurrentTab(tabs);
		ListView list = waitForRows(recommend, 8);
		host.setCurrentTabByTag("mm");
		ListView girls = waitForRows(startCurrentTab(tabs), 6);
		// Back to the first tab: the tab host resumes its activity.
		host.setCurrentTabByTag("recommend");
		ReflectionHelpers.callInstanceMethod(recommend, "onResume");

		View strip = tabs.findViewById(android.R.id.tabs);
		ImageView more = (ImageView) tabs.findViewById(R.id.show_more);
		assertEquals(R.drawable.arrow_more_up, shadowOf(more.getDrawable()).getCreatedFromResId());
		tabs.findViewById(R.id.title_logo).performClick();
		assertEquals(View.GONE, strip.getVisibility());
		assertEquals(R.drawable.arrow_more, shadowOf(more.getDrawable()).getCreatedFromResId());
		tabs.findViewById(R.id.title_logo).performClick();
		assertEquals(View.VISIBLE, strip.getVisibility());

		final View refresh = tabs.findViewById(R.id.upload_logo);
		final View progress = tabs.findViewById(R.id.progress);
		ListAdapter before = list.getAdapter(), hidden = girls.getAdapter();
		refresh.performClick();
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertTrue(AppTestUtil.waitFor(new AppTestUtil.Condition() {
			public boolean done() {
				return refresh.getVisibility() == View.VISIBLE && progress.getVisibility() == View.GONE;
			}
		}, 10000));
		assertNotSame(before, list.getAdapter());
		assertSame(hidden, girls.getAdapter());
		assertEquals(2 + 8, list.getCount());
	}

	@Test
	public void categoryListShowsRowsAndFocusPicturesAndOpensAGroup() throws Exception {
		Activity cars = startCurrentTab(openTabs(2));
		final ListView list = waitForRows(cars, 30);
		final Gallery gallery = (Gallery) cars.findViewById(R.id.gallery);
		final TextView caption = (TextView) cars.findViewById(R.id.image_focus_info);
		LinearLayout dots = (LinearLayout) cars.findViewById(R.id.switcherbtn_container);
		final Picture first = (Picture) list.getItemAtPosition(2);
		assertTrue(AppTestUtil.waitFor(new AppTestUtil.Condition() {
			public boolean done() {
				return gallery.getCount() > 1 && rowAt(list, 2) != null
						&& ((ImageView) rowAt(list, 2).findViewById(R.id.pic)).getDrawable() != null;
			}
		}, 10000));
		assertEquals(first.getName(), ((TextView) rowAt(list, 2).findViewById(R.id.name)).getText().toString());
		assertEquals(first.getDesc(), ((TextView) rowAt(list, 2).findViewById(R.id.desc)).getText().toString());

		assertEquals(gallery.getCount(), dots.getChildCount());
		final Picture second = (Picture) gallery.getItemAtPosition(1);
		gallery.setSelection(1);
		assertTrue(AppTestUtil.waitFor(new AppTestUtil.Condition() {
			public boolean done() {
				return caption.getText().toString().equals(second.getName());
			}
		}, 5000));
		assertTrue(dots.getChildAt(1).isSelected());
		assertFalse(dots.getChildAt(0).isSelected());

		// The title under the gallery is a header row: it opens nothing.
		list.performItemClick(rowAt(list, 1), 1, list.getItemIdAtPosition(1));
		assertNull(shadowOf(cars).getNextStartedActivity());
		list.performItemClick(rowAt(list, 2), 2, list.getItemIdAtPosition(2));
		Intent intent = shadowOf(cars).getNextStartedActivity();
		assertEquals(ImageSwitcherViewPicActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(first.getGroupId(), intent.getStringExtra("did"));
		assertEquals(first.getName(), ((Picture) intent.getSerializableExtra("picInfo")).getName());
		gallery.performItemClick(gallery.getSelectedView(), 1, 1);
		assertEquals(second.getGroupId(), shadowOf(cars).getNextStartedActivity().getStringExtra("did"));
	}

	@Test
	public void pagingEndsOnAShortPageAndStartsAgainOnRefresh() throws Exception {
		ViewPicTabActivity tabs = openTabs(2);
		Activity cars = startCurrentTab(tabs);
		final ListView list = waitForRows(cars, 30);
		// Left while page 2 loads, and come back: its footer is gone and scrolling asks again.
		scrollToEnd(list);
		assertEquals(1, list.getFooterViewsCount());
		ReflectionHelpers.callInstanceMethod(cars, "onStop");
		ReflectionHelpers.callInstanceMethod(cars, "onResume");
		assertTrue(AppTestUtil.waitFor(() -> list.getFooterViewsCount() == 0, 10000));
		// The server holds 144 car groups (three a series): four full pages of 30, then one of 24.
		for (int rows : new int[] { 60, 90, 120, 144 }) {
			scrollToEnd(list);
			waitForRows(cars, rows);
		}
		scrollToEnd(list);
		// No page is asked for: asking shows the "loading more" footer at once.
		assertEquals(0, list.getFooterViewsCount());

		tabs.findViewById(R.id.upload_logo).performClick();
		assertTrue(AppTestUtil.waitFor(new AppTestUtil.Condition() {
			public boolean done() {
				return list.getCount() == 2 + 30;
			}
		}, 10000));
		scrollToEnd(list);
		waitForRows(cars, 60);

		// The recommend list as cached when it had 30 groups (the server has 8). Left while its page
		// 1 is still queued, and come back: scrolling asks for page 2, which is empty and ends paging.
		FileUtil.saveJson("comm.php_1".hashCode() + ".json", FileUtil.readJson("comm.php_2".hashCode() + ".json"));
		CountDownLatch caches = holdTasks();
		Activity recommend = startCurrentTab(openTabs(null));
		CountDownLatch network = holdTasks();
		caches.countDown();
		ListView stale = waitForRows(recommend, 30);
		ReflectionHelpers.callInstanceMethod(recommend, "onStop");
		network.countDown();
		ReflectionHelpers.callInstanceMethod(recommend, "onResume");
		scrollToEnd(stale);
		assertEquals(1, stale.getFooterViewsCount());
		assertTrue(AppTestUtil.waitFor(() -> stale.getFooterViewsCount() == 0, 10000));
		scrollToEnd(stale);
		assertEquals(0, stale.getFooterViewsCount());
		assertEquals(2 + 30, stale.getCount());
	}

	@Test
	public void tagPicksTheStartTab() {
		// A card's list type: 2 opens the car tab, 3 the girl tab, 4 the new tab, anything else the first.
		Integer[] tags = {null, 1, 2, 3, 4, 5};
		String[] tabs = {"recommend", "recommend", "car", "mm", "new", "recommend"};
		for (int i = 0; i < tags.length; i++) {
			TabHost host = (TabHost) openTabs(tags[i]).findViewById(android.R.id.tabhost);
			assertEquals(tabs[i], host.getCurrentTabTag());
		}
		String[] all = {"recommend", "new", "car", "mm"};
		Class<?>[] lists = {RecommendListActivity.class, NewListActivity.class, CarListActivity.class,
				GirlListActivity.class};
		TabHost host = (TabHost) openTabs(null).findViewById(android.R.id.tabhost);
		for (int i = 0; i < all.length; i++) {
			assertEquals(lists[i].getName(), shadowOf(shadowOf(host).getSpecByTag(all[i]))
					.getContentAsIntent().getComponent().getClassName());
		}
	}

	@Test
	public void cachedPageShowsFirstAndStaysWhenTheServerFails() throws Exception {
		Activity online = startCurrentTab(openTabs(2));
		Picture first = (Picture) waitForRows(online, 30).getItemAtPosition(2);
		String port = System.getProperty("http.proxyPort");
		// Nothing listens on port 1, so every request of the second visit fails.
		System.setProperty("http.proxyPort", "1");
		try {
			final Activity offline = startCurrentTab(openTabs(2));
			ListView list = waitForRows(offline, 30);
			assertEquals(first.getName(), ((Picture) list.getItemAtPosition(2)).getName());
			assertTrue(AppTestUtil.waitFor(new AppTestUtil.Condition() {
				public boolean done() {
					return ShadowToast.getLatestToast() != null
							&& ((Gallery) offline.findViewById(R.id.gallery)).getCount() > 1;
				}
			}, 10000));
			assertEquals(2 + 30, list.getCount());
			// A failed refresh gives the button back; a first load that fails drops its loading view.
			final View refresh = offline.getParent().findViewById(R.id.upload_logo);
			refresh.performClick();
			assertTrue(AppTestUtil.waitFor(() -> refresh.getVisibility() == View.VISIBLE
					&& offline.getParent().findViewById(R.id.progress).getVisibility() == View.GONE, 10000));
			assertEquals(2 + 30, list.getCount());
			final Activity girls = startCurrentTab(openTabs(3));
			assertTrue(AppTestUtil.waitFor(() -> girls.findViewById(R.id.loading).getVisibility() == View.GONE, 10000));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		// An empty cached page still asks the server, which fills the list.
		FileUtil.saveJson("comm.php_1".hashCode() + ".json", "[]");
		waitForRows(startCurrentTab(openTabs(null)), 8);
	}

	private static ViewPicTabActivity openTabs(Integer tag) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPicTabActivity.class);
		if (tag != null) {
			intent.putExtra("tag", tag.intValue());
		}
		return Robolectric.buildActivity(ViewPicTabActivity.class, intent).setup().get();
	}

	/**
	 * Robolectric's TabHost keeps the tab specs but starts no tab content, so the current tab's
	 * activity is started here as the TabHost would, inside the tab screen.
	 */
	private static Activity startCurrentTab(ViewPicTabActivity tabs) throws Exception {
		TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
		Intent intent = shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		shadowOf(controller.get()).setParent(tabs);
		return controller.setup().get();
	}

	/** The list once it holds at least the given number of pictures below its two header rows. */
	private static ListView waitForRows(Activity activity, final int rows) {
		final ListView list = (ListView) activity.findViewById(R.id.recommend_list);
		assertTrue(AppTestUtil.waitFor(new AppTestUtil.Condition() {
			public boolean done() {
				return list.getCount() - list.getFooterViewsCount() >= 2 + rows;
			}
		}, 10000));
		return list;
	}

	/** Holds the app's tasks queued after this one until the latch opens, as a slow network would. */
	private static CountDownLatch holdTasks() {
		CountDownLatch latch = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				latch.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		});
		return latch;
	}

	private static View rowAt(ListView list, int position) {
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Scrolls to the last row and stops there, as a finger would. */
	private static void scrollToEnd(final ListView list) {
		list.setSelection(list.getCount() - 1);
		assertTrue(AppTestUtil.waitFor(new AppTestUtil.Condition() {
			public boolean done() {
				return list.getLastVisiblePosition() == list.getCount() - 1;
			}
		}, 5000));
		AppTestUtil.scrollStops(list);
	}
}
