package com.sina.picture.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Marks one place on the map with a round pin. Nothing is drawn until setCurrentLocation is
 * called.
 */
public class MapOverlay extends Overlay {

	private GeoPoint curPoint;

	private Paint fillPaint;

	private Paint strokePaint;

	private float radius;

	public MapOverlay(Context context) {
		// 8dp, so the pin keeps its size on every screen density.
		radius = 8 * context.getResources().getDisplayMetrics().density;
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(0xFFE02020);
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(radius / 3);
		strokePaint.setColor(Color.WHITE);
	}

	/**
	 * lat and lng are degrees; they are kept as microdegrees, the cast dropping further digits.
	 */
	public void setCurrentLocation(double lat, double lng) {
		curPoint = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		// The pin has no shadow; it is drawn on the second pass only.
		if (shadow || curPoint == null) {
			return;
		}
		Point point = mapView.getProjection().toPixels(curPoint, null);
		canvas.drawCircle(point.x, point.y, radius, fillPaint);
		canvas.drawCircle(point.x, point.y, radius, strokePaint);
	}
}
