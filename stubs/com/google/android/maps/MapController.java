// Stand-in for Google Maps v1's MapController, which can't be had here: it keeps the centre and zoom it is given.
package com.google.android.maps;

public class MapController {
	GeoPoint center;
	int zoom;

	public void animateTo(GeoPoint point) {
		center = point;
	}

	/**
	 * Keeps and returns any level, where the Maps library clamps it to 1 through 21.
	 */
	public int setZoom(int zoomLevel) {
		zoom = zoomLevel;
		return zoom;
	}
}
