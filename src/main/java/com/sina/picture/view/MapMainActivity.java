/*
 * Shows a map centred on coordinates passed as "lat" and "lng" intent extras, using a fixed
 * default point when either parsed value is zero. onCreate inflates the layout and then calls
 * initMapView, which moves the zoom controls into their own layout, centres the map and adds a
 * MapOverlay marking the same point.
 */
package com.sina.picture.view;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.sina.picture.R;
import com.sina.picture.util.StringUtil;
import com.sina.picture.widget.MapOverlay;

import java.util.List;

public class MapMainActivity extends MapActivity {

	private MapView mapView;
	private MapController mapCon;

	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.main_map);
		initMapView();
	}

	private void initMapView() {
		this.mapView = (MapView) findViewById(R.id.mapview);
		this.mapView.setEnabled(true);
		this.mapView.setStreetView(true);
		LinearLayout zoomLayout = (LinearLayout) findViewById(R.id.zoom);
		View zoomView = this.mapView.getZoomControls();
		zoomLayout.addView(zoomView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		this.mapView.displayZoomControls(true);
		this.mapCon = this.mapView.getController();
		double lat = StringUtil.parseDouble(getIntent().getStringExtra("lat"));
		double lng = StringUtil.parseDouble(getIntent().getStringExtra("lng"));
		// Each axis is checked on its own, so a real zero latitude or longitude is also replaced
		// by its default.
		if(lat == 0) lat = 39.984344;
		if(lng == 0) lng = 116.340485;
		// GeoPoint takes integer microdegrees, so 39.984344 becomes 39984344; the cast truncates
		// any further digits.
		GeoPoint gp = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
		this.mapCon.setZoom(14);
		this.mapCon.animateTo(gp);

		MapOverlay overLay = new MapOverlay(this);
		List<Overlay> overlays = this.mapView.getOverlays();
		overlays.add(overLay);
		
		List<Overlay> mMapOverlays = this.mapView.getOverlays();
		mMapOverlays.clear();

		MapOverlay myLocationMapOverlay = new MapOverlay(this);
		// The marker uses the same lat and lng as the map centre, defaults included.
		myLocationMapOverlay.setCurrentLocation(lat, lng);
		mMapOverlays.add(myLocationMapOverlay);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

}
