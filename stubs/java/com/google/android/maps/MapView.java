// Stand-in for the map library: a blank view that draws its overlays but no map.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a zoom level and centre (through its MapController) and a list of overlays, which it
 * draws in onDraw. Points are placed with the Web Mercator projection on 256 pixel tiles.
 */
public class MapView extends View {

	private static final int TILE_SIZE = 256;

	private final MapController controller;

	private final List<Overlay> overlays = new ArrayList<Overlay>();

	private ZoomControls zoomControls;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		controller = new MapController(this);
		setWillNotDraw(false);
	}

	public void setStreetView(boolean on) {
		// No map is drawn, so street view has nothing to show.
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public int getZoomLevel() {
		return controller.getZoom();
	}

	public GeoPoint getMapCenter() {
		return controller.getCenter();
	}

	/**
	 * The zoom buttons for this map, made once. Each button zooms one level and is disabled at
	 * its limit.
	 */
	public View getZoomControls() {
		if (zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					controller.zoomIn();
				}
			});
			zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					controller.zoomOut();
				}
			});
			updateZoomControls();
		}
		return zoomControls;
	}

	/**
	 * Shows the zoom buttons, giving them focus when takeFocus is set.
	 */
	public void displayZoomControls(boolean takeFocus) {
		View controls = getZoomControls();
		controls.setVisibility(View.VISIBLE);
		if (takeFocus) {
			controls.requestFocus();
		}
	}

	public Projection getProjection() {
		final int zoom = controller.getZoom();
		final GeoPoint center = controller.getCenter();
		final int width = getWidth();
		final int height = getHeight();
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) {
					out = new Point();
				}
				double worldSize = TILE_SIZE * Math.pow(2, zoom);
				double x = worldX(in, worldSize) - worldX(center, worldSize);
				double y = worldY(in, worldSize) - worldY(center, worldSize);
				out.set((int) Math.round(x + width / 2.0),
						(int) Math.round(y + height / 2.0));
				return out;
			}
		};
	}

	private static double worldX(GeoPoint point, double worldSize) {
		double lng = point.getLongitudeE6() / 1E6;
		return (lng + 180.0) / 360.0 * worldSize;
	}

	private static double worldY(GeoPoint point, double worldSize) {
		double lat = point.getLatitudeE6() / 1E6;
		// Mercator is undefined at the poles, so latitude is clamped as map tiles do.
		lat = Math.max(-85.05112878, Math.min(85.05112878, lat));
		double sin = Math.sin(Math.toRadians(lat));
		double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
		return y * worldSize;
	}

	void onControllerChanged() {
		updateZoomControls();
		invalidate();
	}

	private void updateZoomControls() {
		if (zoomControls != null) {
			int zoom = controller.getZoom();
			zoomControls.setIsZoomInEnabled(zoom < MapController.MAX_ZOOM);
			zoomControls.setIsZoomOutEnabled(zoom > MapController.MIN_ZOOM);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int i = 0; i < overlays.size(); i++) {
			overlays.get(i).draw(canvas, this, true);
		}
		for (int i = 0; i < overlays.size(); i++) {
			overlays.get(i).draw(canvas, this, false);
		}
	}
}
