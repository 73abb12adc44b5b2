/*
 * Drives each search screen end to end with Robolectric and checks it against the server's
 * answers. Each test starts a screen, waits for its list to fill, then taps a row or view and
 * checks the intent that was started. That intent is then used to start the next screen, so the
 * extras each screen reads are the ones the previous screen really sends. The flag extra picks the
 * kind of list: 4 for a typed key, 5 for one hot series, 2 for a body type, 3 for a price band.
 * The static helpers here are also imported by SearchRulesTest, so changing what they wait for or
 * count affects both classes.
 */
package com.sina.picture.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sina.picture.AppTestUtil;
import com.sina.picture.R;
import com.sina.picture.domain.ChildBrand;
import com.sina.picture.domain.Picture;
import com.sina.picture.util.FileUtil;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The search hub, brands, body types, price bands, results, series pictures. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

	/**
	 * setup() takes the activity through create, start and resume, so its first load has already
	 * been kicked off when the instance is returned.
	 */
	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * Flag 4 with a key is the same intent that the hub sends for a typed search, as the hub test
	 * asserts.
	 */
	static Intent results(String key) {
		return new Intent(RuntimeEnvironment.getApplication(), SearchListActivity.class)
				.putExtra("flag", 4).putExtra("key", key);
	}

	/** The rows a list holds, without the results' page footer. */
	static int rows(AdapterView<?> list) {
		// A ListView's adapter count includes the page footer, so 30 rows under a loading footer
		// report 31, and this returns 30; other adapter views have no footers here.
		int footers = list instanceof ListView ? ((ListView) list).getFooterViewsCount() : 0;
		// A list whose adapter is not set yet counts as 0 rather than throwing, so the wait
		// helpers can poll from the very start.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - footers;
	}

	/** Waits until the list shows at least n rows. */
	static void awaitRows(final AdapterView<?> list, final int n) {
		assertTrue("rows shown", AppTestUtil.waitFor(new AppTestUtil.Condition() {
			public boolean done() {
				// The child count is checked as well, so callers' getChildAt(0) finds a laid-out
				// row and not null.
				return rows(list) >= n && list.getChildCount() > 0;
			}
		}, 15000));
	}

	/** Waits until the row's thumbnail has come from the server. */
	static void awaitPicture(final View row) {
		assertTrue("picture shown", AppTestUtil.waitFor(new AppTestUtil.Condition() {
			public boolean done() {
				// The drawable stays null until the download finishes, so this waits on the real
				// image and not just the row.
				return ((ImageView) row.findViewById(R.id.pic)).getDrawable() != null;
			}
		}, 15000));
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The intent that a tap on row position starts. */
	static Intent tap(Activity a, AdapterView<?> list, int position) {
		// The child at index position is passed as the row view, which only holds while the list
		// is at its top so that child index equals adapter position; the id is given the position
		// too.
		list.performItemClick(list.getChildAt(position), position, position);
		// Returns the next started intent, waiting up to 2 seconds for it.
		return AppTestUtil.waitForStarted(a, 2000);
	}

	static Intent tapView(Activity a, View view) {
		view.performClick();
		return AppTestUtil.waitForStarted(a, 2000);
	}

	@Test
	public void hubShowsHotSeriesOpensOneAndSearchesOnEnter() {
		SearchPicActivity hub = start(SearchPicActivity.class, null);
		AdapterView<?> grid = (AdapterView<?>) hub.findViewById(R.id.gridview);
		// The hot-series grid has 6 entries.
		awaitRows(grid, 6);
		assertEquals("艾维S3", text(grid.getChildAt(0), R.id.name));

		Intent open = tap(hub, grid, 0);
		// A hot series opens the results screen with flag 5.
		assertEquals(5, open.getIntExtra("flag", 0));
		SearchListActivity series = start(SearchListActivity.class, open);
		AdapterView<?> list = (AdapterView<?>) series.findViewById(R.id.listview);
		awaitRows(list, 1);
		assertEquals("艾维S3", text(list.getChildAt(0), R.id.name));
		// On this screen the series' price range is written with the unit after both ends.
		assertEquals("11.28万元-14.58万元", text(list.getChildAt(0), R.id.desc));

		EditText box = (EditText) hub.findViewById(R.id.search_text);
		box.requestFocus();
		box.setText("x5");
		box.setSelection(2);
		// Only the Enter key-down is sent; the search has to start from it.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Intent search = AppTestUtil.waitForStarted(hub, 2000);
		assertEquals(4, search.getIntExtra("flag", 0));
		assertEquals("x5", search.getStringExtra("key"));
		// The box keeps the word after the search starts.
		assertEquals("x5", box.getText().toString());
		// Two newlines at the end make one search for the word.
		box.setText("x5\n\n");
		// Only one intent follows the text with two newlines, carrying the word with the newlines
		// gone; the next check proves that no second search was started.
		assertEquals("x5", AppTestUtil.waitForStarted(hub, 2000).getStringExtra("key"));
		assertNull(shadowOf(hub).getNextStartedActivity());
		assertEquals("x5", box.getText().toString());
	}

	@Test
	public void brandsSortedWithOverlayOpenTheirSeries() {
		// An older cached list shows first; refresh asks the server.
		FileUtil.saveJson("get_all_big_brands_.php".hashCode() + ".json", "[{\"bid\":\"9\",\"cname\":\"旧艾维\","
				+ "\"chinese\":\"j\",\"logo_big\":\"http://photo.carpics.example/pics/b9.jpg\"}]");
		// The cache file name is the endpoint name's hashCode plus ".json", the key the brand
		// screen reads, so the older one-row list is on screen before any refresh.
		CarBrandListActivity brands = start(CarBrandListActivity.class, null);
		final AbsListView list = (AbsListView) brands.findViewById(R.id.car_brand_list);
		awaitRows(list, 1);
		assertEquals("旧艾维", text(list.getChildAt(0), R.id.brand));
		// The option button asks the server for the brand list again.
		brands.findViewById(R.id.option).performClick();
		awaitRows(list, 5);
		// At least 5 rows are shown, but the adapter holds 6 entries.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("艾维", text(list.getChildAt(0), R.id.brand));
		assertEquals("星驰", text(list.getChildAt(4), R.id.brand));
		// The letter overlay is a private field, so it is read by reflection.
		TextView overlay = ReflectionHelpers.getField(brands, "overlay");
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// The scroll listener is called by hand: a touch scroll, then a scroll with row 0 first
		// visible, shows the overlay with the letter for those rows; going idle hides it.
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		scroll.onScroll(list, 0, list.getChildCount(), list.getCount());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals("Y", overlay.getText().toString());
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(View.INVISIBLE, overlay.getVisibility());

		// Tapping the first brand yields the intent that starts its series list.
		SubBrandListActivity sub = start(SubBrandListActivity.class, tap(brands, list, 0));
		AdapterView<?> rows = (AdapterView<?>) sub.findViewById(R.id.listview);
		awaitRows(rows, 6);
		assertEquals("艾维汽车", text(rows.getChildAt(0), R.id.name));
		assertEquals("艾维S3", text(rows.getChildAt(1), R.id.name));
		// This screen writes the range with the unit once at the end, unlike the results screen.
		assertEquals("11.28-14.58万", text(rows.getChildAt(1), R.id.desc));
		assertEquals("艾维进口", text(rows.getChildAt(4), R.id.name));
		// Waits for row 5's picture so the row is fully bound before its compare button is
		// clicked.
		awaitPicture(rows.getChildAt(5));
		Intent pictures = tap(sub, rows, 1);
		assertEquals(CarPicListActivity.class.getName(), pictures.getComponent().getClassName());
		assertEquals("101", pictures.getStringExtra("did"));
		// The compare button inside the row is clicked directly; it starts the compare screen and
		// not the picture list.
		Intent compare = tapView(sub, rows.getChildAt(5).findViewById(R.id.compare));
		assertEquals(ComparePicActivity.class.getName(), compare.getComponent().getClassName());
		// The series goes as a serialized ChildBrand, so its id is read back from the extra.
		assertEquals("104", ((ChildBrand) compare.getSerializableExtra("childBrand")).getId());
	}

	@Test
	public void bodyTypeListsItsSeries() {
		CarModelListActivity types = start(CarModelListActivity.class, null);
		AdapterView<?> list = (AdapterView<?>) types.findViewById(R.id.car_type_list);
		awaitRows(list, 9);
		// Row 7 of the 9 body types is SUV.
		assertEquals("SUV", text(list.getChildAt(7), R.id.type));
		Intent open = tap(types, list, 7);
		// A body type opens the results screen with flag 2.
		assertEquals(2, open.getIntExtra("flag", 0));
		AdapterView<?> rows = (AdapterView<?>) start(SearchListActivity.class, open).findViewById(R.id.listview);
		awaitRows(rows, 2);
		// Exactly 2 rows, so the list holds only that type's series.
		assertEquals(2, rows(rows));
		assertEquals("艾维X5", text(rows.getChildAt(0), R.id.name));
		assertEquals("风岚T8", text(rows.getChildAt(1), R.id.name));
	}

	@Test
	public void priceBandListsItsSeries() {
		CarPriceListActivity bands = start(CarPriceListActivity.class, null);
		AdapterView<?> list = (AdapterView<?>) bands.findViewById(R.id.car_price_list);
		awaitRows(list, 9);
		// Row 3 of the 9 bands covers 11 to 15 (in units of 10,000).
		assertEquals("11-15万", text(list.getChildAt(3), R.id.price));
		Intent open = tap(bands, list, 3);
		// A price band opens the results screen with flag 3.
		assertEquals(3, open.getIntExtra("flag", 0));
		AdapterView<?> rows = (AdapterView<?>) start(SearchListActivity.class, open).findViewById(R.id.listview);
		awaitRows(rows, 2);
		assertEquals(2, rows(rows));
		assertEquals("艾维S3", text(rows.getChildAt(0), R.id.name));
		assertEquals("北辰M7", text(rows.getChildAt(1), R.id.name));
	}

	@Test
	public void resultsShowSeriesAndOpenPicturesOrCompare() {
		SearchListActivity results = start(SearchListActivity.class, results("艾维"));
		AdapterView<?> rows = (AdapterView<?>) results.findViewById(R.id.listview);
		awaitRows(rows, 4);
		assertEquals("艾维S5", text(rows.getChildAt(1), R.id.name));
		assertEquals("15.28万元-19.98万元", text(rows.getChildAt(1), R.id.desc));
		// Waits for row 1's picture before it is tapped, as in the brand test.
		awaitPicture(rows.getChildAt(1));
		Intent pictures = tap(results, rows, 1);
		assertEquals(CarPicListActivity.class.getName(), pictures.getComponent().getClassName());
		// Tapping row 1 sends that series' id as "did" to the picture list.
		assertEquals("102", pictures.getStringExtra("did"));
		Intent compare = tapView(results, rows.getChildAt(1).findViewById(R.id.compare));
		assertEquals(ComparePicActivity.class.getName(), compare.getComponent().getClassName());
		assertEquals("艾维S5", ((ChildBrand) compare.getSerializableExtra("childBrand")).getName());
	}

	@Test
	public void seriesPicturesPageByTypeAndOpenTheViewer() {
		// Flag 2 with did opens the pictures of one series.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CarPicListActivity.class)
				.putExtra("flag", 2).putExtra("did", "101");
		CarPicListActivity pics = start(CarPicListActivity.class, intent);
		AbsListView grid = (AbsListView) pics.findViewById(R.id.gridview);
		// The first page has 36 cells; reporting the scroll as idle asks for the next page, which
		// brings the total to 40.
		awaitRows(grid, 36);
		shadowOf(grid).getOnScrollListener().onScrollStateChanged(grid,
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		awaitRows(grid, 40);

		// Tapping cell 4 opens the viewer with the whole list of 40, the tapped position and the
		// current type.
		Intent viewer = tap(pics, grid, 4);
		assertEquals(ImageSwitcherActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(2, viewer.getIntExtra("flag", 0));
		assertEquals(4, viewer.getIntExtra("position", -1));
		assertEquals("1", viewer.getStringExtra("carType"));
		assertEquals(40, ((ArrayList<Picture>) viewer.getSerializableExtra("photoList")).size());

		// The type button opens a dialog of 12 types; picking item 1 relabels the button and
		// reloads the grid, which now has 6 cells.
		pics.findViewById(R.id.auto_type).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertEquals(12, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(1);
		assertEquals("内饰功能", ((TextView) pics.findViewById(R.id.auto_type)).getText().toString());
		awaitRows(grid, 6);
		assertEquals(6, rows(grid));
		// Cells of the newly picked type carry carType "2", where the first type's cells carried
		// "1".
		assertEquals("2", tap(pics, grid, 0).getStringExtra("carType"));

		// Another type picked over a full grid: a scroll while it loads, and after it fails, meets
		// no cell of the type before it.
		pics.findViewById(R.id.auto_type).performClick();
		// Picking the first type again refills the grid to 36 cells, so there is a full grid under
		// the next load.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		awaitRows(grid, 36);
		// From here, background tasks wait in this executor until runAll, so the type-2 load is
		// still pending during the scroll.
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		pics.findViewById(R.id.auto_type).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		grid.scrollListBy(grid.getHeight());
		String port = System.getProperty("http.proxyPort");
		// With the proxy port set to 1, the queued request fails to connect; the finally puts the
		// old port back so later tests reach the server.
		System.setProperty("http.proxyPort", "1");
		try {
			tasks.runAll();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		// Idling the main looper runs the failed task's result on the UI thread, which shows a
		// toast and leaves the grid empty.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(ShadowToast.getLatestToast());
		assertEquals(0, grid.getCount());
	}
}
