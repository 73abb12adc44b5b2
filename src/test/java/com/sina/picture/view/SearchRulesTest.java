/*
 * Checks the rules the search screens depend on: cache before network, contiguous price bands,
 * paging that ends on a short page, loads cut off by leaving or failing, and the no-result view.
 * Most tests swap the AsyncTask executor for a paused one, so each background step runs only when
 * the test calls runNext or runAll. After each step, the main looper is idled so the results
 * posted to the UI thread land before the asserts. Helpers and the "results" intent come from
 * SearchJobsTest.
 */
package com.sina.picture.view;

import static com.sina.picture.view.SearchJobsTest.awaitRows;
import static com.sina.picture.view.SearchJobsTest.results;
import static com.sina.picture.view.SearchJobsTest.rows;
import static com.sina.picture.view.SearchJobsTest.start;
import static com.sina.picture.view.SearchJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sina.picture.AppTestUtil;
import com.sina.picture.AutoApplication;
import com.sina.picture.R;
import com.sina.picture.domain.ChildBrand;
import com.sina.picture.domain.Price;
import com.sina.picture.http.AutoHttpApi;
import com.sina.picture.util.FileUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The rules the search jobs rest on: cache first, price bands, paging end, no-result view. */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

	/** Background tasks then run only when the test says, so their order can be seen. */
	private PausedExecutorService pauseTasks() {
		// Every AsyncTask executed after this call sits in the queue until the test runs it; a
		// task that is cancelled while queued still shows up as a queued task.
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		return tasks;
	}

	private void runAll(PausedExecutorService tasks) {
		tasks.runAll();
		// The extra 100 ms lets delayed posts run as well as the posts made by the tasks that just
		// finished.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The last row is selected, as the footer after it is no row. */
	private void stopAtTheEnd(ListView list) {
		// rows() leaves out the footer, so this selects the last data row; with 30 rows plus the
		// footer, getCount is 31, position 29 is selected, and the check below expects position
		// 30, the footer, to be visible.
		list.setSelection(rows(list) - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
		// The scroll is then reported as stopped, which is what asks for the next page.
		AppTestUtil.scrollStops(list);
	}

	@Test
	public void cacheIsShownBeforeTheNetwork() {
		PausedExecutorService tasks = pauseTasks();
		// This file is written under the same hash-named key that the hub reads its cache from.
		FileUtil.saveJson("get_hot_sub.php".hashCode() + ".json",
				"[{\"car_child_brand_id\":\"9\",\"car_child_brand_name\":\"缓存车型\"}]");
		AdapterView<?> grid = (AdapterView<?>) start(SearchPicActivity.class, null).findViewById(R.id.gridview);
		// runNext runs only the first queued task, the cache read; idling shows its one row before
		// any network task has run.
		tasks.runNext();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("缓存车型", ((ChildBrand) grid.getAdapter().getItem(0)).getName());
		// Running the rest fetches from the server and replaces the cached row with 6 series.
		runAll(tasks);
		assertEquals(6, grid.getAdapter().getCount());
		assertEquals("艾维S3", ((ChildBrand) grid.getAdapter().getItem(0)).getName());

		// A brand list in the cache is all that is shown: no request follows it.
		FileUtil.saveJson("get_all_big_brands_.php".hashCode() + ".json", "[{\"bid\":\"9\","
				+ "\"cname\":\"缓存品牌\",\"chinese\":\"H\",\"logo_big\":\"x\",\"brand_list\":[]}]");
		AdapterView<?> brands = (AdapterView<?>) start(CarBrandListActivity.class, null)
				.findViewById(R.id.car_brand_list);
		// A cached brand list is shown alone: after everything has run, one row remains and
		// nothing is left queued.
		runAll(tasks);
		assertEquals(1, brands.getAdapter().getCount());
		assertFalse(tasks.hasQueuedTasks());
	}

	@Test
	public void priceBandsAreContiguousAndHoldOnlyTheirSeries() throws Exception {
		AdapterView<?> bands = (AdapterView<?>) start(CarPriceListActivity.class, null)
				.findViewById(R.id.car_price_list);
		// The API is called straight from the test thread to compare each band with its series.
		AutoHttpApi api = ((AutoApplication) RuntimeEnvironment.getApplication()).getAutoHttpApi();
		// Each band must start where the one before it ended, beginning at 0, so the bands leave
		// no gap.
		String low = "0";
		int found = 0;
		for (int i = 0; i < bands.getAdapter().getCount(); i++) {
			Price band = (Price) bands.getAdapter().getItem(i);
			assertEquals(low, band.getLowPrice());
			low = band.getMaxPrice();
			// Page 1 with size 100 is taken as the whole band.
			for (ChildBrand series : api.getChildBrandListByPrice(band.getLowPrice(), band.getMaxPrice(), 1, 100)) {
				// Every series must lie inside its band, with both of its prices compared as
				// numbers.
				assertTrue(series.getName(), Double.parseDouble(series.getMinPrice()) >= Double.parseDouble(band.getLowPrice())
						&& Double.parseDouble(series.getMaxPrice()) <= Double.parseDouble(band.getMaxPrice()));
				found++;
			}
		}
		assertEquals(9, bands.getAdapter().getCount());
		assertEquals("10000", low);
		// The number of series summed over all bands equals the number returned by a search with
		// an empty key.
		assertEquals(api.getChildBrandListByKey("", 1, 100).size(), found);
	}

	@Test
	public void aShortPageEndsThePaging() {
		PausedExecutorService tasks = pauseTasks();
		// This key yields a full first page of 30, then 3 more.
		SearchListActivity results = start(SearchListActivity.class, results("云途"));
		ListView rows = (ListView) results.findViewById(R.id.listview);
		runAll(tasks);
		assertEquals(30, rows(rows));
		// Stopping at the last row asks for page 2 under the "loading more" footer; its 3 rows end it.
		stopAtTheEnd(rows);
		assertTrue(tasks.hasQueuedTasks());
		// While page 2 is queued, the "loading more" footer view held in nextPage is shown.
		assertTrue(((View) ReflectionHelpers.getField(results, "nextPage")).isShown());
		runAll(tasks);
		assertEquals(33, rows(rows));
		// A page shorter than 30 removes the footer, and the next stop at the end queues no
		// request.
		assertEquals(0, rows.getFooterViewsCount());
		stopAtTheEnd(rows);
		assertFalse(tasks.hasQueuedTasks());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CarPicListActivity.class)
				.putExtra("flag", 2).putExtra("did", "101");
		// The picture grid pages the same way: 36 cells, then 4 more, then nothing more is asked
		// for.
		AbsListView grid = (AbsListView) start(CarPicListActivity.class, intent).findViewById(R.id.gridview);
		runAll(tasks);
		assertEquals(36, grid.getAdapter().getCount());
		AppTestUtil.scrollStops(grid);
		assertTrue(tasks.hasQueuedTasks());
		runAll(tasks);
		assertEquals(40, grid.getAdapter().getCount());
		AppTestUtil.scrollStops(grid);
		assertFalse(tasks.hasQueuedTasks());
	}

	/** A finger's tap on the list's last shown child, the loading footer. */
	static void tapFooter(ListView list) {
		// After stopAtTheEnd, the last child is the footer.
		View footer = list.getChildAt(list.getChildCount() - 1);
		float y = footer.getTop() + footer.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// obtain(downTime, eventTime, action, x, y, meta): DOWN is 0 and UP is 1, so DOWN is
			// stamped t and UP t + 50, a short tap at x 10.
			MotionEvent event = MotionEvent.obtain(t, t + 50 * action, action, 10, y, 0);
			list.dispatchTouchEvent(event);
			event.recycle();
		}
		// Half a second of idling lets the tap's delayed click handling run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void aPageCutShortByLeavingOrFailingLeavesNoSpinner() {
		PausedExecutorService tasks = pauseTasks();
		// The controller is kept so the test can stop and restart the same activity.
		ActivityController<SearchListActivity> results = Robolectric.buildActivity(SearchListActivity.class,
				results("云途")).setup();
		ListView rows = (ListView) results.get().findViewById(R.id.listview);
		runAll(tasks);
		stopAtTheEnd(rows);
		tapFooter(rows);
		// Tapping the footer while page 2 loads starts nothing.
		assertNull(shadowOf(results.get()).getNextStartedActivity());
		// Leaving while page 2 loads cancels it; coming back asks for it again.
		results.pause().stop();
		// The page-2 task that was cancelled on stop is run now and must not add rows.
		runAll(tasks);
		results.restart().start().resume();
		// Returning queues page 2 again, and this time its 3 rows arrive and the footer goes.
		runAll(tasks);
		assertEquals(33, rows(rows));
		assertEquals(0, rows.getFooterViewsCount());
		results.pause().stop().restart().start().resume(); // nothing was on its way
		assertFalse(tasks.hasQueuedTasks());

		rows = (ListView) start(SearchListActivity.class, results("云途")).findViewById(R.id.listview);
		runAll(tasks);
		String port = System.getProperty("http.proxyPort");
		// With the proxy port at 1, the page-2 request fails; the finally restores the port.
		System.setProperty("http.proxyPort", "1");
		try {
			stopAtTheEnd(rows);
			runAll(tasks);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertNotNull(ShadowToast.getLatestToast());
		// The failure shows a toast, keeps the 30 rows and removes the footer.
		assertEquals(30, rows(rows));
		assertEquals(0, rows.getFooterViewsCount());
	}

	@Test
	public void aLoadCutByLeavingRunsOnReturnAndNoDialogOutlivesItsScreen() {
		PausedExecutorService tasks = pauseTasks();
		// Both screens are left before their first load has run, then come back to.
		ActivityController<SearchPicActivity> hub = Robolectric.buildActivity(SearchPicActivity.class).setup();
		hub.pause().stop();
		ActivityController<CarBrandListActivity> brands = Robolectric.buildActivity(CarBrandListActivity.class).setup();
		brands.pause().stop();
		// These tasks were queued while both screens were stopped.
		runAll(tasks);
		hub.restart().start().resume();
		brands.restart().start().resume();
		runAll(tasks);
		runAll(tasks); // the cache loads, then the server's
		assertEquals(6, rows((AdapterView<?>) hub.get().findViewById(R.id.gridview)));
		// Both loading views are gone once the reloads finish.
		assertEquals(View.GONE, hub.get().findViewById(R.id.loading).getVisibility());
		assertEquals(6, rows((AdapterView<?>) brands.get().findViewById(R.id.car_brand_list)));
		assertEquals(View.GONE, brands.get().findViewById(R.id.loading).getVisibility());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CarPicListActivity.class)
				.putExtra("flag", 2).putExtra("did", "101");
		ActivityController<CarPicListActivity> pics = Robolectric.buildActivity(CarPicListActivity.class, intent).setup();
		// The latest dialog is the wait dialog that the picture screen shows while its first load
		// is queued; destroying the screen must dismiss it.
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		pics.pause().stop().destroy();
		assertFalse(wait.isShowing());
	}

	@Test
	public void emptyFirstPageShowsTheNoResultView() {
		// This key matches no series and did 999 has no pictures, so both screens must end on the
		// no-result view.
		final SearchListActivity results = start(SearchListActivity.class, results("zzzz"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CarPicListActivity.class)
				.putExtra("flag", 2).putExtra("did", "999");
		final CarPicListActivity pics = start(CarPicListActivity.class, intent);
		assertTrue(AppTestUtil.waitFor(new AppTestUtil.Condition() {
			public boolean done() {
				return noResult(results.findViewById(R.id.search_list_info))
						&& noResult(pics.findViewById(R.id.pic_list_info));
			}
		}, 15000));
	}

	private boolean noResult(View view) {
		// The background counts only if it was inflated from the no_result drawable resource.
		return view.getBackground() != null
				&& shadowOf(view.getBackground()).getCreatedFromResId() == R.drawable.no_result;
	}

	@Test
	public void aZeroPriceLeavesTheRangeBlank() {
		// Only the maximum price is set on this series, and its range text must then come out
		// empty rather than as half a range.
		ChildBrand hot = new ChildBrand("101", "艾维S3", "");
		hot.setMaxPrice("14.58");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchListActivity.class)
				.putExtra("flag", 5).putExtra("childBrand", hot);
		AdapterView<?> rows = (AdapterView<?>) start(SearchListActivity.class, intent).findViewById(R.id.listview);
		awaitRows(rows, 1);
		assertEquals("艾维S3", text(rows.getChildAt(0), R.id.name));
		assertEquals("", text(rows.getChildAt(0), R.id.desc));
	}
}
