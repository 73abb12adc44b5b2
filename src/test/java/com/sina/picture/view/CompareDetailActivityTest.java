/*
 * Drives the side-by-side compare screen under Robolectric: each test starts CompareDetailActivity
 * with a HashMap holding one ChildBrand under carInfo1 and another under carInfo2, then checks the
 * angle Gallery and the current ViewSwitcher page. The helpers share the activity, switcher,
 * angles and name fields, so start must run before swipe or assertShown. name1 and name2 must hold
 * the expected series labels before assertShown compares them. Gestures are built as MotionEvents,
 * and sync follows each step that turns the page.
 */
package com.sina.picture.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewSwitcher;

import com.sina.picture.AppTestUtil;
import com.sina.picture.AutoApplication;
import com.sina.picture.R;
import com.sina.picture.domain.ChildBrand;
import com.sina.picture.domain.Picture;
import com.sina.picture.widget.ImageViewTouch;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Two series side by side, angle by angle, from sub_info.php of the stand-in server, which
 * gives every series the 30 angle photos except 28-30 for even series ids.
 */
@RunWith(RobolectricTestRunner.class)
public class CompareDetailActivityTest {

	private CompareDetailActivity activity;
	private ViewSwitcher switcher;
	private Gallery angles;
	/**
	 * Expected labels for image1_name and image2_name; open sets them from its keywords, and the
	 * third test sets them by hand.
	 */
	private String name1, name2;

	@Test
	public void showsBothCarsAngleByAngleAndOpensAPicture() throws Exception {
		open("艾维S3", "北辰C2");
		// Both series carry all 30 angles, and the screen opens on the first angle's pair.
		assertEquals(30, angles.getCount());
		assertShown("正前45度", "p101701", "p202701");

		// Dragging left, from x 400 to 50, turns to the next angle.
		swipe(400, 50);
		assertShown("车头平视", "p101702", "p202702");

		// Item 28 is the 29th angle, which the second car lacks, so its side must show the no-car
		// drawable.
		angles.performItemClick(null, 28, 28);
		sync();
		assertShown("备胎", "p101729", null);

		View image = switcher.getCurrentView().findViewById(R.id.image1);
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at one point make a tap, which starts the viewer with the
		// page's Picture under carInfo.
		touch(image, MotionEvent.ACTION_DOWN, 100, t, t);
		touch(image, MotionEvent.ACTION_UP, 100, t, t + 50);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		Picture picture = (Picture) intent.getSerializableExtra("carInfo");
		assertEquals("备胎", picture.getName());

		// The viewer is built from the captured intent, so it loads that same picture; the test
		// waits for its loading view to go before touching it.
		ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
		final ImageViewTouch big = (ImageViewTouch) viewer.findViewById(R.id.image);
		assertTrue(AppTestUtil.waitFor(() -> viewer.findViewById(R.id.loading).getVisibility() == View.GONE, 10000));
		assertTrue(loaded(big));
		t = SystemClock.uptimeMillis();
		// Two taps 150 ms apart make a double tap, which must zoom the image to scale 2.
		for (int i = 0; i < 2; i++) { // double tap
			touch(big, MotionEvent.ACTION_DOWN, 100, t + 150 * i, t + 150 * i);
			touch(big, MotionEvent.ACTION_UP, 100, t + 150 * i, t + 150 * i + 50);
		}
		assertTrue(AppTestUtil.waitFor(() -> big.getScale() == 2f, 5000));
		// The menu button must open a dialog list of four entries.
		viewer.findViewById(R.id.menu).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(menu.isShowing());
		assertEquals(4, menu.getListView().getCount());
	}

	@Test
	public void anglesNeitherCarHasAreLeftOutAndAFailedRequestIsTold() throws Exception {
		// The angles neither series has are dropped, leaving 27, and the last one sits at index
		// 26.
		open("北辰C2", "艾维S5");
		assertEquals(27, angles.getCount());
		assertEquals("后门", angles.getItemAtPosition(26));
		// Dragging right on the first angle cannot go back, so a toast is shown instead.
		swipe(50, 400);
		assertEquals("已经是第一张了", ShadowToast.getTextOfLatestToast());

		AutoApplication app = (AutoApplication) RuntimeEnvironment.getApplication();
		HashMap<String, ChildBrand> cars = new HashMap<String, ChildBrand>();
		cars.put("carInfo1", app.getAutoHttpApi().getChildBrandListByKey("北辰C2", 1, 30).get(0));
		// A series id the server does not know makes the detail request fail: the toast must carry
		// 404 and the gallery gets no adapter.
		cars.put("carInfo2", new ChildBrand("999", "无此车", null));
		start(cars);
		assertTrue(AppTestUtil.waitFor(
				() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("404"), 10000));
		assertNull(angles.getAdapter());
	}

	@Test
	public void aCarWithFewerAnglePhotosShowsNoPictureWhereItsListEnds() throws Exception {
		// The details are handed to the screen as its request brings them, one car's list cut short.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		AutoApplication app = (AutoApplication) RuntimeEnvironment.getApplication();
		HashMap<String, ChildBrand> cars = new HashMap<String, ChildBrand>();
		cars.put("carInfo1", app.getAutoHttpApi().getChildBrandById("101"));
		cars.put("carInfo2", app.getAutoHttpApi().getChildBrandById("202"));
		// The second series keeps only its first five angle photos; they are copied into a new
		// ArrayList so the car gets a list of its own rather than a subList view.
		cars.get("carInfo2").setCarPhotoList(new ArrayList<Picture>(cars.get("carInfo2").getCarPhotoList().subList(0, 5)));
		start(cars);
		activity.onTaskComplete(true, null);
		// open is not used here, so the labels are set by hand.
		name1 = "艾维S3";
		name2 = "北辰C2";
		assertEquals(30, angles.getCount());
		// Item 5, the sixth angle, is one past the end of the shortened list, so the second image
		// falls back to the no-car drawable.
		angles.performItemClick(null, 5, 5);
		sync();
		assertShown("头灯", "p101706", null);
	}

	/**
	 * Takes the first series matching each keyword from page 1 at 30 per page, then waits up to 10
	 * s for the gallery adapter that arrives with the details.
	 */
	private void open(String car1, String car2) throws Exception {
		AutoApplication app = (AutoApplication) RuntimeEnvironment.getApplication();
		HashMap<String, ChildBrand> cars = new HashMap<String, ChildBrand>();
		cars.put("carInfo1", app.getAutoHttpApi().getChildBrandListByKey(car1, 1, 30).get(0));
		cars.put("carInfo2", app.getAutoHttpApi().getChildBrandListByKey(car2, 1, 30).get(0));
		start(cars);
		name1 = car1;
		name2 = car2;
		assertTrue(AppTestUtil.waitFor(() -> angles.getAdapter() != null, 10000));
	}

	/**
	 * setup creates, starts and resumes the activity; nothing here waits for a request.
	 */
	private void start(HashMap<String, ChildBrand> cars) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompareDetailActivity.class);
		intent.putExtra("carInfo", cars);
		activity = Robolectric.buildActivity(CompareDetailActivity.class, intent).setup().get();
		switcher = (ViewSwitcher) activity.findViewById(R.id.container);
		angles = (Gallery) activity.findViewById(R.id.option_container);
	}

	/**
	 * The angle's name, and both cars' pictures with no spinner left over them; a null picture is
	 * one the car lacks.
	 */
	private void assertShown(String angle, String picture1, String picture2) {
		// The page is read once, so every check below stays on the page shown when the call was
		// made.
		final View page = switcher.getCurrentView();
		assertEquals(angle, ((TextView) activity.findViewById(R.id.title)).getText().toString());
		assertEquals(name1, name(page, R.id.image1_name));
		assertEquals(name2, name(page, R.id.image2_name));
		// Waits until both spinners are gone and image1 holds a bitmap; image2 is checked below
		// because it may show the resource drawable instead.
		assertTrue(AppTestUtil.waitFor(() -> page.findViewById(R.id.loading1).getVisibility() == View.GONE
				&& page.findViewById(R.id.loading2).getVisibility() == View.GONE
				&& loaded((ImageView) page.findViewById(R.id.image1)), 10000));
		// The tag holds the picture's URL, matched by how its file name ends.
		assertTrue(((String) page.findViewById(R.id.image1).getTag()).endsWith(picture1 + ".jpg"));
		ImageView image2 = (ImageView) page.findViewById(R.id.image2);
		if (picture2 == null) {
			assertEquals(R.drawable.nocar_img, shadowOf(image2.getDrawable()).getCreatedFromResId());
		} else {
			assertTrue(((String) image2.getTag()).endsWith(picture2 + ".jpg"));
			assertTrue(AppTestUtil.waitFor(() -> loaded(image2), 10000));
		}
	}

	/**
	 * Down at fromX, four equal moves 10 ms apart, then up 50 ms after down, all at y 200; for 400
	 * to 50 the moves land at 312.5, 225, 137.5 and 50.
	 */
	private void swipe(float fromX, float toX) {
		View image = switcher.getCurrentView().findViewById(R.id.image1);
		long t = SystemClock.uptimeMillis();
		touch(image, MotionEvent.ACTION_DOWN, fromX, t, t);
		for (int i = 1; i <= 4; i++) {
			touch(image, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, t, t + 10 * i);
		}
		touch(image, MotionEvent.ACTION_UP, toX, t, t + 50);
		sync();
	}

	/**
	 * Host artifact: Robolectric's ViewAnimator shadow keeps the shown child apart from the field
	 * that ViewSwitcher.getNextView reads, so that field is set as a device's showNext sets it.
	 */
	private void sync() {
		ReflectionHelpers.setField(ViewAnimator.class, switcher, "mWhichChild", switcher.getDisplayedChild());
	}

	private static void touch(View view, int action, float x, long down, long time) {
		// x and y are used as view coordinates with meta state 0, and the event goes back to the
		// pool after dispatch.
		MotionEvent event = MotionEvent.obtain(down, time, action, x, 200, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * True only for a BitmapDrawable holding a bitmap; a null drawable or any other drawable type
	 * fails.
	 */
	private static boolean loaded(ImageView image) {
		return image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
	}

	private static String name(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}
}
