/*
 * Shows each entry of Lookups.locationOptions as a tappable row and saves the tapped row's list
 * index as the "StartupLocation" int preference. onCreate reads the "Action" extra and builds the
 * rows. Every exit reopens SettingsActivity with that Action. When the saved choice is 1, the
 * click also opens SetPreferredLocationActivity on top of settings so the user can pick the
 * location on a map.
 */
package com.cylafen.transit.activity.prompts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cylafen.transit.activity.SettingsActivity;
import com.cylafen.transit.settings.Option;
import com.cylafen.transit.settings.Preferences;
import com.cylafen.transit.settings.Lookups;
import com.cylafen.transit.goog.R;

public class SetStartupLocationActivity extends Activity {
	
	private Preferences preferences;
	/**
	 * Starts as empty so it is never null when it is forwarded to SettingsActivity.
	 */
	private String action = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.key_value_layout);
    	setTitle("Set Startup Location");
    	
    	/* Set up the action bar back button */
        getActionBar().setDisplayHomeAsUpEnabled(true);
        ImageView actionBarBackButton = (ImageView) findViewById(android.R.id.home);
        // Sets the right padding of the action bar home icon to 8 pixels and keeps the other sides
        // unchanged.
        actionBarBackButton.setPadding(actionBarBackButton.getPaddingLeft(), 
        							   actionBarBackButton.getPaddingTop(),
        							   8,
        							   actionBarBackButton.getPaddingBottom());
		
		preferences = new Preferences(this);
    	
    	action = getIntent().getStringExtra("Action");
    	if (action == null) action = "";
		
		TableLayout kvTable = (TableLayout)findViewById(R.id.KeyValues);
		// Clearing first leaves only the rows built by the loop.
		kvTable.removeAllViews();
		
		// Add a row for each startup location option and listen for a click on it
	    for (int c = 0; c < Lookups.locationOptions.size(); c++) {
	    	Option option = Lookups.locationOptions.get(c);
	        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.key_value, null);
			TableLayout keyValueView = (TableLayout)v.findViewById(R.id.KeyValueTableLayout);
			keyValueView.setOnClickListener(keyValueClickListener);
			TextView tv = (TextView)v.findViewById(R.id.Key);
			// The index c is stored as the row's Key text and parsed back on click. Tapping the
			// second row stores 1, which also opens the map prompt.
			tv.setText(Integer.toString(c));
			tv = (TextView)v.findViewById(R.id.Value);
			tv.setText(option.name);
			tv = (TextView)v.findViewById(R.id.ValueSub);
			// An empty description leaves the sub-line as the layout defines it.
			if (option.description.length() > 0) {
				tv.setText(option.description);
				tv.setVisibility(View.VISIBLE);
			}
			kvTable.addView(v, new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,  
					ViewGroup.LayoutParams.WRAP_CONTENT));
	    }
	}
	
	/* This click listener is called when the key value list item is clicked */
	View.OnClickListener keyValueClickListener = new View.OnClickListener() {
		public final void onClick(View v) {
			if (v.getId() == R.id.KeyValueTableLayout) {
				TextView tvKey = (TextView)v.findViewById(R.id.Key);
				// commit is synchronous, so the value is written before getStartupLocation is
				// checked below.
				preferences.prefs.edit().putInt("StartupLocation", Integer.parseInt(tvKey.getText().toString())).commit();

				Intent setStartupLocationActivity = new Intent(getApplicationContext(), SettingsActivity.class);
				setStartupLocationActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				setStartupLocationActivity.putExtra("Action", action);
				// Settings is started first and the map prompt after it, so the map screen sits on
				// top and finishing it returns to settings.
				startActivity(setStartupLocationActivity);
				
				// Option 1 asks the user to pick the location on a map
				if (preferences.getStartupLocation() == 1) {
					// No Action extra is added, so that activity sees an empty Action: it shows
					// "Preferred Location" and only finishes on back.
					Intent setPreferredLocationActivity = new Intent(getApplicationContext(), SetPreferredLocationActivity.class);
					startActivity(setPreferredLocationActivity);
				}
				
		        // Finishing removes this prompt from the stack in both cases.
		        finish();
			}
		}
	};
	
	/* Handle the press of the physical back (return) button */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reopens settings with the same Action and saves nothing, so the previous startup
		// choice stays.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent settingsActivity = new Intent(getApplicationContext(), SettingsActivity.class);
			settingsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			settingsActivity.putExtra("Action", action);
			startActivity(settingsActivity);
			finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/* Handle the press of an item in the Actionbar */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        
        	/* Back button pressed */
	        case android.R.id.home:
	            // The up arrow does the same as the hardware back key.
	            Intent settingsActivity = new Intent(getApplicationContext(), SettingsActivity.class);
				settingsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				settingsActivity.putExtra("Action", action);
				startActivity(settingsActivity);
		        finish();
		        break;	

        }
        // Every item is reported as consumed.
        return true;
    }
}
