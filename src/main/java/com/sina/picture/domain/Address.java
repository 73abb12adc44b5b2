/*
 * Plain holder of a latitude and longitude pair; both stay 0.0 until set.
 */
package com.sina.picture.domain;

/**
 * 当前位置, in degrees.
 */
public class Address {

	private double lat;
	private double lng;

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

}
