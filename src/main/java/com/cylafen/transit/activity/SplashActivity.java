/*
 * Runs the app's first screen in three stages. A plain thread waits for a connection, then
 * RegisterTask registers the device and stores its Info string, then start() runs on the UI thread
 * to pick a location and the next screen. Preferences carry the state between stages: LocationLat
 * and LocationLon hold the last fix, and the preferred-location flag decides which coordinate pair
 * start() reads. The splash finishes itself right after starting the next activity.
 */
package com.cylafen.transit.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.cylafen.transit.activity.prompts.SetPreferredLocationActivity;
import com.cylafen.transit.favorites.GetFavoritesActivity;
import com.cylafen.transit.goog.R;
import com.cylafen.transit.settings.Preferences;
import com.cylafen.transit.util.ServiceUtils;

import java.io.IOException;

/**
 * The launcher: registers the device once, gets the location as the startup-location setting
 * says, then opens the home page, or the map picker when no location can be had.
 */
public class SplashActivity extends Activity {
	private Preferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_layout);
		prefs = new Preferences(this);

		// The wait runs off the UI thread so polling never blocks it. With no connection it checks
		// every ten seconds with no limit, and the splash stays up until one appears.
		new Thread() {
			public void run() {
				try {
					while (!ServiceUtils.checkInternet(SplashActivity.this)) {
						sleep(10000);
					}
					new RegisterTask().execute();
				} catch (Exception e) {
				}
			}
		}.start();
	}

	private final class RegisterTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... unused) {
			// The "id" request mode needs no Info; every other request builds its auth header from it.
			if (prefs.prefs.getString("Info", "").length() == 0) {
				try {
					String info = ServiceUtils.callService("http://service.example/svc/DeviceRest.svc/registerDevice", "id", ServiceUtils.getAndroidId(SplashActivity.this), prefs);
					// Every double quote is removed before storing, so a quoted reply such as
					// "abc" is saved as abc.
					prefs.prefs.edit().putString("Info", info.replace("\"", "")).commit();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// Runs even when registration threw, so the app still moves on, with Info left empty.
			start();
		}
	}

	private void start() {
		// A fresh fix is read when the startup setting is 0 or a refresh was asked for. Otherwise
		// the preferred location is switched on and used.
		if (prefs.getStartupLocation() == 0 || prefs.prefs.getBoolean("RefreshLocation", false)) {
			Location location = lastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				// GPS is tried first, and the network provider only when GPS has no last fix.
				location = lastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (location != null) {
				// With no fix from either provider, the pair stored by an earlier run stays as it
				// was.
				prefs.prefs.edit().putString("LocationLat", Double.toString(location.getLatitude()))
					.putString("LocationLon", Double.toString(location.getLongitude())).commit();
			}
			// The refresh request is used once: it is cleared whether or not a fix was found.
			prefs.setRefreshLocation(false);
		} else {
			prefs.setUsePreferredLocation(true);
		}

		// Both coordinates always come from the same pair: the last fix when the preferred flag is
		// off, the preferred location when it is on.
		String lat = !prefs.getUsePreferredLocation() ? prefs.getLatitude() : prefs.getPreferredLatitude();
		String lon = !prefs.getUsePreferredLocation() ? prefs.getLongitude() : prefs.getPreferredLongitude();
		Intent intent;
		// The string 999 in either coordinate opens the location picker and turns the preferred
		// flag on. A home setting of 1 opens favorites, and any other value opens the stops list.
		if (lat.equals("999") || lon.equals("999")) {
			prefs.setUsePreferredLocation(true);
			intent = new Intent(getApplicationContext(), SetPreferredLocationActivity.class);
			intent.putExtra("Action", "SplashActivity");
		} else if (prefs.getHome() == 1) {
			intent = new Intent(getApplicationContext(), GetFavoritesActivity.class);
		} else {
			intent = new Intent(getApplicationContext(), GetStopsActivity.class);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private Location lastKnownLocation(String provider) {
		try {
			// Without location permission the call throws SecurityException, which counts here as
			// no fix.
			return ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(provider);
		} catch (SecurityException e) {
			return null;
		}
	}
}
