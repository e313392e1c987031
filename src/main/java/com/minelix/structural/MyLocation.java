package com.minelix.structural;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Gets the device's location once: the newest last known location of the enabled providers, else
 * the first update. The result is always given on the main thread, after the caller returns.
 */
public class MyLocation {
	private LocationManager lm;
	private LocationResult locationResult;
	/**
	 * Read and set only in runs posted to the main looper, so the first delivery wins and any
	 * later one is dropped.
	 */
	private boolean done = false;

	/**
	 * Returns false when no provider is enabled or location is not permitted; the result is then
	 * never called.
	 */
	public boolean getLocation(Context ctx, LocationResult result) {
		locationResult = result;
		lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null)
			return false;
		try {
			Location last = null;
			boolean enabled = false;
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (!lm.isProviderEnabled(provider))
					continue;
				enabled = true;
				Location l = lm.getLastKnownLocation(provider);
				// Keeps the newest fix by time; on a tie the provider checked first (GPS) stays.
				if (l != null && (last == null || l.getTime() > last.getTime()))
					last = l;
			}
			if (!enabled)
				return false;
			if (last != null) {
				// Posted rather than called, so the result arrives only after getLocation has
				// returned true.
				deliver(last);
				return true;
			}
			// Reached only when no enabled provider has a last known location; every enabled
			// provider listens, and the first update to arrive is delivered.
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
				if (lm.isProviderEnabled(provider))
					lm.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
		} catch (SecurityException e) {
			return false;
		}
		return true;
	}

	private void deliver(final Location location) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (done)
					return;
				done = true;
				lm.removeUpdates(locationListener);
				locationResult.gotLocation(location);
			}
		});
	}

	private LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}
}
