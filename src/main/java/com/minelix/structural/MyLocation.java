package com.minelix.structural;

import android.content.Context;
import android.location.Location;

public class MyLocation {
	public boolean getLocation(Context ctx, LocationResult result) { return false; }
	public static abstract class LocationResult { public abstract void gotLocation(Location location); }
}
