/*
 * Loads one trip's stop details from a web service and shows them, with its past and upcoming
 * times. onCreate copies the trip keys from the intent, may show an interstitial ad, opens a
 * progress dialog and starts TripDetailsStarter. That thread waits for a connection, then runs
 * LoadTripDetailsTask, whose onPostExecute parses the JSON and calls showTripDetails. The stops
 * menu item takes the same route through TripPointsStarter and LoadTripPointsTask, which refills
 * the shared trips list and shows route alerts. Both queries and the map intent use the same
 * copied intent fields.
 */
package com.cylafen.transit.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cylafen.transit.Stop;
import com.cylafen.transit.Trip;
import com.cylafen.transit.favorites.FavoritesManager;
import com.cylafen.transit.goog.R;
import com.cylafen.transit.mapping.TripPointsActivity;
import com.cylafen.transit.mapping.TripStop;
import com.cylafen.transit.settings.Preferences;
import com.cylafen.transit.util.ServiceUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripDetailsActivity extends Activity {
	/**
	 * Shared by both loading paths. It is shown when a load starts and dismissed in each task's
	 * onPostExecute.
	 */
	private ProgressDialog progressDialog = null;
	private Preferences prefs;
	
	/**
	 * These keys are copied from the launching intent and used unchanged in both service queries
	 * and the map intent.
	 */
	private String stopKey;
	private String tripHeadsign;
	private String routeKey;
	private String tripKey;
	private String calendarKey;
	private String direction;
	private String datetime;
	private String action = "";

	/**
	 * Filled by LoadTripPointsTask and read by ServiceUtils.showRouteAlerts.
	 */
	private List<TripStop> trips = new ArrayList<TripStop>();
	
	private InterstitialAd interstitialAd;
	
	private void showInterstitial() {
		System.out.println("SHOW INTERSTITIAL");
		// Sets the pending flag before loading and clears it only once an ad is actually shown. A
		// failed load therefore leaves it set, and the next onCreate shows an ad without
		// consulting the counter.
		this.prefs.setInterstitialShow(true);
		
		// Create the interstitial.
	    this.interstitialAd = new InterstitialAd(this);
	    this.interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		
	    AdRequest adRequest = ServiceUtils.buildAdRequest(this.prefs);
	    
	    this.interstitialAd.setAdListener(new AdListener() {
	        @Override
	        public void onAdLoaded() {
	          // Shows the ad as soon as loading finishes, over whatever this screen is displaying
	          // at that moment.
	          interstitialAd.show();
	          System.out.println("INTERSTITIAL DISPLAYED");
	          prefs.setInterstitialShow(false);
	        }
	        
	        @Override
	        public void onAdFailedToLoad(int i) {
	        	System.out.println("INTERSTITIAL FAILED TO LOAD");
	        }

	    });
	    this.interstitialAd.loadAd(adRequest); 
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trip_details_layout);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		ImageView homeIcon = (ImageView)findViewById(android.R.id.home);
        homeIcon.setPadding(homeIcon.getPaddingLeft(), homeIcon.getPaddingTop(), 8, homeIcon.getPaddingBottom());		
		
		this.prefs = new Preferences(this);
		
		Intent intent = getIntent();
		this.stopKey = intent.getStringExtra("StopKey");
		this.tripHeadsign = intent.getStringExtra("TripHeadsign");
		this.routeKey = intent.getStringExtra("RouteKey");
		this.tripKey = intent.getStringExtra("TripKey");
		this.calendarKey = intent.getStringExtra("CalendarAllKey");
		this.direction = intent.getStringExtra("Direction");
		this.datetime = intent.getStringExtra("datetime");
		
		this.action = intent.getStringExtra("Action");
		if (this.action == null) {
			this.action = "";
		}
		
		setTitle("Route Details");
      	
		// Only level-0 users get interstitials. With no ad pending, the visit counter is
		// incremented, and an ad loads when the counter divides evenly by the frequency. For
		// example, with frequency 5, a counter moving from 4 to 5 triggers an ad and one moving
		// from 5 to 6 does not.
		if (prefs.getLevel() == 0) {
	    	if (prefs.getInterstitialShow() == false) {
	    		prefs.setInterstitialCounter(prefs.getInterstitialCounter() + 1);
	    		
	    		if (prefs.getInterstitialCounter() % prefs.getInterstitialFrequency() == 0) {
	                showInterstitial();
	    		}
	    	}
	    	else {
	    		showInterstitial();
	    	}
		}

		// The dialog stays up until a task dismisses it. Before that, the starter thread keeps
		// waiting for as long as there is no connection.
		this.progressDialog = ProgressDialog.show(this, "", getString(R.string.get_trip_details_dialog_body), true);
		new TripDetailsStarter(this).start();
	}
	
	public final void showTripDetails(Stop stop, List<String> past, List<String> upcoming) throws ParseException {
		LinearLayout layout = (LinearLayout)findViewById(R.id.DetailsStopLinearLayout);
		// A long press on the stop header opens the add-favorite dialog for this stop.
		layout.setOnLongClickListener(stopLongClickListener);

		TextView agencyName = (TextView)findViewById(R.id.AgencyName);
		agencyName.setText(stop.agencyName);
		
		TextView stopKey = (TextView)findViewById(R.id.StopKey);
		stopKey.setText(Integer.toString(stop.stopKey));

		TextView stopName = (TextView)findViewById(R.id.StopName);
		stopName.setText(stop.stopName.trim());
		// Sets the width to the screen width less 8 pixels.
		stopName.setWidth(ServiceUtils.getScreenWidth(this) - 8);
		
		List<Trip> trips = stop.trips;
		
		// Every trip writes into the same fixed views, so when there are several trips the last
		// one's text is what stays on screen.
		for (int i=0; i<trips.size(); i++) {
			Trip trip = trips.get(i);
			
			TextView routeKey = (TextView)findViewById(R.id.RouteKey);
			routeKey.setText(Integer.toString(trip.routeKey));

			TextView tripKey = (TextView)findViewById(R.id.TripKey);
			tripKey.setText(Integer.toString(trip.tripKey));
			
			TextView calendarAllKey = (TextView)findViewById(R.id.CalendarAllKey);
			calendarAllKey.setText(Integer.toString(trip.calendarAllKey));
			
			TextView direction = (TextView)findViewById(R.id.Direction);
			direction.setText(Integer.toString(trip.direction));
			
			TextView routeShortName = (TextView)findViewById(R.id.RouteShortName);
			routeShortName.setText(trip.routeShortName);
			
			TextView routeLongName = (TextView)findViewById(R.id.RouteLongName);
			routeLongName.setText(trip.routeLongName);
			
			TextView tripHeadsign = (TextView)findViewById(R.id.TripHeadsign);
			tripHeadsign.setText(trip.tripHeadsign);
			
			if (trip.routeShortName.trim().equals("")) {
				routeShortName.setVisibility(View.GONE);
			}
			// An empty long name is replaced by the headsign, and the headsign view is hidden so
			// the text does not appear twice.
			if (trip.routeLongName.trim().equals("")) {
				routeLongName.setText(trip.tripHeadsign);
				tripHeadsign.setVisibility(View.GONE);
			}
			if (trip.tripHeadsign.trim().equals("")) {
				tripHeadsign.setVisibility(View.GONE);
			}
			
			TextView directionString = (TextView)findViewById(R.id.DirectionString);
			directionString.setText(trip.directionString);
			if (trip.directionString.trim().equals("")) {
				directionString.setVisibility(View.GONE);
			}
		}
		
		TableLayout upcomingTable = (TableLayout)findViewById(R.id.Upcoming);
				
		for (int i=0; i<upcoming.size(); i++) {
			TextView upcomingTime = new TextView(this);
			
			// Times arrive as 24-hour HH:mm:ss strings and are reformatted with the pattern h:mm
			// a. For example, 14:05:00 becomes 2:05 PM in an English locale.
			upcomingTime.setText(ServiceUtils.convertDate(upcoming.get(i), "HH:mm:ss", "h:mm a"));
			
			// Upcoming times are bold white, while past times below are plain gray.
			upcomingTime.setTextColor(Color.WHITE);
			upcomingTime.setTextSize(14);
			upcomingTime.setTypeface(null, Typeface.BOLD);
			upcomingTime.setGravity(Gravity.CENTER);
			upcomingTime.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			upcomingTable.addView(upcomingTime);
		}

		TableLayout pastTable = (TableLayout)findViewById(R.id.Past);
		
		for (int i=0; i<past.size(); i++) {
			TextView pastTime = new TextView(this);
			
			pastTime.setText(ServiceUtils.convertDate(past.get(i), "HH:mm:ss", "h:mm a"));
			
			pastTime.setTextColor(Color.GRAY);
			pastTime.setTextSize(14);
			pastTime.setGravity(Gravity.CENTER);
			pastTime.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			pastTable.addView(pastTime);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.trip_details_menu, menu);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId())
	    {
	    case R.id.trip_details_map:
	        // Forwards every copied intent field unchanged, so the map screen gets the same trip
	        // identifiers this screen was opened with.
	        Intent mapIntent = new Intent(getApplicationContext(), TripPointsActivity.class);
	        mapIntent.putExtra("StopKey", this.stopKey);
	        mapIntent.putExtra("TripHeadsign", this.tripHeadsign);
	        mapIntent.putExtra("RouteKey", this.routeKey);
	        mapIntent.putExtra("TripKey", this.tripKey);
	        mapIntent.putExtra("CalendarAllKey", this.calendarKey);
	        mapIntent.putExtra("Direction", this.direction);
	        mapIntent.putExtra("datetime", this.datetime);
	        mapIntent.putExtra("Action", this.action);
	        startActivity(mapIntent);
	        return true;
	    case R.id.trip_details_stops:
			// Loads the trip's stops in the background. The results appear as route alerts, not in
			// this layout.
			this.progressDialog = ProgressDialog.show(TripDetailsActivity.this, "", "Getting Timetable", true);
			new TripPointsStarter(this).start();
	        return true;
	    case android.R.id.home:
            finish();
            break;        
	    }
	    
	    // Every item counts as handled.
	    return true;
	}
	
	View.OnLongClickListener stopLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// Reads the stop key back from the StopKey view that showTripDetails filled, then
			// opens the add-favorite dialog for that key.
			TextView stopName = (TextView)v.getRootView().findViewById(R.id.StopKey);
			
			String stopKey = stopName.getText().toString();
			
			FavoritesManager manager = new FavoritesManager(TripDetailsActivity.this, prefs);
			manager.showAddFavoriteDialog(Integer.parseInt(stopKey));
			
			return true;
		}
    	
    };
    
	/**
	 * Fetches the trip points off the UI thread, then turns them into TripStop objects and shows
	 * route alerts on the UI thread.
	 */
	final class LoadTripPointsTask extends AsyncTask<Object, Void, Object> {
		@Override
		protected Object doInBackground(Object... args) {
			return this.fetchTripPoints();
		}
		
		@Override
		protected void onPostExecute(Object result) {
			String data = (String)result;		
			JSONArray items = new JSONArray();
			
			try {
				items = ServiceUtils.parseJsonArray(data);
				
				// The list is cleared only after the response parses as an array, so a response
				// that does not parse leaves the earlier list in place.
				trips.clear();
				
				for (int i=0; i<items.length(); i++) {
					TripStop trip = TripStop.fromJson(items.getJSONObject(i));
					trips.add(trip);						
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Runs even when parsing failed, using whatever trips holds at that point.
			ServiceUtils.showRouteAlerts(TripDetailsActivity.this, trips, Integer.parseInt(stopKey));
			
			progressDialog.dismiss();
		}
		
		/**
		 * On an IOException this returns an empty string, and that empty string reaches the parser
		 * in onPostExecute.
		 */
		private String fetchTripPoints () {
			String uri = "";
			String json = "";
			
			try {
				// Headsign and datetime are URL-encoded as UTF-8. The key fields are added exactly
				// as the intent supplied them.
				uri = "http://transit.example/svc/StopRest.svc/getTripPoints?_stop=" + stopKey + 
						"&_tripheadsign=" + URLEncoder.encode(tripHeadsign, "utf-8") + 
						"&_route=" + routeKey + 
						"&_datetime=" + URLEncoder.encode(datetime, "utf-8") +
						"&_trip=" + tripKey + 
						"&_calendar=" + calendarKey + 
						"&_direction=" + direction;
				json = ServiceUtils.callService(uri, "getTripPoints", ServiceUtils.getAndroidId(TripDetailsActivity.this), prefs);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return json;
		}
	}
	
	final class LoadTripDetailsTask extends AsyncTask<Object, Void, Object> {
		@Override
		protected Object doInBackground(Object... args) {
			return this.fetchTripDetails();
		}
		
		@Override
		protected void onPostExecute(Object result) {
			String data = (String)result;		
			Stop stop = new Stop();
			JSONObject json = null;
			List<String> past = new ArrayList<String>();
			List<String> upcoming = new ArrayList<String>();
			
			// The dialog is dismissed before parsing, so it closes even when the response is
			// malformed and nothing gets shown.
			progressDialog.dismiss();
			try {
				json = new JSONObject(data);
								
				// Expects an object with Stop, Past and Upcoming keys. If any of them is missing,
				// a JSONException is thrown and showTripDetails is skipped entirely.
				stop = Stop.fromJson(json.getJSONObject("Stop"), prefs);
				
				JSONArray pastJson = json.getJSONArray("Past");
				
				for (int i=0; i<pastJson.length(); i++) {
					String time = pastJson.optString(i);
					past.add(time);						
				}

				JSONArray upcomingJson = json.getJSONArray("Upcoming");
				
				for (int i=0; i<upcomingJson.length(); i++) {
					String time = upcomingJson.optString(i);
					upcoming.add(time);						
				}

				showTripDetails(stop, past, upcoming);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Uses the same query parameters as fetchTripPoints but a different service operation, and
		 * also returns an empty string when the call fails.
		 */
		private String fetchTripDetails () {
			String uri = "";
			String json = "";
			
			try {
				uri = "http://transit.example/svc/StopRest.svc/getTripDetails?_stop=" + stopKey + 
						"&_tripheadsign=" + URLEncoder.encode(tripHeadsign, "utf-8") + 
						"&_route=" + routeKey + 
						"&_datetime=" + URLEncoder.encode(datetime, "utf-8") +
						"&_trip=" + tripKey + 
						"&_calendar=" + calendarKey + 
						"&_direction=" + direction;
				json = ServiceUtils.callService(uri, "getTripDetails", ServiceUtils.getAndroidId(TripDetailsActivity.this), prefs);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return json;
		}
	}		
}
