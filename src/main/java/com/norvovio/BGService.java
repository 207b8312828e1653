/*
 * Runs as a started service that, while alive, shows an overlay reading "GPS" through RepService's
 * shared helper and asks the location manager for GPS fixes. Each fix becomes "lat,lng;" at six
 * decimals and is appended to the "name" string in the "ljq" preferences, so the stored value is a
 * prefix followed by every fix received. onDestroy stops the updates and then removes the overlay
 * view that onCreate added.
 */
package com.norvovio;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

// Records the GPS track that JsItf.start() opens: each fix is appended to prefs "ljq", key "name".
public class BGService extends Service {

	LocationManager gpsManager;
	LocationListener gpsListener;
	TextView overlay;

	@Override
	public IBinder onBind(Intent intent) {
		// With no binder, the service can only be started and stopped.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		overlay = RepService.showOverlay(this);
		overlay.setText("GPS");

		gpsListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				SharedPreferences mypreferencesLJQ = getSharedPreferences("ljq", Context.MODE_PRIVATE);
				String name = mypreferencesLJQ.getString("name", "");
				String lati = String.format("%.06f", location.getLatitude());
				String longi = String.format("%.06f", location.getLongitude());
				// For example, a stored "walk##" and a fix at 22.1, 113.5 give
				// "walk##22.100000,113.500000;", and the next fix is appended after the semicolon.
				mypreferencesLJQ.edit().putString("name", name + lati + "," + longi + ";").commit();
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

		gpsManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Below API 23 the runtime permission is not checked. On newer levels without fine
		// location, no updates are requested and the stored track stays as it was.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			// Asks for at most one fix per 10000 ms, with a minimum distance of 0 m.
			gpsManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, gpsListener);
		}
	}

	@Override
	public void onDestroy() {
		// Removing the listener first stops further appends once the service is gone.
		gpsManager.removeUpdates(gpsListener);
		RepService.hideOverlay(this, overlay);
		super.onDestroy();
	}

}
