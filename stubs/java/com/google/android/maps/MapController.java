// Stand-in for the map library: it keeps the zoom level and centre, no map is drawn.
package com.google.android.maps;

/**
 * Moves and zooms the MapView it belongs to. Every change redraws the view.
 */
public class MapController {

	static final int MIN_ZOOM = 1;

	static final int MAX_ZOOM = 21;

	private final MapView mapView;

	private int zoom = MIN_ZOOM;

	private GeoPoint center = new GeoPoint(0, 0);

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Sets the zoom level, kept between 1 and 21, and returns the level now in use.
	 */
	public int setZoom(int zoomLevel) {
		if (zoomLevel < MIN_ZOOM) {
			zoomLevel = MIN_ZOOM;
		} else if (zoomLevel > MAX_ZOOM) {
			zoomLevel = MAX_ZOOM;
		}
		zoom = zoomLevel;
		mapView.onControllerChanged();
		return zoom;
	}

	/**
	 * Zooms in one level; false when already at the highest level.
	 */
	public boolean zoomIn() {
		if (zoom >= MAX_ZOOM) {
			return false;
		}
		setZoom(zoom + 1);
		return true;
	}

	/**
	 * Zooms out one level; false when already at the lowest level.
	 */
	public boolean zoomOut() {
		if (zoom <= MIN_ZOOM) {
			return false;
		}
		setZoom(zoom - 1);
		return true;
	}

	/**
	 * Centres the map on the point. No animation is run: the map has nothing to animate.
	 */
	public void animateTo(GeoPoint point) {
		center = point;
		mapView.onControllerChanged();
	}

	int getZoom() {
		return zoom;
	}

	GeoPoint getCenter() {
		return center;
	}
}
