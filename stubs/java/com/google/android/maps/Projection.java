// Stand-in for the map library: it projects coordinates but draws no map.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Turns a GeoPoint into pixels on the MapView that made it.
 */
public interface Projection {

	Point toPixels(GeoPoint in, Point out);
}
