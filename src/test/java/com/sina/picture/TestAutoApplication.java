package com.sina.picture;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sina.picture.db.DBInterface;
import com.sina.picture.domain.Auto;
import com.sina.picture.http.ImageLoader;

import java.io.IOException;
import java.net.Socket;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The application as Robolectric starts it in tests: the host's network first gets the type name
 * that a device reports (Robolectric's default active network has none), and the app's statics,
 * which outlive Robolectric's per-test application in one JVM, start as in a new process: nobody
 * logged in, no location, no database or image loader bound to an earlier test's folders. Then
 * the app starts.
 */
public class TestAutoApplication extends AutoApplication {

	@Override
	public void onCreate() {
		awaitServer();
		setNetwork(this, ConnectivityManager.TYPE_WIFI, "WIFI");
		Auto.user = null;
		Auto.address = null;
		ReflectionHelpers.setStaticField(DBInterface.class, "dbInterface", null);
		ReflectionHelpers.setStaticField(ImageLoader.class, "imageLoader", null);
		super.onCreate();
	}

	/** The build starts the stand-in server beside the tests; wait until it listens. */
	private static void awaitServer() {
		int port = Integer.parseInt(System.getProperty("http.proxyPort", "18765"));
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (IOException e) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}

	public static void setNetwork(Context context, int type, String typeName) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
				0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(info);
	}
}
