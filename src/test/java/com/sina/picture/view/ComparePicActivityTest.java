package com.sina.picture.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sina.picture.AppTestUtil;
import com.sina.picture.AutoApplication;
import com.sina.picture.R;
import com.sina.picture.domain.Brand;
import com.sina.picture.domain.ChildBrand;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The compare picker, opened with a series from the stand-in server; the second car is
 * chosen through the embedded views, which talk to it through "flipper" broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class ComparePicActivityTest {

	private static final int SEARCH = 0, RESULTS = 1, TYPE = 2, PRICE = 3, BRAND = 4, SUB_BRAND = 5;

	private ComparePicActivity activity;
	private ViewFlipper flipper;

	@Test
	public void comparesTheFirstCarWithASecondChosenEachWay() throws Exception {
		open("艾维S3");
		assertEquals("请选一张图片进行对比", ShadowToast.getTextOfLatestToast());
		assertEquals("艾维S3", text(R.id.image1_name));
		assertTrue(AppTestUtil.waitFor(() -> picture(R.id.image1), 10000));

		search("风岚"); // 风岚F6, 风岚T8, 风岚E3: the compare icon of a row picks it too
		ListView found = (ListView) flipper.getChildAt(RESULTS).findViewById(R.id.listview);
		found.getChildAt(1 - found.getFirstVisiblePosition()).findViewById(R.id.compare).performClick();
		idle();
		assertComparedWith("风岚T8");
		dropAndBack(1);

		click(SEARCH, R.id.type);
		pick(TYPE, R.id.car_type_list, 7); // SUV
		pick(RESULTS, R.id.listview, 0); // 艾维X5, 风岚T8
		assertComparedWith("艾维X5");
		dropAndBack(2);

		click(SEARCH, R.id.price);
		pick(PRICE, R.id.car_price_list, 6); // 25-35
		pick(RESULTS, R.id.listview, 0); // 凌峰L9
		assertComparedWith("凌峰L9");
		dropAndBack(2);

		click(SEARCH, R.id.brand);
		pick(BRAND, R.id.car_brand_list, 4); // 星驰
		pick(SUB_BRAND, R.id.listview, 4); // 星驰汽车, 星驰R8, 星驰R5, 星驰进口, 星驰Z4
		assertComparedWith("星驰Z4");
	}

	@Test
	public void backStepsBackThroughTheViewsAndReplaceKeepsTheSecondCar() throws Exception {
		open("艾维S3");
		click(SEARCH, R.id.type);
		pick(TYPE, R.id.car_type_list, 2);
		assertEquals(RESULTS, flipper.getDisplayedChild());
		back();
		assertEquals(TYPE, flipper.getDisplayedChild());
		back();
		assertEquals(SEARCH, flipper.getDisplayedChild());
		assertFalse(activity.isFinishing());
		back();
		assertTrue(activity.isFinishing());

		open("艾维S3");
		click(SEARCH, R.id.brand);
		pick(BRAND, R.id.car_brand_list, 1); // 北辰
		pick(SUB_BRAND, R.id.listview, 0); // a category header: the list stays
		assertEquals(View.VISIBLE, flipper.getChildAt(SUB_BRAND).findViewById(R.id.listview).getVisibility());
		back();
		assertEquals(BRAND, flipper.getDisplayedChild());
		pick(BRAND, R.id.car_brand_list, 1);
		pick(SUB_BRAND, R.id.listview, 2); // 北辰汽车, 北辰C1, 北辰C2, 北辰M7
		assertComparedWith("北辰C2");
		// Replacing the first car moves the second up, and the sub-brand list asks again.
		activity.findViewById(R.id.image1_replace).performClick();
		assertTrue(AppTestUtil.waitFor(() -> "北辰C2".equals(text(R.id.image1_name)), 5000));
		assertEquals(View.GONE, activity.findViewById(R.id.image2_info).getVisibility());
		assertEquals(View.VISIBLE, flipper.getChildAt(SUB_BRAND).findViewById(R.id.listview).getVisibility());
		pick(SUB_BRAND, R.id.listview, 3);
		Map<?, ?> cars = assertComparedWith("北辰M7");
		assertEquals("北辰C2", ((ChildBrand) cars.get("carInfo1")).getName());
		// With both cars shown, back leaves the picker at once.
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aNewSearchPagesAgainAfterAShortOne() throws Exception {
		open("艾维S3");
		search("风岚"); // 3 rows: a short page ends the paging of that search
		back();
		search("云途"); // 33 rows: 30, then 3 more on scrolling to the end
		final ListView rows = (ListView) flipper.getChildAt(RESULTS).findViewById(R.id.listview);
		rows.setSelection(rows.getCount() - 1);
		idle();
		AppTestUtil.scrollStops(rows);
		assertTrue(AppTestUtil.waitFor(() -> rows.getCount() - rows.getFooterViewsCount() == 33, 10000));
	}

	@Test
	public void embeddedViewsSendEachStepOnceAndKeepABrandsSeries() throws Exception {
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		open("艾维S3");
		SearchListView results = (SearchListView) flipper.getChildAt(RESULTS);
		ListView rows = (ListView) results.findViewById(R.id.listview);
		// Two newlines at the end make one search for the word.
		EditText box = (EditText) flipper.getChildAt(SEARCH).findViewById(R.id.search_text);
		box.setText("云途\n\n");
		run(tasks);
		assertEquals("云途", box.getText().toString());
		assertEquals(1, sent(1));
		assertEquals(30, rows.getCount() - rows.getFooterViewsCount());
		// The next page's loading footer is no row to pick.
		rows.setSelection(rows.getCount() - rows.getFooterViewsCount() - 1);
		idle();
		AppTestUtil.scrollStops(rows);
		idle();
		SearchRulesTest.tapFooter(rows);
		assertEquals(0, sent(2));
		// A brand's series shown as that page arrives keep it out, and stay the brand's after searches.
		Brand brand = new Brand();
		AutoApplication app = (AutoApplication) RuntimeEnvironment.getApplication();
		brand.setChildBrandList(app.getAutoHttpApi().getChildBrandListByKey("艾维", 1, 30));
		tasks.runAll();
		results.updateUI(1, brand);
		idle();
		assertEquals(4, rows.getCount() - rows.getFooterViewsCount());
		results.updateUI(4, "云途");
		run(tasks);
		// A scroll while the next search loads meets none of the last one's rows.
		results.updateUI(4, "北辰");
		rows.scrollListBy(rows.getHeight());
		run(tasks);
		assertEquals(3, rows.getCount() - rows.getFooterViewsCount());
		assertEquals(4, brand.getChildBrandList().size());
		results.updateUI(1, new Brand()); // no series
		results.updateUI(4, "风岚");
		run(tasks);
		assertEquals(3, rows.getCount() - rows.getFooterViewsCount());

		back();
		click(SEARCH, R.id.back);
		assertEquals(1, sent(11));
	}

	private void run(PausedExecutorService tasks) {
		idle();
		tasks.runAll();
		idle();
	}

	/** The "flipper" broadcasts sent with this code. */
	private static int sent(int dowhat) {
		int n = 0;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			n += "flipper".equals(intent.getAction()) && intent.getIntExtra("dowhat", 0) == dowhat ? 1 : 0;
		}
		return n;
	}

	private void search(String keyword) {
		((EditText) flipper.getChildAt(SEARCH).findViewById(R.id.search_text)).setText(keyword + "\n");
		idle();
		final ListView rows = (ListView) flipper.getChildAt(RESULTS).findViewById(R.id.listview);
		assertTrue(AppTestUtil.waitFor(() -> rows.getCount() > rows.getFooterViewsCount(), 10000));
	}

	private void open(String keyword) throws Exception {
		AutoApplication app = (AutoApplication) RuntimeEnvironment.getApplication();
		ChildBrand first = app.getAutoHttpApi().getChildBrandListByKey(keyword, 1, 30).get(0);
		Intent intent = new Intent(app, ComparePicActivity.class).putExtra("childBrand", first);
		activity = Robolectric.buildActivity(ComparePicActivity.class, intent).setup().get();
		flipper = (ViewFlipper) activity.findViewById(R.id.container);
	}

	/** The second car is shown with its picture, and compare hands both cars on. */
	private Map<?, ?> assertComparedWith(String name) {
		final View compare = compareButton();
		assertTrue(AppTestUtil.waitFor(() -> compare.getVisibility() == View.VISIBLE, 10000));
		assertEquals(name, text(R.id.image2_name));
		assertTrue(picture(R.id.image2));
		compare.performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CompareDetailActivity.class.getName(), next.getComponent().getClassName());
		Map<?, ?> cars = (Map<?, ?>) next.getSerializableExtra("carInfo");
		assertEquals(name, ((ChildBrand) cars.get("carInfo2")).getName());
		assertNotNull(cars.get("carInfo1"));
		return cars;
	}

	/** Drops the second car, then steps back to the search view. */
	private void dropAndBack(int steps) {
		activity.findViewById(R.id.image2_replace).performClick();
		idle();
		assertEquals(View.GONE, activity.findViewById(R.id.image2_info).getVisibility());
		assertEquals(View.GONE, compareButton().getVisibility());
		for (int i = 0; i < steps; i++) {
			back();
		}
		assertEquals(SEARCH, flipper.getDisplayedChild());
	}

	private void click(int page, int id) {
		flipper.getChildAt(page).findViewById(id).performClick();
		idle();
	}

	private void pick(int page, int listId, final int position) {
		assertEquals(page, flipper.getDisplayedChild());
		final ListView list = (ListView) flipper.getChildAt(page).findViewById(listId);
		assertTrue(AppTestUtil.waitFor(
				() -> list.getAdapter() != null && list.getAdapter().getCount()
						- list.getFooterViewsCount() > position, 10000));
		shadowOf(list).performItemClick(position);
		idle();
	}

	private void back() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** The compare button; findViewById would first meet a list row's icon of the same id. */
	private View compareButton() {
		ViewGroup root = (ViewGroup) flipper.getParent();
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i).getId() == R.id.compare) {
				return root.getChildAt(i);
			}
		}
		return null;
	}

	private boolean picture(int id) {
		ImageView image = (ImageView) activity.findViewById(id);
		return image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Delivers the "flipper" broadcasts sent so far. */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
