package com.sina.picture.util;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.picture.domain.Address;
import com.sina.picture.domain.Auto;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Finds where the device is and names the place. The position goes to Auto.address; the name
 * found by the Geocoder, or the coordinates when it finds none, is written into the given
 * TextView, which is then shown.
 */
public class LocationService {

	private Context context;

	private LocationManager locationManager;

	private TextView addressView;

	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// One fix is enough, so listening stops at the first one.
			locationManager.removeUpdates(this);
			onLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationService(Context context) {
		this.context = context;
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Uses the newest last known location of the enabled providers. When none has one, asks
	 * for updates until the first fix, from the network provider when it is enabled, as it
	 * answers faster than GPS, else from GPS, else from any enabled provider. The address is looked up in the background and shown when it arrives.
	 */
	public void getMyAddress(Context context, TextView textView) {
		this.context = context;
		this.addressView = textView;
		try {
			List<String> providers = locationManager.getProviders(true);
			if (providers == null || providers.isEmpty()) {
				Toast.makeText(context, "请打开GPS或网络定位", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			Location location = getLastLocation(providers);
			if (location != null) {
				onLocation(location);
			} else {
				String provider = providers.get(0);
				if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
					provider = LocationManager.NETWORK_PROVIDER;
				} else if (providers.contains(LocationManager.GPS_PROVIDER)) {
					provider = LocationManager.GPS_PROVIDER;
				}
				locationManager.removeUpdates(locationListener);
				locationManager.requestLocationUpdates(provider, 0, 0,
						locationListener);
			}
		} catch (SecurityException e) {
			Toast.makeText(context, "没有定位权限", Toast.LENGTH_SHORT).show();
		}
	}

	private Location getLastLocation(List<String> providers) {
		Location best = null;
		for (String provider : providers) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null
					&& (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best;
	}

	private void onLocation(Location location) {
		Address address = new Address();
		address.setLat(location.getLatitude());
		address.setLng(location.getLongitude());
		Auto.address = address;
		new AddressTask().execute(location);
	}

	/**
	 * The Geocoder may go to the network, so it runs off the UI thread.
	 */
	private class AddressTask extends AsyncTask<Location, Void, String> {

		@Override
		protected String doInBackground(Location... params) {
			Location location = params[0];
			try {
				Geocoder geocoder = new Geocoder(context, Locale.getDefault());
				List<android.location.Address> list = geocoder.getFromLocation(
						location.getLatitude(), location.getLongitude(), 1);
				if (list != null && list.size() > 0) {
					String place = getPlaceName(list.get(0));
					if (place.length() > 0) {
						return place;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			// Without a place name the coordinates are shown, so the position is still
			// visible and can be sent.
			return location.getLatitude() + "," + location.getLongitude();
		}

		@Override
		protected void onPostExecute(String place) {
			addressView.setText(place);
			addressView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Joins the address lines; without lines, joins the named parts from the region down.
	 */
	private static String getPlaceName(android.location.Address address) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			String line = address.getAddressLine(i);
			if (line != null) {
				builder.append(line);
			}
		}
		if (builder.length() == 0) {
			String[] parts = { address.getAdminArea(), address.getLocality(),
					address.getSubLocality(), address.getThoroughfare(),
					address.getFeatureName() };
			for (String part : parts) {
				if (part != null) {
					builder.append(part);
				}
			}
		}
		return builder.toString();
	}
}
