// Stand-in for the map library: overlays are drawn over a blank view, no map is drawn.
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn over a MapView. The view calls draw twice per frame, first with shadow
 * true and then with shadow false.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
