package com.sina.picture;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.Socket;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The application as Robolectric starts it in tests: the host's network first gets the type name
 * that a device reports (Robolectric's default active network has none), then the app starts.
 */
public class TestAutoApplication extends AutoApplication {

	@Override
	public void onCreate() {
		awaitServer();
		setNetwork(this, ConnectivityManager.TYPE_WIFI, "WIFI");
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
