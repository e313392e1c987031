/*
 * Shows a map centred on the device's network-provider location, with a marker that moves to each
 * new fix. Every fix starts a loadLatLong task that posts the position through
 * WebServiceConnection for the first USER element, then fetches each CONTRAT element's stored
 * position and replaces the contract markers on the map with fresh ones. The location state in
 * lat, lng and overlayitem is written by GeoUpdateHandler and read when a task is built.
 * contractOverlays holds the markers currently shown so the next task can take them off. Tapping
 * any marker and confirming returns its microdegree coordinates as the activity result.
 */
package com.minelix.framework.cashregisterlite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.minelix.structural.Elmt;
import com.minelix.structural.ElmtType;
import com.minelix.structural.WebServiceConnection;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class ShowMap extends MapActivity {

	private MapController mapController;
	private LocationManager locationManager;
	private MapView mapView;
	private Geocoder geocoder;
	private EditText adress;
	private Button btnSearch;
	private MyMapMarker itemizedoverlay;

	/**
	 * This one listener instance is registered in onCreate and removed in onDestroy and on marker
	 * selection; removing updates needs this same reference.
	 */
	private LocationListener geoUpdateHandler = new GeoUpdateHandler();
	private MyMapMarker itemizedoverlay_x;
	int searched_lat;
	int searched_lng;
	private List<Overlay> mapOverlays;
	private OverlayItem overlayitem;
	private FrameWorkApplication app;
	/**
	 * Read and written only by loadLatLong.doInBackground: it starts at 0, the first run loads and
	 * sets it to 1, and the next run resets 1 to 0, loads again and sets it back to 1.
	 */
	private int isLoaded = 0;
	private loadLatLong latLongLoader;
	/**
	 * The contract markers currently on the map, swapped out as a whole by each finished
	 * loadLatLong.
	 */
	private List<Overlay> contractOverlays = new ArrayList<Overlay>();
	int lat;
	int lng;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		app = (FrameWorkApplication) getApplication();

		// Define the Main Layout
		LinearLayout mainLl = new LinearLayout(this);
		mainLl.setOrientation(LinearLayout.VERTICAL);
		setContentView(mainLl);

		// Only a warning; the map is still built and location updates are still requested.
		if (!isOnline()) {
			Toast.makeText(this, "No Internet Connection!", Toast.LENGTH_LONG)
					.show();
		}

		geocoder = new Geocoder(this);

		// Add Map View
		mapView = new MapView(this, getString(R.string.app_api_key));
		mainLl.addView(mapView);
		mapView.setBuiltInZoomControls(true);
		mapView.setClickable(true);
		mapView.setStreetView(true);

		mapController = mapView.getController();
		mapController.setZoom(14);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// A minimum time and distance of zero ask for every update the network provider delivers.
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 0, 0, geoUpdateHandler);

		mapOverlays = mapView.getOverlays();
		Drawable current_loc_drawable = this.getResources().getDrawable(
				R.drawable.blue_map_marker);

		itemizedoverlay = new MyMapMarker(current_loc_drawable, this);
		// getLastKnownLocation returns null when the network provider has no fix yet; the marker
		// then waits for the first update.
		Location location = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location != null) {
			// Coordinates are kept as integer microdegrees, as GeoPoint needs: 48.8566 degrees
			// becomes 48856600.
			lat = (int) (location.getLatitude() * 1E6);
			lng = (int) (location.getLongitude() * 1E6);
			GeoPoint point = new GeoPoint(lat, lng);
			overlayitem = new OverlayItem(point, "ici", "la");
			itemizedoverlay.addOverlay(overlayitem);
			mapController.animateTo(point);
		}
		// Added even when empty, so the marker placed by the first location update shows without
		// adding the overlay again.
		mapOverlays.add(itemizedoverlay);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		locationManager.removeUpdates(geoUpdateHandler);
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	public static void navigateToLocation(double latitude, double longitude,
			MapView mv) {
		// The arguments must already be microdegrees, since they are cast straight to int; zoom
		// ends one level below the map's maximum.
		GeoPoint p = new GeoPoint((int) latitude, (int) longitude);
		mv.displayZoomControls(true);
		MapController mc = mv.getController();
		mc.animateTo(p);
		int zoomlevel = mv.getMaxZoomLevel();
		mc.setZoom(zoomlevel - 1);
		mv.setSatellite(false);
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// isConnectedOrConnecting counts a network that is still coming up as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public class GeoUpdateHandler implements LocationListener {

		public void onLocationChanged(Location location) {
			lat = (int) (location.getLatitude() * 1E6);
			lng = (int) (location.getLongitude() * 1E6);
			GeoPoint point = new GeoPoint(lat, lng);
			// When there was no last known fix, overlayitem is still null here, and removing it
			// from the marker list changes nothing.
			itemizedoverlay.removeOverlay(overlayitem);
			overlayitem = new OverlayItem(point, "ici", "la");
			itemizedoverlay.addOverlay(overlayitem);
			// A new task starts for every fix, and each one sends this position and reloads all
			// contract markers.
			latLongLoader = new loadLatLong(lat, lng);
			latLongLoader.execute("UPDATELATLNG");

		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	@SuppressWarnings("unused")
	private class OnSearchListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			String addressInput = adress.getText().toString();
			try {
				List<Address> foundAdresses = geocoder.getFromLocationName(
						addressInput, 5);

				if (foundAdresses.size() == 0) {
					Dialog locationError = new AlertDialog.Builder(
							ShowMap.this)
							.setIcon(0)
							.setTitle("Error")
							.setPositiveButton("ok", null)
							.setMessage(
									"Bad Adress")
							.create();
					locationError.show();
				} else {
					// Each pass overwrites the coordinates, so the last of up to five matches is
					// the one marked.
					for (int i = 0; i < foundAdresses.size(); ++i) {
						Address address = foundAdresses.get(i);

						searched_lat = (int) (address.getLatitude() * 1E6);
						searched_lng = (int) (address.getLongitude() * 1E6);

					}

					GeoPoint point = new GeoPoint(searched_lat, searched_lng);
					OverlayItem searchOverlayItem = new OverlayItem(point,
							"Search Result", "Select Search Results");
					itemizedoverlay_x.addOverlay(searchOverlayItem);
					mapOverlays.add(itemizedoverlay_x);

					navigateToLocation(searched_lat, searched_lng, mapView);
				}

			} catch (Exception e) {
			}
		}
	}

	public class MyMapMarker extends ItemizedOverlay<OverlayItem> {

		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		private Context mContext;

		public MyMapMarker(Drawable defaultMarker) {
			// boundCenterBottom anchors the bottom centre of the marker image on the point, so the
			// tip of the pin sits on the location.
			super(boundCenterBottom(defaultMarker));

		}

		public MyMapMarker(Drawable defaultMarker, Context context) {
			this(defaultMarker);
			mContext = context;
		}

		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		public int size() {
			return mOverlays.size();
		}

		/**
		 * The index comes from the item list built by populate, so it lines up with mOverlays.
		 */
		protected boolean onTap(int index) {
			final OverlayItem item = mOverlays.get(index);
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
			dialog.setTitle(item.getTitle());
			dialog.setMessage(item.getSnippet());
			dialog.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							// Location updates stop before finishing, so no new task starts while
							// the activity closes.
							locationManager.removeUpdates(geoUpdateHandler);

							dialog.dismiss();
							Intent returnIntent = new Intent();
							// The values are microdegree ints such as 48856600, and the caller
							// reads them under these two keys.
							returnIntent.putExtra("selected_latitude", item
									.getPoint().getLatitudeE6());
							returnIntent.putExtra("selected_longitude",
									item.getPoint().getLongitudeE6());
							setResult(RESULT_OK, returnIntent);
							finish();
						}
					});
			dialog.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Do nothing.
						}
					});
			dialog.show();
			return true;
		}

		public void addOverlay(OverlayItem overlay) {
			mOverlays.add(overlay);
			// populate makes ItemizedOverlay read size and createItem again; without it the map
			// keeps drawing the old items.
			this.populate();
		}

		public void removeOverlay(OverlayItem overlay) {
			mOverlays.remove(overlay);
			this.populate();
		}

		public void clear() {
			mOverlays.clear();
			this.populate();
		}

	}

	public class loadLatLong extends AsyncTask<String, Integer, Integer> {

		private int lat;
		private int lng;
		private List<Overlay> loadedOverlays = new ArrayList<Overlay>();

		public loadLatLong(int m_lat, int m_lng) {
			lat = m_lat;
			lng = m_lng;
		}

		@Override
		protected Integer doInBackground(String... params) {

			try {
				WebServiceConnection wsc = new WebServiceConnection(
						ShowMap.this, app.getElmtType("USER"), app);

				// The position is sent for the first USER element; any exception from here on is
				// swallowed by the catch, which skips the rest of the run but keeps the contract
				// markers gathered so far.
				wsc.sendLatLong(
						lat,
						lng,
						app.getElmtType("USER").currentElmts
								.get(0));

				if (isLoaded == 1) {
					isLoaded = 0;
				}
				if (isLoaded == 0) {

					for (Elmt e : app.getElmtType("CONTRAT").currentElmts) {

						// Expected as "lat|lng" in microdegrees, for example "48856600|2352200";
						// an empty string or "null" means the contract has no stored position and
						// gets no marker.
						String location = wsc.retreiveLatLong(e);

						if (!location.equals("") && !location.equals("null")) {
							Drawable current_loc_drawable = ShowMap.this
									.getResources().getDrawable(
											R.drawable.blue_map_marker);
							MyMapMarker contractoverlay = new MyMapMarker(
									current_loc_drawable, ShowMap.this);
							// split takes a regular expression, so the pipe is escaped to split on
							// the literal character.
							String[] sLocation = location.split("\\|");
							int contractlat = Integer.parseInt(sLocation[0]);
							int contractlng = Integer.parseInt(sLocation[1]);

							GeoPoint point = new GeoPoint(contractlat,
									contractlng);
							OverlayItem contractoverlayItem = new OverlayItem(
									point, e.getDataValueofElement("NICKNAME").Value, "la");

							contractoverlay.addOverlay(contractoverlayItem);

							// A separate overlay is made for each contract on every run;
							// onPostExecute puts them on the map in place of the last run's.
							loadedOverlays.add(contractoverlay);
						}

					}

				}

				isLoaded++;
				
			} catch (Exception e) {

			}

			// Returns 1 whether or not the calls above succeeded; onPostExecute does not read the
			// result.
			return 1;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the main thread after doInBackground finishes; the new set replaces the old
			// one even when it is partial or empty, and an empty set clears all contract markers.
			mapOverlays.removeAll(contractOverlays);
			contractOverlays = loadedOverlays;
			mapOverlays.addAll(contractOverlays);
		}

		protected void onProgressUpdate(Integer... progress) {

		}

	}

}
