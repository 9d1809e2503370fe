/*
 * Shows the stops of one trip as map markers. onCreate keeps the launching intent and asks the map
 * fragment for its map. onMapReady stores the map and starts a thread that waits for a connection,
 * after which LoadTripPointsTask fetches the trip's points. The intent's extras make up the query,
 * and its StopKey also picks the marker the camera centres on. Back and the action-bar home button
 * both close the screen.
 */
package com.cylafen.transit.mapping;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ImageView;

import com.cylafen.transit.goog.R;
import com.cylafen.transit.settings.Preferences;
import com.cylafen.transit.util.ServiceUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The stops of one trip on the map, centred on the stop the trip was chosen at.
 */
public class TripPointsActivity extends FragmentActivity implements OnMapReadyCallback {

	private GoogleMap map;
	private Preferences prefs;
	private Intent extras;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trip_points_layout);
		setTitle("Trip Map");

		getActionBar().setDisplayHomeAsUpEnabled(true);
		ImageView homeIcon = (ImageView)findViewById(android.R.id.home);
		// Only the right padding changes, to 8 pixels; the other sides keep their values.
		homeIcon.setPadding(homeIcon.getPaddingLeft(), homeIcon.getPaddingTop(), 8, homeIcon.getPaddingBottom());

		prefs = new Preferences(this);
		extras = getIntent();

		SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.TripPointsMap);
		// onMapReady comes later, so map is always set before any task can add markers to it.
		mapFragment.getMapAsync(this);
	}

	@Override
	public final void onMapReady(GoogleMap map) {
		this.map = map;

		// The points are fetched once the map can show them.
		new Thread() {
			public void run() {
				try {
					while (!ServiceUtils.checkInternet(TripPointsActivity.this)) {
						Thread.sleep(10000L);
					}
					new LoadTripPointsTask().execute();
				} catch (Exception ex) {
				}
			}
		}.start();
	}

	final class LoadTripPointsTask extends AsyncTask<Object, Void, String> {
		@Override
		protected String doInBackground(Object... args) {
			try {
				// Headsign and datetime are URL-encoded since they can hold spaces (a space
				// becomes +). The keys and direction are passed exactly as the intent holds them.
				String uri = "http://transit.example/svc/StopRest.svc/getTripPoints?_stop=" + extras.getStringExtra("StopKey") +
						"&_tripheadsign=" + URLEncoder.encode(extras.getStringExtra("TripHeadsign"), "utf-8") +
						"&_route=" + extras.getStringExtra("RouteKey") +
						"&_datetime=" + URLEncoder.encode(extras.getStringExtra("datetime"), "utf-8") +
						"&_trip=" + extras.getStringExtra("TripKey") +
						"&_calendar=" + extras.getStringExtra("CalendarAllKey") +
						"&_direction=" + extras.getStringExtra("Direction");
				return ServiceUtils.callService(uri, "getTripPoints", ServiceUtils.getAndroidId(TripPointsActivity.this), prefs);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// On an IO failure the empty string still goes to onPostExecute, and the map gets no
			// markers.
			return "";
		}

		@Override
		protected void onPostExecute(String data) {
			try {
				// A parse error stops the loop, but the markers added before the bad item stay on
				// the map.
				JSONArray items = ServiceUtils.parseJsonArray(data);
				for (int i = 0; i < items.length(); i++) {
					TripStop stop = TripStop.fromJson(items.getJSONObject(i));
					LatLng position = new LatLng(stop.latitude, stop.longitude);
					map.addMarker(new MarkerOptions().position(position).title(stop.stopName).snippet(stop.arrivalTime));
					// The int key is turned back into text to match the extra, so 305 matches
					// "305" but not "0305". If no stop matches, the camera stays where the map
					// began.
					if (Integer.toString(stop.stopKey).equals(extras.getStringExtra("StopKey"))) {
						map.moveCamera(CameraUpdateFactory.newLatLng(position));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen and still passes the event on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Every item is reported as handled, so no selection reaches the superclass.
		return true;
	}
}
