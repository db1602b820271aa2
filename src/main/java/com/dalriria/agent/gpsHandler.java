/*
 * Asks for GPS updates every second and keeps the first fix whose accuracy is within
 * Common.gps_accuracy in Common.location_gps, then stops itself. Fixes without accuracy, or with
 * worse accuracy, are ignored and listening goes on. Stopping runs onDestroy, which removes the
 * updates, including when the request failed at start.
 */
package com.dalriria.agent;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

// Включает приемник GPS и кладет первую точность не хуже gps_accuracy в Common.location_gps
public final class gpsHandler extends Service implements LocationListener {
	private LocationManager locationManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
		} catch (Exception e) {
			// нет разрешения или нет GPS
			stopSelf();
		}
		// START_NOT_STICKY: the system does not recreate the service after killing its process.
		return START_NOT_STICKY;
	}

	@Override
	public void onLocationChanged(Location location) {
		// A fix with no accuracy value is never accepted.
		if (location.hasAccuracy() && location.getAccuracy() <= Common.gps_accuracy) {
			Common.location_gps = location;
			stopSelf();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onDestroy() {
		// locationManager is null if onStartCommand never ran.
		if (locationManager != null) locationManager.removeUpdates(this);
		super.onDestroy();
	}
}
