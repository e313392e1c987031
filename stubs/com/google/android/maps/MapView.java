// Stand-in for Google Maps v1's MapView, which can't be had here: an empty view group that keeps its overlays,
// zoom and display flags and draws no map.
package com.google.android.maps;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	private final MapController controller = new MapController();
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private boolean builtInZoomControls;
	private boolean streetView;
	private boolean satellite;

	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/**
	 * A fixed 21, where the Maps library gives the maximum for the point at the map's centre.
	 */
	public int getMaxZoomLevel() {
		return 21;
	}

	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public void displayZoomControls(boolean takeFocus) {
	}

	public void setStreetView(boolean on) {
		streetView = on;
	}

	public void setSatellite(boolean on) {
		satellite = on;
	}
}
