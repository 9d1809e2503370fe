/*
 * Lets the user choose a location by centering a map, and stores the map center as string latitude
 * and longitude preferences. onCreate uses the "Action" extra to pick the title and header text,
 * then asks the map fragment for its map. onMapReady keeps the map and moves the camera to the
 * stored location. Both back paths call saveLocation first. When Action is "SplashActivity" they
 * then open GetStopsActivity or GetFavoritesActivity according to preferences.getHome(); for any
 * other Action they just finish.
 */
package com.cylafen.transit.activity.prompts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylafen.transit.activity.GetStopsActivity;
import com.cylafen.transit.favorites.GetFavoritesActivity;
import com.cylafen.transit.goog.R;
import com.cylafen.transit.settings.Preferences;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

public class SetPreferredLocationActivity extends FragmentActivity implements OnMapReadyCallback {

	/**
	 * Null until onMapReady runs. saveLocation checks it, so a back press before the map is ready
	 * leaves the stored location unchanged.
	 */
	private GoogleMap map;
	private Preferences preferences;
	private TextView headerText;
	/**
	 * Selects the title, the header text and the screen that back leads to.
	 */
	private String action = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferred_location_map_layout);
		
		action = getIntent().getStringExtra("Action");
    	if (action == null) action = "";
		
		// Three cases: "SplashActivity"; "GetStopsActivity" or "GetFavoritesActivity", which get
		// "Manual Location"; and anything else, including an empty Action, which gets "Preferred
		// Location".
		if (action.equals("SplashActivity")) 
			setTitle("Set TransitConstants");
		else if (action.equals("GetStopsActivity") || action.equals("GetFavoritesActivity"))
			setTitle("Manual Location");
		else
			setTitle("Preferred Location");
		
    	/* Set up the action bar back button */
        getActionBar().setDisplayHomeAsUpEnabled(true);
        ImageView actionBarBackButton = (ImageView) findViewById(android.R.id.home);
        actionBarBackButton.setPadding(actionBarBackButton.getPaddingLeft(), 
				   					   actionBarBackButton.getPaddingTop(),
				   					   8,
				   					   actionBarBackButton.getPaddingBottom());
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        // This local named map holds the fragment, not the GoogleMap. The map field is set only in
        // onMapReady.
        SupportMapFragment map = (SupportMapFragment)fragmentManager.findFragmentById(R.id.PreferredLocationMap);
        // The map arrives later through onMapReady, with this activity as the callback.
        map.getMapAsync(this);
        
        headerText = (TextView)findViewById(R.id.PreferredLocationHeaderText); 
        if (action.equals("SplashActivity")) 
        	headerText.setText("Unable to acquire valid location. Set your location manually by centering the map to the location desired and pressing the back button.\n\nVerify that your GPS services and/or Network Location services are enabled in System settings.");
        else if (action.equals("GetStopsActivity") || action.equals("GetFavoritesActivity"))
        	headerText.setText("Center the map to the location you want as your manual location. Pressing back at anytime sets the centered location as your manual location.");
        else
        	headerText.setText("Center the map to the location you want as your preferred location. Pressing back at anytime sets the centered location as your preferred location.");
        
        preferences = new Preferences(this);
	}
	
	@Override
	public final void onMapReady(final GoogleMap map) {
		this.map = map;
		
		// "999" marks a location that has not been set yet
		if (preferences.getLatitude() != "999" && preferences.getLongitude() != "999") {
			// Locations are stored as strings and parsed back here, so a stored "45.5" becomes
			// 45.5.
			double lat = Double.parseDouble(preferences.getLatitude());
			double lon = Double.parseDouble(preferences.getLongitude());
			
			LatLng preferredLocation = new LatLng(lat, lon);
			// newLatLng changes only the camera target and keeps the current zoom. The move is not
			// animated.
			this.map.moveCamera(CameraUpdateFactory.newLatLng(preferredLocation));
		}
	}
	
	/**
	 * Reads the map field, so nothing is saved before the map is ready. The values are written with
	 * Double.toString, which is the form parseDouble in onMapReady reads back.
	 */
	private void saveLocation() {
		if (this.map == null) return;
		// The camera target is the map center, which is the point the header text tells the user
		// to set.
		LatLng loc = this.map.getCameraPosition().target;
		
		preferences.prefs.edit().putString("PreferredLocationLat", Double.toString(loc.latitude)).commit();
		// Each coordinate is written and committed through its own editor.
		preferences.prefs.edit().putString("PreferredLocationLon", Double.toString(loc.longitude)).commit();
	}
		
	/* Handle the press of the physical back (return) button */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The location is saved before the next screen is chosen, for every Action.
			saveLocation();
			
			if (action.equals("SplashActivity")) {
				Intent primaryIntent = null;
				
				// Home 0 opens GetStopsActivity and home 1 opens GetFavoritesActivity. For any
				// other value, no activity is started and this one is not finished here.
				switch (preferences.getHome()) {
				case 0:
					primaryIntent = new Intent(getApplicationContext(), GetStopsActivity.class);
					primaryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(primaryIntent);
					finish();
				    break;
					
				case 1:
					primaryIntent = new Intent(getApplicationContext(), GetFavoritesActivity.class);
					primaryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(primaryIntent);
					finish();
				    break;
				}
			} else {
				// For other callers, finishing simply returns to the screen that opened this one.
				finish();
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/* Handle the press of an item in the Actionbar */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        
        	/* Back button pressed */
	        case android.R.id.home:
	        	saveLocation();

	            if (action.equals("SplashActivity")) {
					Intent primaryIntent = null;
					
					// This is the same mapping as for the back key. Any home value other than 0 or
					// 1 returns before the finish below, so the activity stays open.
					switch (preferences.getHome()) {
					case 0:
						primaryIntent = new Intent(getApplicationContext(), GetStopsActivity.class);
						primaryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(primaryIntent);
					    break;
					    
					case 1:
						primaryIntent = new Intent(getApplicationContext(), GetFavoritesActivity.class);
						primaryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(primaryIntent);
					    break;

					default:
						return true;
					}
				}
	            // Runs for every Action other than splash, and after the start in cases 0 and 1.
	            finish();
		        break;	
	            
        }
        // Every item is reported as consumed.
        return true;
    }
}
