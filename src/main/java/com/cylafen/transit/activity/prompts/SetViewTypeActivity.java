/*
 * Lets the user pick a view type from Lookups.routeFilters and saves the tapped row's list index
 * through preferences.setType. The screen is a stop along the way from FilterActivity. onCreate
 * copies the filter state that came in as extras: Action, query stop and route, agency group and
 * name, view type, today/tomorrow and its date, and the preferred-location flag. The click
 * handler, the back key and the up arrow all reopen FilterActivity with those same values
 * unchanged. Only the type is changed, and only through preferences, so the filter screen can be
 * rebuilt with its earlier selections.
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

import com.cylafen.transit.activity.FilterActivity;
import com.cylafen.transit.settings.Option;
import com.cylafen.transit.settings.Preferences;
import com.cylafen.transit.settings.Lookups;
import com.cylafen.transit.goog.R;

public class SetViewTypeActivity extends Activity {
	
	private Preferences preferences;
	private String action = "";
	/**
	 * The query and "orig" fields are only carried through and sent back to FilterActivity;
	 * nothing on this screen reads them.
	 */
	private String queryStop = "";
	private String queryRoute = "";
	/**
	 * Absent int extras default to 0 and the boolean to false, so only the string extras need the
	 * null checks below.
	 */
	private int agencyGroup;
	private String agencyGroupName;
	private int viewType;
	private int todayTomorrow;
	private String todayTomorrowDate;
	private boolean usePreferredLocation;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.key_value_layout);
    	setTitle("Set Type");
    	
    	/* Get the original filter selections */
        Intent i = getIntent();
        action = i.getStringExtra("Action");
        queryStop = i.getStringExtra("qstop");
        queryRoute = i.getStringExtra("qroute");
        agencyGroup = i.getIntExtra("origAgencyGroup", 0);
        agencyGroupName = i.getStringExtra("origAgencyGroupName");
        viewType = i.getIntExtra("origViewType", 0);
        todayTomorrow = i.getIntExtra("origTodayTomorrow", 0);
        todayTomorrowDate = i.getStringExtra("origTodayTomorrowDate");
        usePreferredLocation = i.getBooleanExtra("origUsePreferredLocation", false);
    	
    	// The five string extras become empty when absent, so null is never forwarded back to
    	// FilterActivity.
    	if (action == null) action = "";
    	if (queryStop == null) queryStop = "";
    	if (queryRoute == null) queryRoute = "";
    	if (agencyGroupName == null) agencyGroupName = "";
    	if (todayTomorrowDate == null) todayTomorrowDate = "";
    	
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
		
		TableLayout kvTable = (TableLayout)findViewById(R.id.KeyValues);
		// The table is cleared so it shows only the rows added below.
		kvTable.removeAllViews();
		
		// Add a row for each type option and listen for a click on it
	    for (int c = 0; c < Lookups.routeFilters.size(); c++) {
	    	Option option = Lookups.routeFilters.get(c);
	        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.key_value, null);
			TableLayout keyValueView = (TableLayout)v.findViewById(R.id.KeyValueTableLayout);
			keyValueView.setOnClickListener(keyValueClickListener);
			TextView tv = (TextView)v.findViewById(R.id.Key);
			// The row index is stored as the Key text. Tapping the first row passes 0 to setType,
			// so the saved type is a position in Lookups.routeFilters.
			tv.setText(Integer.toString(c));
			tv = (TextView)v.findViewById(R.id.Value);
			tv.setText(option.name);
			tv = (TextView)v.findViewById(R.id.ValueSub);
			// Rows with an empty description keep the sub-line as the layout has it.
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
			// Only each row's KeyValueTableLayout has this listener attached.
			if (v.getId() == R.id.KeyValueTableLayout) {
				TextView tvKey = (TextView)v.findViewById(R.id.Key);
				// The type is saved before FilterActivity is reopened, so the new choice is
				// already stored when that screen starts.
				preferences.setType(Integer.parseInt(tvKey.getText().toString()));

				Intent filterActivity = new Intent(getApplicationContext(), FilterActivity.class);
				// CLEAR_TOP closes the activities above an existing FilterActivity in the task
				// rather than adding another copy.
				filterActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				filterActivity.putExtra("Action", action);
				filterActivity.putExtra("qstop", queryStop);
				filterActivity.putExtra("qroute", queryRoute);
				// The "orig" values go back under the same keys they were read from, so the filter
				// screen gets its earlier state unchanged.
				filterActivity.putExtra("origAgencyGroup", agencyGroup);
				filterActivity.putExtra("origAgencyGroupName", agencyGroupName);
				filterActivity.putExtra("origViewType", viewType);
				filterActivity.putExtra("origTodayTomorrow", todayTomorrow);
				filterActivity.putExtra("origTodayTomorrowDate", todayTomorrowDate);
				filterActivity.putExtra("origUsePreferredLocation", usePreferredLocation);
				startActivity(filterActivity);
			
		        // Finishing removes this prompt so back from the filter screen does not return
		        // here.
		        finish();
			}
		}
	};

	
	/* Handle the press of the physical back (return) button */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back returns to FilterActivity with the same carried state and does not call
			// setType, so the previous type stays.
			Intent filterActivity = new Intent(getApplicationContext(), FilterActivity.class);
	        filterActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        filterActivity.putExtra("Action", action);
			filterActivity.putExtra("qstop", queryStop);
			filterActivity.putExtra("qroute", queryRoute);
			filterActivity.putExtra("origAgencyGroup", agencyGroup);
			filterActivity.putExtra("origAgencyGroupName", agencyGroupName);
			filterActivity.putExtra("origViewType", viewType);
			filterActivity.putExtra("origTodayTomorrow", todayTomorrow);
			filterActivity.putExtra("origTodayTomorrowDate", todayTomorrowDate);
			filterActivity.putExtra("origUsePreferredLocation", usePreferredLocation);
	        startActivity(filterActivity);
	        finish();
	        // Returning true here keeps the superclass from also handling the back key.
	        return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/* Handle the press of an item in the Actionbar */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        
        	/* Back button pressed */
	        case android.R.id.home:
	        	// The up arrow rebuilds the same intent as the back key, with all nine extras.
	        	Intent filterActivity = new Intent(getApplicationContext(), FilterActivity.class);
	        	filterActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	filterActivity.putExtra("Action", action);
				filterActivity.putExtra("qstop", queryStop);
				filterActivity.putExtra("qroute", queryRoute);
				filterActivity.putExtra("origAgencyGroup", agencyGroup);
				filterActivity.putExtra("origAgencyGroupName", agencyGroupName);
				filterActivity.putExtra("origViewType", viewType);
				filterActivity.putExtra("origTodayTomorrow", todayTomorrow);
				filterActivity.putExtra("origTodayTomorrowDate", todayTomorrowDate);
				filterActivity.putExtra("origUsePreferredLocation", usePreferredLocation);
		        startActivity(filterActivity);		        
			    finish();
		        break;	
	            
        }
        // Every item is reported as consumed, whether it was handled or not.
        return true;
    }
}
