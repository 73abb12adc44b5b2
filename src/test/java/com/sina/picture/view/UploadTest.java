/*
 * Runs the picture grid, upload form, topic picker and login screens end to end with Robolectric,
 * checking adapters, started intents, toasts, dialogs and the rows the server keeps. A typical
 * step clicks a control, takes the next started intent with waitForStarted, builds the target
 * activity from it, drives that screen and hands its result back with receiveResult. Device inputs
 * are set up before the screens run: locateAt sets a last known GPS fix, writePicture writes a
 * 1900×1200 JPEG and a content provider answers media URIs. Offline cases set http.proxyPort to 1
 * and put the old value back in finally. serverRow and get read the server directly over HTTP.
 */
package com.sina.picture.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sina.picture.AppTestUtil;
import com.sina.picture.R;
import com.sina.picture.domain.Auto;
import com.sina.picture.domain.Brand;
import com.sina.picture.domain.Picture;
import com.sina.picture.domain.User;
import com.sina.picture.util.Constants;
import com.sina.picture.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Uploaded pictures and upload, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	@Test
	public void uploadedPicturesPageTopicMineAndOpen() {
		UploadPicActivity a = Robolectric.buildActivity(UploadPicActivity.class).setup().get();
		GridView grid = (GridView) a.findViewById(R.id.gridview);
		// The first page holds 36 pictures; selecting the last one and letting the scroll stop
		// requests the next page, which grows the adapter past 36.
		waitUntil(() -> count(grid) == 36);
		grid.setSelection(35);
		waitUntil(() -> grid.getLastVisiblePosition() == 35);
		AppTestUtil.scrollStops(grid);
		waitUntil(() -> count(grid) > 36);
		// Scrolling back to the top and stopping there is what brings the hot topics bar in.
		grid.setSelection(0);
		waitUntil(() -> grid.getFirstVisiblePosition() == 0);
		AppTestUtil.scrollStops(grid);
		// Stopping at the top drops the hot topics bar in; a topic lists its pictures.
		GridView topics = (GridView) a.findViewById(R.id.topic_list);
		waitUntil(() -> topics.getChildCount() > 1);
		// The name is read from cell 1 with its # marks stripped, so it can be matched inside each
		// picture's description.
		String topic = ((TextView) topics.getChildAt(1).findViewById(R.id.topic)).getText().toString()
				.replace("#", "");
		topics.performItemClick(topics.getChildAt(1), 1, 1);
		// The wait needs the first picture to carry the topic, because the adapter may still hold
		// the earlier page for a while.
		waitUntil(() -> count(grid) > 0 && picture(grid, 0).getDesc().contains(topic));
		for (int i = 0; i < count(grid); i++) {
			assertTrue(picture(grid, i).getDesc().contains(topic));
		}
		shadowOf(grid).performItemClick(0);
		Intent open = AppTestUtil.waitForStarted(a, 2000);
		assertEquals(ImageSwitcherActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("flag", -1));
		// Mine asks for a login first, the grid letting the topic's pictures go, then lists that
		// user's pictures only.
		a.findViewById(R.id.upload_mine).performClick();
		// Mine with no signed-in user starts the login screen; the grid is emptied before the
		// sign-in completes.
		Intent login = AppTestUtil.waitForStarted(a, 5000);
		waitUntil(() -> grid.getCount() == 0);
		signIn(a, login, "paiche", "pai2012");
		// Only that user's pictures may remain, each carrying the display name checked here.
		waitUntil(() -> count(grid) > 0 && "拍车达人".equals(picture(grid, 0).getName()));
		for (int i = 0; i < count(grid); i++) {
			assertEquals("拍车达人", picture(grid, i).getName());
		}
	}

	@Test
	public void albumPictureUploadsWithTopicLocationAndSeries() throws Exception {
		// A fixed fix lets the gps and local fields of the uploaded row be checked exactly at the
		// end.
		locateAt(31.2215, 121.5447);
		UploadPicActivity a = Robolectric.buildActivity(UploadPicActivity.class).setup().get();
		// No user is signed in, so the camera button asks for a login first; after it a chooser
		// dialog appears, and item 0 leads to the album pick checked below.
		a.findViewById(R.id.camera).performClick();
		signIn(a, AppTestUtil.waitForStarted(a, 5000), "chezhu", "123456");
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent pick = AppTestUtil.waitForStarted(a, 2000);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The album answers with a media content URI; the media provider's row holds the file path
		// in its _data column.
		String path = writePicture(new File(a.getFilesDir(), "album.jpg").getPath());
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
				MatrixCursor row = new MatrixCursor(new String[] { "_id", "_display_name", "_data" });
				row.addRow(new Object[] { 7, "album.jpg", path });
				return row;
			}
			public String getType(Uri u) { return "image/jpeg"; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		// The app writes its copy of the picked picture to temp_cameraPic, so that folder must
		// exist before the result arrives.
		new File(Constants.temp_cameraPic).getParentFile().mkdirs();
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		UploadActivity u = Robolectric.buildActivity(UploadActivity.class, AppTestUtil.waitForStarted(a, 2000)).setup().get();
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(Constants.temp_cameraPic, size);
		// The 1900-pixel-wide source is stored at 950 pixels wide, half its width.
		assertEquals(950, size.outWidth);
		assertNotNull(((ImageView) u.findViewById(R.id.pic)).getDrawable());

		// nanoTime makes the text unique, so serverRow's keyword search finds exactly one row; the
		// trailing space separates it from the topic appended next.
		String text = "album " + System.nanoTime() + " ";
		EditText desc = (EditText) u.findViewById(R.id.desc);
		desc.setText(text);
		// The cursor sits at the end, so the returned topic is inserted after the typed text.
		desc.setSelection(desc.length());
		u.findViewById(R.id.topic).performClick();
		Intent topicIntent = AppTestUtil.waitForStarted(u, 2000);
		TopicActivity t = Robolectric.buildActivity(TopicActivity.class, topicIntent).setup().get();
		ListView topicList = (ListView) t.findViewById(R.id.topic_list);
		waitUntil(() -> count(topicList) > 2);
		// The topic at position 2 is returned and inserted at the cursor, giving the text followed
		// by that topic in # marks.
		shadowOf(topicList).performItemClick(2);
		shadowOf(u).receiveResult(topicIntent, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
		String title = text + "#我的爱车#";
		assertEquals(title, desc.getText().toString());

		// The location click looks up the GPS fix; locText becomes visible once a place is shown.
		u.findViewById(R.id.location).performClick();
		TextView locText = (TextView) u.findViewById(R.id.locText);
		waitUntil(() -> locText.getVisibility() == View.VISIBLE);
		ListView series = (ListView) u.findViewById(R.id.childbrand);
		// The series list must be filled before the picker is opened, or the wheel would have
		// nothing to turn to.
		waitUntil(() -> count(series) > 2);
		u.findViewById(R.id.selectbrand).performClick();
		// The series wheel (北辰C1, C2, M7) turned to M7, where the letter and brand wheels take their choice.
		series.setSelection(2);
		waitUntil(() -> series.getFirstVisiblePosition() == 2);
		AppTestUtil.scrollStops(series);
		// Finish closes the picker with the series under the wheel, which the server row later
		// shows as child_brand_name.
		u.findViewById(R.id.finish).performClick();
		((CheckBox) u.findViewById(R.id.send_weibo)).setChecked(true);
		u.findViewById(R.id.upload).performClick();
		// A successful upload starts the grid screen again; its intent is used to build the list
		// below.
		Intent done = AppTestUtil.waitForStarted(u, 10000);
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());

		UploadPicActivity list = Robolectric.buildActivity(UploadPicActivity.class, done).setup().get();
		GridView grid = (GridView) list.findViewById(R.id.gridview);
		waitUntil(() -> count(grid) > 0 && title.equals(picture(grid, 0).getDesc()));
		// The picture's place must equal the text the form showed.
		assertEquals(locText.getText().toString(), picture(grid, 0).getLoc());
		list.findViewById(R.id.upload_mine).performClick();
		waitUntil(() -> count(grid) > 0 && title.equals(picture(grid, 0).getDesc()));
		// The server keeps the fix twice, joined by an underscore in gps and by a comma in local.
		JSONObject row = serverRow(text.trim());
		assertEquals("1001", row.getString("uid"));
		assertEquals("31.2215_121.5447", row.getString("gps"));
		assertEquals("31.2215,121.5447", row.getString("local"));
		assertEquals("北辰M7", row.getString("child_brand_name"));
		// With send_weibo checked the title reaches the server's state page; the camera test
		// leaves it unchecked and asserts the text is absent.
		assertTrue(get("http://photo.carpics.example/_stub/state").contains(title));
	}

	@Test
	public void descriptionLimitAndEmptyRefused() throws Exception {
		// The user is set directly, so no login screen is started.
		Auto.user = new User("1001", "chezhu", "123456");
		// An earlier upload's picture is still there; this one's provider is gone.
		writePicture(Constants.temp_cameraPic);
		// The uri names a provider that is not registered, so the picture cannot be read even
		// though temp_cameraPic still holds an earlier file.
		ActivityController<UploadActivity> c = Robolectric.buildActivity(UploadActivity.class,
				new Intent().putExtra("uri", Uri.parse("content://gone/images/1"))).setup();
		UploadActivity u = c.get();
		EditText desc = (EditText) u.findViewById(R.id.desc);
		// 125 characters are typed but only 120 are kept, and the counter shows 0 left.
		desc.setText(new String(new char[125]).replace('\0', '车'));
		assertEquals(120, desc.length());
		assertEquals("0", ((TextView) u.findViewById(R.id.wordsnum)).getText().toString());
		desc.setText("");
		u.findViewById(R.id.upload).performClick();
		assertEquals("您还没有添加任何描述哦", ShadowToast.getTextOfLatestToast());
		// An empty description is refused before any progress dialog is shown.
		assertNull(ShadowDialog.getLatestDialog());

		// A topic put in near the limit is cut with the text.
		desc.setText(new String(new char[117]).replace('\0', '车'));
		// With the cursor at 117, the six-character topic would make 123 characters; the text is
		// cut back to 120.
		desc.setSelection(117);
		u.findViewById(R.id.topic).performClick();
		shadowOf(u).receiveResult(AppTestUtil.waitForStarted(u, 2000), Activity.RESULT_OK,
				new Intent().putExtra("topic", "#我的爱车#"));
		assertEquals(120, desc.length());
		// No picture: the upload fails rather than send the earlier one, and one that the screen
		// stops leaves no progress dialog.
		u.findViewById(R.id.upload).performClick();
		// Waiting on the toast text shows the upload ended in failure instead of sending the
		// earlier file.
		waitUntil(() -> "上传有误，请重新上传一次".equals(ShadowToast.getTextOfLatestToast()));
		u.findViewById(R.id.upload).performClick();
		// The second upload is still running when the screen pauses and stops; its progress dialog
		// must end up hidden.
		c.pause().stop();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void cameraUploadWithoutLocationOrSeries() throws Exception {
		locateAt(39.9219, 116.4436);
		Auto.user = new User("1002", "paiche", "pai2012");
		UploadPicActivity a = Robolectric.buildActivity(UploadPicActivity.class).setup().get();
		a.findViewById(R.id.camera).performClick();
		// Item 1 takes the camera path, whose intent names the output file in EXTRA_OUTPUT.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent camera = AppTestUtil.waitForStarted(a, 2000);
		// The picture is written where the camera intent asked for it, since no real camera runs.
		writePicture(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Constants keeps the storage folder of the first test in this JVM; a device has one.
		writePicture(Constants.cameraPic);
		// The camera answers with no data intent, so the app has to read the file it named.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		UploadActivity u = Robolectric.buildActivity(UploadActivity.class, AppTestUtil.waitForStarted(a, 2000)).setup().get();
		String text = "camera " + System.nanoTime();
		((EditText) u.findViewById(R.id.desc)).setText(text);
		u.findViewById(R.id.location).performClick();
		TextView locText = (TextView) u.findViewById(R.id.locText);
		waitUntil(() -> locText.getVisibility() == View.VISIBLE);
		// The second location click turns location off again, so gps and local come back empty.
		u.findViewById(R.id.location).performClick();
		u.findViewById(R.id.upload).performClick();
		assertNotNull(AppTestUtil.waitForStarted(u, 10000));
		JSONObject row = serverRow(text);
		assertEquals("", row.getString("gps"));
		assertEquals("", row.getString("local"));
		// With no series chosen the row's child_brand_id is 0.
		assertEquals("0", row.getString("child_brand_id"));
		assertFalse(get("http://photo.carpics.example/_stub/state").contains(text));
	}

	@Test
	public void brandPickerReadsItsCacheFirst() {
		// brand_list.php as AutoHttpApi caches Brand2Parser's replies; a cache that parses is not
		// fetched again, so the picker shows it.
		FileUtil.saveJson("brand_list.php".hashCode() + ".json", ("[{'car_brand_name':'甲','car_brand_initial':'A',"
				+ "'car_child_brand_nameArray':[]},{'car_brand_name':'乙缓存','car_brand_initial':'B',"
				+ "'car_child_brand_nameArray':[{'car_child_brand_name':'乙1','did':'9201','img':''}]}]").replace('\'', '"'));
		// The cache file is named by the hash code of "brand_list.php" plus .json; the single
		// quotes were turned into double quotes to make valid JSON.
		UploadActivity u = Robolectric.buildActivity(UploadActivity.class).setup().get();
		ListView brands = (ListView) u.findViewById(R.id.brand);
		waitUntil(() -> count(brands) > 2);
		// The cached brand name at position 1 shows the picker read the cache rather than
		// fetching.
		assertEquals("乙缓存", ((Brand) brands.getAdapter().getItem(1)).getName());

		// Brands of one initial letter only.
		FileUtil.saveJson("brand_list.php".hashCode() + ".json", ("[{'car_brand_name':'甲','car_brand_initial':'A',"
				+ "'car_child_brand_nameArray':[]}]").replace('\'', '"'));
		ListView one = (ListView) Robolectric.buildActivity(UploadActivity.class).setup().get().findViewById(R.id.brand);
		waitUntil(() -> count(one) > 2);
		assertEquals("甲", ((Brand) one.getAdapter().getItem(1)).getName());

		// No cache and no network: the fetch is tried once, then the loading bar goes.
		new File(Auto.JSON_PATH, "brand_list.php".hashCode() + ".json").delete();
		String port = System.getProperty("http.proxyPort");
		// Pointing the proxy at port 1 makes HTTP requests fail, so nothing can be fetched.
		System.setProperty("http.proxyPort", "1");
		try {
			View loading = Robolectric.buildActivity(UploadActivity.class).setup().get().findViewById(R.id.loading);
			// The loading view being gone shows the failed fetch ended rather than retrying
			// without end.
			waitUntil(() -> loading.getVisibility() == View.GONE);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void aTopicTappedInTheScrolledTopicListIsTheOneMarked() {
		// Sixty saved hot topics, and no network to replace them: the topic list scrolls.
		StringBuilder json = new StringBuilder("[{\"txt\":\"话题0\"}");
		for (int i = 1; i < 60; i++) {
			json.append(",{\"txt\":\"话题").append(i).append("\"}");
		}
		FileUtil.saveJson("iphoto_txt.php".hashCode() + ".json", json.append("]").toString());
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			UploadPicActivity a = Robolectric.buildActivity(UploadPicActivity.class).setup().get();
			GridView topics = (GridView) a.findViewById(R.id.topic_list);
			// A scroll stopping on the picture grid at its top brings in the topic bar.
			AppTestUtil.scrollStops((GridView) a.findViewById(R.id.gridview));
			waitUntil(() -> topics.getChildCount() > 0);
			topics.setSelection(45);
			waitUntil(() -> topics.getFirstVisiblePosition() > 0);
			View cell = topics.getChildAt(0);
			// The cell is clicked with its real adapter position, not 0, so the marked background
			// must land on the tapped cell after scrolling.
			int position = topics.getFirstVisiblePosition();
			topics.performItemClick(cell, position, position);
			assertEquals(R.drawable.topic_selected, shadowOf(cell.getBackground()).getCreatedFromResId());
			// The topic's listing, asked for offline, ends before the network comes back.
			waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	/**
	 * Waits for the login screen to finish, since it answers asynchronously, before passing its
	 * result code and intent back to the caller.
	 */
	private static void signIn(Activity caller, Intent login, String name, String password) {
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		((EditText) l.findViewById(R.id.username)).setText(name);
		((EditText) l.findViewById(R.id.password)).setText(password);
		l.findViewById(R.id.login).performClick();
		waitUntil(() -> l.isFinishing());
		shadowOf(caller).receiveResult(login, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
	}

	/**
	 * Enables the GPS provider and sets its last known fix, stamped with the current time.
	 */
	private static void locateAt(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/**
	 * Writes a 1900×1200 JPEG at quality 90, creating the parent folders first, and returns the
	 * path so it can be used inline.
	 */
	private static String writePicture(String path) throws Exception {
		new File(path).getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(1900, 1200, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return path;
	}

	/** What the adapter holds now (the list's own count follows only at its next layout). */
	private static int count(AbsListView list) {
		// A list with no adapter yet counts as 0.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	private static Picture picture(GridView grid, int position) {
		return (Picture) grid.getAdapter().getItem(position);
	}

	private static void waitUntil(AppTestUtil.Condition condition) {
		assertTrue(AppTestUtil.waitFor(condition, 10000));
	}

	/** The upload as the server keeps it, found by its text. */
	private static JSONObject serverRow(String text) throws Exception {
		// The text is URL-encoded into the keyword; exactly one row must match, which is why
		// callers use unique texts.
		JSONArray rows = new JSONArray(get("http://photo.carpics.example/interface/iphone/iphoto/"
				+ "user_photo_search.php?keyword=" + URLEncoder.encode(text, "UTF-8")));
		assertEquals(1, rows.length());
		return rows.getJSONObject(0);
	}

	private static String get(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		try {
			// The \A delimiter makes the whole stream one token; an empty body makes next() throw.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
	}
}
