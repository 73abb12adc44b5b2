// Stand-in for the map library: a plain Activity, no map service behind it.
package com.google.android.maps;

import android.app.Activity;

/**
 * Base for screens holding a MapView.
 */
public abstract class MapActivity extends Activity {

	/**
	 * Tells whether the screen shows a route.
	 */
	protected abstract boolean isRouteDisplayed();
}
