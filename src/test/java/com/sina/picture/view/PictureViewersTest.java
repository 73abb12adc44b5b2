/*
 * Drives the group viewer, the group grid, the picture viewer and its menu through Robolectric by
 * sending built MotionEvents to the switcher's current view and polling until pages and bitmaps
 * arrive. The helpers fling, tap, pinch and drag; they read the shown bitmap's width to tell a
 * thumbnail from a full picture; and they leave and return while a request is running. The shadows
 * in Config replace view animation and wallpaper setting, and RecordingWallpaperShadow.wallpaper
 * is static state that the menu test clears before it reads it. Toast text and the count of shown
 * dialogs are the evidence for page-end messages and for requests made.
 */
package com.sina.picture.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.picture.AppTestUtil;
import com.sina.picture.AutoApplication;
import com.sina.picture.R;
import com.sina.picture.domain.Auto;
import com.sina.picture.domain.Group;
import com.sina.picture.domain.Picture;
import com.sina.picture.domain.User;
import com.sina.picture.http.AutoHttpApi;
import com.sina.picture.widget.ImageViewTouch;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The group viewer, the group grid, the picture viewer and the picture menu, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceViewAnimatorShadow.class, RecordingWallpaperShadow.class})
public class PictureViewersTest {
	// The toast texts shown when a swipe goes past the first or the last picture of a group; they
	// are compared verbatim.
	private static final String FIRST = "已经是第一张了", LAST = "已经是最后一张了";

	@Test
	public void groupViewerSwipesPagesZoomsAndGoesBackToGrid() {
		// Only a group id is given, so the viewer loads page 1 of group 6001 on its own.
		ActivityController<ImageSwitcherViewPicActivity> viewer = Robolectric.buildActivity(
				ImageSwitcherViewPicActivity.class, new Intent().putExtra("did", "6001")).setup();
		ImageSwitcherViewPicActivity a = viewer.get();
		Gallery strip = (Gallery) a.findViewById(R.id.gallery);
		// A width of 950 means the full picture has replaced the 140-wide thumbnail, and
		// allPictures waits for the strip's visible thumbnails too.
		assertTrue(AppTestUtil.waitFor(() -> shownWidth(a) == 950 && allPictures(strip), 10000));
		assertEquals(36, strip.getCount());
		// Moving from x=100 to 400 swipes toward earlier pictures, so at position 0 it only shows
		// the FIRST toast.
		fling(a, 100, 400);
		assertEquals(FIRST, ShadowToast.getTextOfLatestToast());
		// Swiping left moves to position 1; its thumbnail shows at once and the full picture
		// replaces it later.
		fling(a, 400, 100);
		assertEquals(140, shownWidth(a));
		assertTrue(AppTestUtil.waitFor(() -> shownWidth(a) == 950, 10000));
		assertEquals(1, strip.getSelectedItemPosition());

		// A single tap hides the title bar and the strip, and idling lets the queued hide run.
		tap(a);
		idle(400);
		assertEquals(View.GONE, a.findViewById(R.id.titlebar).getVisibility());
		assertEquals(View.GONE, strip.getVisibility());
		// Spreading the two fingers from 100 to 300 apart gives a scale of 300 / 100 = 3.
		pinch(a, 100, 300);
		idle(300);
		assertEquals(3f, shown(a).getScale(), 0.01f);
		// Two taps close together reset the zoom to 1.
		tap(a);
		idle(100);
		tap(a);
		assertEquals(1f, shown(a).getScale(), 0.01f);

		// Selecting index 35, the last of the 36 on page 1, makes the next fling ask for page 2.
		strip.performItemClick(null, 35, 35);
		fling(a, 400, 100);
		// Leaving while page 2 loads cancels it: its dialog is closed on return and the strip
		// still holds 36.
		assertFalse(leaveAndComeBack(viewer).isShowing());
		// The next fling asks again, and page 2 adds 9: 36 + 9 = 45, with the viewer on the first
		// new picture, index 36.
		fling(a, 400, 100);
		assertTrue(AppTestUtil.waitFor(() -> strip.getCount() == 45, 10000));
		assertEquals(36, strip.getSelectedItemPosition());
		// 45 is short of two full pages, so a fling at index 44 shows LAST instead of asking for
		// more.
		strip.performItemClick(null, 44, 44);
		fling(a, 400, 100);
		assertEquals(LAST, ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.grid).performClick();
		Intent grid = shadowOf(a).getNextStartedActivity();
		assertEquals(PicListActivity.class.getName(), grid.getComponent().getClassName());
		assertEquals(45, ((List<?>) grid.getSerializableExtra("photoList")).size());
		assertTrue(a.isFinishing());
		// The grid takes the 45 handed on as the whole group: scrolling asks for no page.
		GridView gv = (GridView) Robolectric.buildActivity(PicListActivity.class, grid).setup().get()
				.findViewById(R.id.gridview);
		// Each request shows a dialog, so an unchanged count of shown dialogs means that no
		// request was made.
		int requests = ShadowDialog.getShownDialogs().size();
		drag(gv);
		idle(500);
		assertEquals(requests, ShadowDialog.getShownDialogs().size());
		assertEquals(45, gv.getCount());
	}

	@Test
	public void groupGridPagesAndOpensViewerAtTappedPicture() {
		ActivityController<PicListActivity> grid = Robolectric.buildActivity(PicListActivity.class,
				new Intent().putExtra("did", "6001")).setup();
		PicListActivity p = grid.get();
		GridView gv = (GridView) p.findViewById(R.id.gridview);
		// Page 1 of the group holds 36, and allPictures waits until every visible cell has its
		// thumbnail.
		assertTrue(AppTestUtil.waitFor(() -> gv.getCount() == 36 && allPictures(gv), 10000));
		// Stopping the scroll at the end of the 36 asks for page 2. Leaving while it loads cancels
		// it, and the next drag asks again.
		AppTestUtil.scrollStops(gv);
		leaveAndComeBack(grid);
		drag(gv);
		assertTrue(AppTestUtil.waitFor(() -> gv.getCount() == 45, 10000));
		int requests = ShadowDialog.getShownDialogs().size();
		drag(gv);
		idle(500);
		assertEquals(requests, ShadowDialog.getShownDialogs().size());
		// Tapping index 40 opens the picture viewer at that index, and the viewer then loads that
		// picture's full size.
		shadowOf(gv).performItemClick(40);
		Intent open = shadowOf(p).getNextStartedActivity();
		assertEquals(ImageSwitcherActivity.class.getName(), open.getComponent().getClassName());
		ImageSwitcherActivity v = Robolectric.buildActivity(ImageSwitcherActivity.class, open).setup().get();
		assertTrue(AppTestUtil.waitFor(() -> shownWidth(v) == 950, 10000));
		assertEquals(40, ((Gallery) v.findViewById(R.id.gallery)).getSelectedItemPosition());
	}

	/** Each mode pages on from its last picture through its own interface; a short page is the last. */
	@Test
	public void pictureViewerModesPageThroughTheirOwnCalls() throws Exception {
		// The app's own API gives the pages that each mode should show, so the test compares
		// against them.
		AutoHttpApi api = ((AutoApplication) RuntimeEnvironment.getApplication()).getAutoHttpApi();
		Group<Picture> uploads = api.getPhotoListByTime(1, 36);
		ImageSwitcherActivity mine = openAt35(new Intent().putExtra("flag", 1).putExtra("userPhoto", "yes")
				.putExtra("type", 0), uploads);
		assertEquals(uploads.get(35).getDesc(), ((TextView) mine.findViewById(R.id.desc)).getText().toString());
		String place = uploads.get(35).getLoc();
		// The location view shows the text after the first "市". With no such character, indexOf
		// gives -1 and the whole text is expected.
		assertEquals(place.substring(place.indexOf("市") + 1), ((TextView) mine.findViewById(R.id.location)).getText().toString());
		mine.findViewById(R.id.location).performClick();
		Intent map = shadowOf(mine).getNextStartedActivity();
		// The map intent's data ends in the GPS value with '_' turned into ',', so "a_b" becomes
		// "a,b".
		assertTrue(map.getDataString().endsWith(uploads.get(35).getGps().replace('_', ',')));
		// A total of -1 skips the count check; the description shown must be that of the first
		// picture on page 2 by time.
		assertEquals(api.getPhotoListByTime(2, 36).get(0).getDesc(), pageOn(mine, -1).getText().toString());

		ImageSwitcherActivity series = openAt35(new Intent().putExtra("flag", 2).putExtra("did", "101")
				.putExtra("carType", "1"), api.getCarPhotoList("101", "1", 1, 36));
		// This series' page 2 holds 4 pictures, 36 + 4 = 40. Being short, it is the last page, so
		// a fling at index 39 shows LAST and opens no dialog.
		pageOn(series, 40);
		int requests = ShadowDialog.getShownDialogs().size();
		((Gallery) series.findViewById(R.id.gallery)).performItemClick(null, 39, 39);
		fling(series, 400, 100);
		assertEquals(LAST, ShadowToast.getTextOfLatestToast());
		assertEquals(requests, ShadowDialog.getShownDialogs().size());
		// With no flag this is the group mode for 6001, started at index 35 with page 1 handed in.
		ActivityController<ImageSwitcherActivity> group = Robolectric.buildActivity(ImageSwitcherActivity.class,
				new Intent().putExtra("did", "6001").putExtra("position", 35)
						.putExtra("photoList", new ArrayList<Picture>(api.getPhotoList("6001", 1, 36)))).setup();
		// The fling asks for page 2, leaving cancels it, and pageOn asks again and gets 45.
		fling(group.get(), 400, 100);
		leaveAndComeBack(group);
		pageOn(group.get(), 45);
	}

	@Test
	public void pictureMenuSavesSetsWallpaperSharesAndSendsToWeibo() throws Exception {
		// Robolectric reports no SD card, so downloads go to the app's own folder, not the cache.
		ActivityController<ImageSwitcherViewPicActivity> viewer = Robolectric.buildActivity(
				ImageSwitcherViewPicActivity.class, new Intent().putExtra("did", "6001")).setup();
		ImageSwitcherViewPicActivity a = viewer.get();
		assertTrue(AppTestUtil.waitFor(() -> shownWidth(a) == 950, 10000));
		// Files for this full-size picture are named by the hashCode of its address plus ".jpg".
		String big = "http://photo.carpics.example/pics/g6001/p1600101_950.jpg";
		byte[] cached = Files.readAllBytes(new File(Auto.CACHE_PATH, big.hashCode() + ".jpg").toPath());

		// Item 0 saves a copy to the download folder that matches the cached bytes exactly, and
		// the cached file stays.
		menu(a, 0);
		assertTrue(java.util.Arrays.equals(cached, Files.readAllBytes(new File(Auto.DOWNLOAD_PATH, big.hashCode() + ".jpg").toPath())));
		assertTrue(java.util.Arrays.equals(cached, Files.readAllBytes(new File(Auto.CACHE_PATH, big.hashCode() + ".jpg").toPath())));
		// Cleared so that a wallpaper recorded by an earlier test cannot satisfy the width check.
		RecordingWallpaperShadow.wallpaper = null;
		menu(a, 1);
		assertTrue(AppTestUtil.waitFor(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(950, RecordingWallpaperShadow.wallpaper.getWidth());
		// Item 2 shares with ACTION_SEND, and its stream Uri points at a file that exists.
		menu(a, 2);
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());
		// Without the messaging app the share is told, here and in the single picture's viewer.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		menu(a, 2);
		assertEquals("无法打开彩信", ShadowToast.getTextOfLatestToast());
		ImageViewActivity single = Robolectric.buildActivity(ImageViewActivity.class, new Intent().putExtra("carInfo",
				((AutoApplication) a.getApplication()).getAutoHttpApi().getPhotoList("6001", 1, 36).get(0))).setup().get();
		// The single picture viewer takes one Picture as "carInfo"; its menu item 2 must show
		// exactly one new toast.
		int told = ShadowToast.shownToastCount();
		single.findViewById(R.id.menu).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(told + 1, ShadowToast.shownToastCount());
		assertEquals("无法打开彩信", ShadowToast.getTextOfLatestToast());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		// With no user set, item 3 opens the login screen with the SEND_WEIBO flag.
		menu(a, 3);
		Intent login = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(LoginActivity.SEND_WEIBO, login.getIntExtra("flag", 0));
		// Back from the login screen, the viewer still loads the big pictures.
		viewer.pause().stop().restart().start().resume();
		// After the full pause-to-resume cycle, the next picture must still get its 950-wide
		// bitmap.
		fling(a, 400, 100);
		assertTrue(AppTestUtil.waitFor(() -> shownWidth(a) == 950, 10000));
		// Once a user is set, item 3 opens the share screen for the picture now shown, index 1, so
		// its id and address end in "102".
		Auto.user = new User("1001", "chezhu", "123456");
		menu(a, 3);
		Intent weibo = shadowOf(a).getNextStartedActivity();
		assertEquals(ShareWeiboActivity.class.getName(), weibo.getComponent().getClassName());
		assertEquals("1600102", weibo.getStringExtra("photoId"));
		assertEquals(big.replace("101_", "102_"), weibo.getStringExtra("imageUrl"));
	}

	/**
	 * The user leaves while the page asked for loads, and comes back once the cancelled request has
	 * ended (before any task queued after it runs). Gives the request's dialog.
	 */
	private static Dialog leaveAndComeBack(ActivityController<?> screen) {
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// A full pause-to-resume cycle with no destroy, so the same activity instance comes back.
		screen.pause().stop().restart().start().resume();
		boolean[] ended = new boolean[1];
		// AsyncTask's serial executor runs one task at a time in order, so this marker runs only
		// after the cancelled request's task has ended.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> ended[0] = true);
		assertTrue(AppTestUtil.waitFor(() -> ended[0], 10000));
		// Lets the main-thread callbacks of the ended task run before the dialog is returned.
		idle(100);
		return loading;
	}

	private static ImageSwitcherActivity openAt35(Intent in, Group<Picture> page) {
		// Index 35 is the last picture of a 36-picture page, so one swipe pages on.
		in.putExtra("photoList", new ArrayList<Picture>(page)).putExtra("position", 35);
		ImageSwitcherActivity v = Robolectric.buildActivity(ImageSwitcherActivity.class, in).setup().get();
		// Any drawable counts, whether thumbnail or full size.
		assertTrue(AppTestUtil.waitFor(() -> shown(v).getDrawable() != null, 10000));
		return v;
	}

	/** Swipes on from the last picture of page 1: the next page comes and its first picture shows. */
	private static TextView pageOn(ImageSwitcherActivity v, int total) {
		Gallery strip = (Gallery) v.findViewById(R.id.gallery);
		fling(v, 400, 100);
		// A count above 36 means the next page has arrived; a total of zero or less skips the
		// exact count.
		assertTrue(AppTestUtil.waitFor(() -> strip.getCount() > 36, 10000));
		if (total > 0) {
			assertEquals(total, strip.getCount());
		}
		assertEquals(36, strip.getSelectedItemPosition());
		return (TextView) v.findViewById(R.id.desc);
	}

	private static void menu(Activity a, int item) {
		// R.id.next opens the picture menu as an alert dialog, and the item is then chosen by
		// index.
		a.findViewById(R.id.next).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private static ImageViewTouch shown(Activity a) {
		return (ImageViewTouch) ((ImageSwitcher) a.findViewById(R.id.switcher)).getCurrentView();
	}

	/** Width of the bitmap on screen: the stand-in server makes "_140" pictures 140 wide, "_950" 950. */
	private static int shownWidth(Activity a) {
		// A missing drawable reads as width 0, so the waits keep polling.
		BitmapDrawable d = (BitmapDrawable) shown(a).getDrawable();
		return d == null ? 0 : d.getBitmap().getWidth();
	}

	private static boolean allPictures(android.view.ViewGroup list) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((ImageView) list.getChildAt(i).findViewById(R.id.pic)).getDrawable() == null) {
				return false;
			}
		}
		// An empty view group counts as not ready, so a wait cannot pass before any cell exists.
		return list.getChildCount() > 0;
	}

	private static void idle(long ms) {
		// Moves the main looper's clock forward by ms and runs the tasks that fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void fling(Activity a, float fromX, float toX) {
		// Three events over 40 ms, with the middle one halfway, give the gesture a fast horizontal
		// velocity.
		touch(a, MotionEvent.ACTION_DOWN, fromX, 0, 0);
		touch(a, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 0, 20);
		touch(a, MotionEvent.ACTION_UP, toX, 0, 40);
	}

	private static void tap(Activity a) {
		touch(a, MotionEvent.ACTION_DOWN, 150, 0, 0);
		touch(a, MotionEvent.ACTION_UP, 150, 0, 10);
	}

	/** Two fingers down fromDist apart, spread to toDist, lifted. */
	private static void pinch(Activity a, float fromDist, float toDist) {
		// Putting pointer index 1 in the action's pointer-index bits marks the second finger going
		// down and up.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(a, MotionEvent.ACTION_DOWN, 100, 0, 0);
		touch(a, MotionEvent.ACTION_POINTER_DOWN | second, 100, fromDist, 0);
		touch(a, MotionEvent.ACTION_MOVE, 100, toDist, 20);
		touch(a, MotionEvent.ACTION_POINTER_UP | second, 100, toDist, 40);
		touch(a, MotionEvent.ACTION_UP, 100, 0, 50);
	}

	/** One finger at x on the picture shown, or two when dist is the second one's distance right of it. */
	private static void touch(Activity a, int action, float x, float dist, long later) {
		// A dist of 0 makes a single pointer. Every pointer sits at y=200, and the second sits
		// dist to the right of x.
		int n = dist > 0 ? 2 : 1;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = x + i * dist;
			at[i].y = 200;
		}
		long t = SystemClock.uptimeMillis();
		// Down time t and event time t + later give the gesture its spacing in time.
		shown(a).dispatchTouchEvent(MotionEvent.obtain(t, t + later, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** A slow drag up the grid, as a finger scrolls it, ending at rest. */
	private static void drag(View grid) {
		long t = SystemClock.uptimeMillis();
		// The finger goes down at y=300, moves 28 px up once a second ten times, and lifts at 300
		// - 280 = 20. The low speed ends the scroll without a fling.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		for (int i = 1; i <= 10; i++) {
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000 * i, MotionEvent.ACTION_MOVE, 100, 300 - 28 * i, 0));
		}
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 12000, MotionEvent.ACTION_UP, 100, 20, 0));
	}
}
