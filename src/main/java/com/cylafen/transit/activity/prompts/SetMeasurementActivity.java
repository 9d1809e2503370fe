/*
 * Shows each entry of Lookups.measurements as a tappable row and saves the tapped row's list index
 * as the "Measurement" int preference. onCreate reads the "Action" extra and builds the rows. The
 * click listener, the hardware back key and the action bar home item all reopen SettingsActivity
 * with that same Action value. The row's Key text view holds the index and is the only link
 * between a clicked view and the option it shows.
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

public class SetMeasurementActivity extends Activity {
	
	private Preferences preferences;
	/**
	 * Starts as empty so it is never null when it is forwarded in an extra.
	 */
	private String action = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.key_value_layout);
    	setTitle("Set System of Measurement");
    	
    	/* Set up the action bar back button */
        getActionBar().setDisplayHomeAsUpEnabled(true);
        ImageView actionBarBackButton = (ImageView)findViewById(android.R.id.home);
        // Sets the right padding of the action bar home icon to 8 pixels and keeps the other three
        // sides as they were.
        actionBarBackButton.setPadding(actionBarBackButton.getPaddingLeft(), 
        							   actionBarBackButton.getPaddingTop(),
        							   8,
        							   actionBarBackButton.getPaddingBottom());
		
		preferences = new Preferences(this);
    	
    	// The caller's Action is not used on this screen. It is only passed back unchanged to
    	// SettingsActivity on every exit path.
    	action = getIntent().getStringExtra("Action");
    	if (action == null) action = "";
		
		TableLayout kvTable = (TableLayout)findViewById(R.id.KeyValues);
		// The table is cleared first, so it holds only the rows added by the loop below.
		kvTable.removeAllViews();
		
		// Add a row for each measurement option and listen for a click on it
	    for (int c = 0; c < Lookups.measurements.size(); c++) {
	    	Option option = Lookups.measurements.get(c);
	        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.key_value, null);
			TableLayout keyValueView = (TableLayout)v.findViewById(R.id.KeyValueTableLayout);
			keyValueView.setOnClickListener(keyValueClickListener);
			TextView tv = (TextView)v.findViewById(R.id.Key);
			// The loop index becomes the row's Key text and onClick parses it back. Tapping the
			// third row, c = 2, stores 2. The saved value is a position in Lookups.measurements,
			// so reordering that list changes what stored values mean.
			tv.setText(Integer.toString(c));
			tv = (TextView)v.findViewById(R.id.Value);
			tv.setText(option.name);
			tv = (TextView)v.findViewById(R.id.ValueSub);
			// With an empty description the sub-line gets no text and keeps the visibility the
			// layout gives it.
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
			// Only each row's KeyValueTableLayout is given this listener in onCreate, so this
			// check matches those rows.
			if (v.getId() == R.id.KeyValueTableLayout) {
				TextView tvKey = (TextView)v.findViewById(R.id.Key);
				// commit writes synchronously, so the new value is stored before SettingsActivity
				// is started below.
				preferences.prefs.edit().putInt("Measurement", Integer.parseInt(tvKey.getText().toString())).commit();

				Intent setMeasurementActivity = new Intent(getApplicationContext(), SettingsActivity.class);
	            // CLEAR_TOP closes the activities above an existing SettingsActivity in the task
	            // instead of stacking another copy.
	            setMeasurementActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            setMeasurementActivity.putExtra("Action", action);               
	            startActivity(setMeasurementActivity);
		        // Finishing removes this prompt, so going back from the settings screen does not
		        // land here again.
		        finish();
			}
		}
	};
	
	/* Handle the press of the physical back (return) button */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key reopens settings without writing anything, so the stored measurement stays
		// as it was.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent settingsActivity = new Intent(getApplicationContext(), SettingsActivity.class);
			settingsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			settingsActivity.putExtra("Action", action);
			startActivity(settingsActivity);
			finish();
		}
		
		// The key event is still handed to the superclass after the restart.
		return super.onKeyDown(keyCode, event);
	}
	
	/* Handle the press of an item in the Actionbar */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        
        	/* Back button pressed */
	        case android.R.id.home:
	        	// The action bar up arrow behaves exactly like the hardware back key.
	        	Intent settingsActivity = new Intent(getApplicationContext(), SettingsActivity.class);
				settingsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				settingsActivity.putExtra("Action", action);
				startActivity(settingsActivity);
		        finish();
		        return true;	

        }
        // Every item is reported as consumed, whether it was handled or not.
        return true;
    }
}
