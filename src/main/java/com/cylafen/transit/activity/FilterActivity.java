/*
 * Shows and edits the search filters (agency group, view type, date, preferred location, plus stop
 * and route text) for the screen named in the Action extra. On creation it captures six filter
 * values from the launching intent, or from Preferences when no agency group is passed, but
 * displays the values currently stored in Preferences. Tapping a filter row hands the captured
 * values and typed text to a prompt activity and finishes. Apply checks the typed stop and route
 * against their autocomplete lists and opens the target screen, while back, home and cancel write
 * the captured values back to Preferences before closing.
 */
package com.cylafen.transit.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cylafen.controls.DelayedAutoCompleteTextView;
import com.cylafen.transit.adapter.AutoCompleteAdapter;
import com.cylafen.transit.settings.Lookups;
import com.cylafen.transit.settings.Option;
import com.cylafen.transit.settings.Preferences;
import com.cylafen.transit.favorites.GetFavoritesActivity;
import com.cylafen.transit.goog.R;
import com.cylafen.transit.util.ServiceUtils;

public class FilterActivity extends Activity {

	/**
	 * Name of the screen that opened this one; section hiding and apply branch on it, and every
	 * prompt receives it. It is never null after onCreate.
	 */
	private String action = "";
	private Preferences settings;
	private String stopQuery = "";
	private String routeQuery = "";
	private DelayedAutoCompleteTextView stopText;
	private DelayedAutoCompleteTextView routeText;
	private AutoCompleteAdapter stopAdapter;
	private AutoCompleteAdapter routeAdapter;
	/**
	 * Filter values captured in onCreate and only assigned there; saveFilterSettings writes them
	 * back and each prompt listener forwards them as the orig* extras.
	 */
	private int agencyGroup, viewType, todayTomorrow;
	private String agencyGroupName, todayTomorrowDate; 
	private boolean usePreferredLocation;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.filter_layout);
		
		// Support back button on the action bar
    	this.getActionBar().setDisplayHomeAsUpEnabled(true);
    	
        // Set right padding on the home icon
    	ImageView up = (ImageView) this.findViewById(android.R.id.home);
    	// Only the right padding changes, to 8 pixels; the other three sides keep their current
    	// values.
    	up.setPadding(up.getPaddingLeft(), up.getPaddingTop(), 8, up.getPaddingBottom());
    	
		// get preferences
		settings = new Preferences(this);

		// title
		this.setTitle("Filters / Search"); 
		
        stopText = (DelayedAutoCompleteTextView)findViewById(R.id.txtAutoStop);
        // The first argument selects which lookup the adapter runs; both adapters share this
        // activity's Preferences instance.
        stopAdapter = new AutoCompleteAdapter("lookupStop", this, settings);
        stopText.setAdapter(stopAdapter);
        // The flag is set before setText so it is already in place when the new text reaches the
        // adapter; the field receives the row's Title text rather than the adapter item itself.
        stopText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {               
            	
            	// Suppress filtering when an item is picked from the dropdown
            	stopAdapter.suppressFilter = true;
                
                TextView textView = (TextView) view.findViewById(R.id.Title);
                stopText.setText(textView.getText());
            }
        });          
		
        routeText = (DelayedAutoCompleteTextView)findViewById(R.id.txtAutoRoute);
        routeAdapter = new AutoCompleteAdapter("lookupRoute", this, settings);
        routeText.setAdapter(routeAdapter);
        // Mirrors the stop listener for the route field and its own adapter.
        routeText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {               
                
            	// Suppress filtering when an item is picked from the dropdown
            	routeAdapter.suppressFilter = true;
            	
                TextView textView = (TextView) view.findViewById(R.id.Title);
                routeText.setText(textView.getText());
            }
        });          
        
		// get what activity called the filter
		Intent intent = getIntent();
		action = intent.getStringExtra("Action");
		stopQuery = getIntent().getStringExtra("qstop");
		routeQuery = getIntent().getStringExtra("qroute");
		
		// get values passed into this activity
		agencyGroup = intent.getIntExtra("origAgencyGroup", 0);
		agencyGroupName = intent.getStringExtra("origAgencyGroupName");
		viewType = intent.getIntExtra("origViewType", 0);
		todayTomorrow = intent.getIntExtra("origTodayTomorrow", 0);
		todayTomorrowDate = intent.getStringExtra("origTodayTomorrowDate");
		usePreferredLocation = intent.getBooleanExtra("origUsePreferredLocation", false);

		// null checks
		if (action == null) {action = "";}
		if (stopQuery == null) {stopQuery = "";}
		if (routeQuery == null) {routeQuery = "";}
		if (agencyGroupName == null) {agencyGroupName = "";}
		if (todayTomorrowDate == null) {todayTomorrowDate = "";}
		
		// Zero is the only trigger: when it holds, all six values come from Preferences and any
		// other orig* extras are ignored; a nonzero group keeps all six from the intent, with 0,
		// empty or false for keys that were absent.
		if (agencyGroup == 0) {
			
			// default values based on settings
			agencyGroup = settings.getAgencyGroup();
			agencyGroupName = settings.getAgencyGroupName();
			viewType = settings.getType();
			todayTomorrow = settings.getTodayTomorrow();
			todayTomorrowDate = settings.getTodayTomorrowDate();
			usePreferredLocation = settings.getUsePreferredLocation();
		}
		
		// hide them if they arent needed for this activity
		if (action.equals("GetFavoritesActivity")) {
			findViewById(R.id.FilterAgencyGroupHeader).setVisibility(View.GONE);
			findViewById(R.id.FilterAgencyGroupSub).setVisibility(View.GONE);
			findViewById(R.id.FilterAgencyGroup).setVisibility(View.GONE);
			findViewById(R.id.FilterViewTypeHeader).setVisibility(View.GONE);
			findViewById(R.id.FilterViewTypeSub).setVisibility(View.GONE);
			findViewById(R.id.FilterViewType).setVisibility(View.GONE);
		    findViewById(R.id.llFilterStopHeader).setVisibility(View.GONE);
			findViewById(R.id.FilterStop).setVisibility(View.GONE);
		    findViewById(R.id.llFilterRouteHeader).setVisibility(View.GONE);
			findViewById(R.id.FilterRoute).setVisibility(View.GONE);
		}

		// set what the button is based on the settings
        ToggleButton tbPreferredLocation = (ToggleButton)findViewById(R.id.tbPreferredLocation);		
		// The toggle reflects the stored preference, not the usePreferredLocation field taken from
		// the intent.
		if (settings.getUsePreferredLocation()) {
			tbPreferredLocation.setChecked(true);
		}
		else {
			tbPreferredLocation.setChecked(false);
		}

		// Puts back text passed in as qstop or qroute; an empty query leaves the field as it is.
		if (stopQuery.length() > 0) {
			stopText.setText(stopQuery);
		}
			
		if (routeQuery.length() > 0) {
			routeText.setText(routeQuery);
		}
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		
		// prepre agency group text
		View agencyGroupRow = inflater.inflate(R.layout.key_value, null);
	    TextView agencyGroupValue = (TextView) agencyGroupRow.findViewById(R.id.Value);
	    // The displayed rows read current Preferences rather than the captured fields, so what is
	    // shown can differ from what saveFilterSettings will write back.
	    agencyGroupValue.setText(settings.getAgencyGroupName());   

		// prepre view type text
		Option viewtype = Lookups.routeFilters.get(settings.getType());
		
		View viewTypeRow = inflater.inflate(R.layout.key_value, null);
	    TextView viewTypeValue = (TextView) viewTypeRow.findViewById(R.id.Value);
	    viewTypeValue.setText(viewtype.name);   
	    
	    // The sub line is only made visible when the option has a non-empty description; the same
	    // rule applies to the date row below.
	    TextView viewTypeValueSub = (TextView) viewTypeRow.findViewById(R.id.ValueSub);
	    if (viewtype.description.length() > 0){
	    	viewTypeValueSub.setText(viewtype.description);
	    	viewTypeValueSub.setVisibility(View.VISIBLE);
	    }
	
	    // prepre today tomorrow text
	    Option date = Lookups.dateOptions.get(settings.getTodayTomorrow());
	    
	    View todayTomorrowRow = inflater.inflate(R.layout.key_value, null);
	    TextView todayTomorrowValue = (TextView) todayTomorrowRow.findViewById(R.id.Value);

	    // Date option 2 shows the stored date reformatted instead of the option name; any
	    // conversion failure leaves the text empty instead of letting the exception escape
	    // onCreate.
	    String dateString = "";
	    try {
		    if (settings.getTodayTomorrow() == 2)
		    	dateString = ServiceUtils.convertDate(settings.getTodayTomorrowDate(), "yyyy-MM-dd HH:mm:ss", "EEEEE, MMMMM d, yyyy h:mm a");
	    }
	    catch (Exception e) {
	    	dateString = "";
	    }
	    todayTomorrowValue.setText(settings.getTodayTomorrow() == 2 ? dateString : date.name);   

	    TextView todayTomorrowSubValue = (TextView) todayTomorrowRow.findViewById(R.id.ValueSub);
	    if (date.description.length() > 0) {
	    	todayTomorrowSubValue.setText(date.description);
	    	todayTomorrowSubValue.setVisibility(View.VISIBLE);
	    }
	    
		TableLayout agencyGroupTable = (TableLayout)findViewById(R.id.FilterAgencyGroup);
		TableLayout viewTypeTable = (TableLayout)findViewById(R.id.FilterViewType);
		TableLayout dateTable = (TableLayout)findViewById(R.id.FilterDate);
		
	    // The listeners are fields initialised when the activity object is constructed, so they
	    // already exist when onCreate attaches them here.
	    agencyGroupTable.setOnClickListener(agencyGroupClickListener);
		viewTypeTable.setOnClickListener(viewTypeClickListener);
		dateTable.setOnClickListener(dateClickListener);

		// FILL_PARENT width makes each inflated row span the full width of its table.
		agencyGroupTable.addView(agencyGroupRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		viewTypeTable.addView(viewTypeRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		dateTable.addView(todayTomorrowRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

	}
	
	/**
	 * Forwards the current stop and route text plus the captured values under the same keys
	 * onCreate reads, then finishes this screen without saving; CLEAR_TOP removes activities above
	 * an existing instance of the target in its task.
	 */
	View.OnClickListener agencyGroupClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
		    Intent i = new Intent(getApplicationContext(), com.cylafen.transit.activity.prompts.SetAgencyGroupActivity.class);
		    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    i.putExtra("Action", action);
		    i.putExtra("qstop", stopText.getText().toString());
		    i.putExtra("qroute", routeText.getText().toString());
			i.putExtra("origAgencyGroup", agencyGroup);
			i.putExtra("origAgencyGroupName", agencyGroupName);
			i.putExtra("origViewType", viewType);
			i.putExtra("origTodayTomorrow", todayTomorrow);
			i.putExtra("origTodayTomorrowDate", todayTomorrowDate);
			i.putExtra("origUsePreferredLocation", usePreferredLocation);
		    startActivity(i);
		    finish();
		}
	};
	
	/**
	 * Same hand-off as the agency group listener, targeting the view type prompt.
	 */
	View.OnClickListener viewTypeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    Intent i = new Intent(getApplicationContext(), com.cylafen.transit.activity.prompts.SetViewTypeActivity.class);
		    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    i.putExtra("Action", action);
		    i.putExtra("qstop", stopText.getText().toString());
		    i.putExtra("qroute", routeText.getText().toString());
			i.putExtra("origAgencyGroup", agencyGroup);
			i.putExtra("origAgencyGroupName", agencyGroupName);
			i.putExtra("origViewType", viewType);
			i.putExtra("origTodayTomorrow", todayTomorrow);
			i.putExtra("origTodayTomorrowDate", todayTomorrowDate);
			i.putExtra("origUsePreferredLocation", usePreferredLocation);
		    startActivity(i);
		    finish();

		}
	};
	
	/**
	 * Same hand-off again, targeting the date prompt.
	 */
	View.OnClickListener dateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    Intent i = new Intent(getApplicationContext(), com.cylafen.transit.activity.prompts.SetDateActivity.class);
		    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    i.putExtra("Action", action);
		    i.putExtra("qstop", stopText.getText().toString());
		    i.putExtra("qroute", routeText.getText().toString());
			i.putExtra("origAgencyGroup", agencyGroup);
			i.putExtra("origAgencyGroupName", agencyGroupName);
			i.putExtra("origViewType", viewType);
			i.putExtra("origTodayTomorrow", todayTomorrow);
			i.putExtra("origTodayTomorrowDate", todayTomorrowDate);
			i.putExtra("origUsePreferredLocation", usePreferredLocation);
		    startActivity(i);
		    finish();

		}
	};

	/**
	 * The fields are only assigned in onCreate, so this writes back the values captured there,
	 * overwriting whatever these six preferences hold now, including a change made by the
	 * preferred location toggle. Apply never calls it, so only apply leaves such changes in place.
	 */
	private void saveFilterSettings() {
		settings.setAgencyGroup(agencyGroup);
		settings.setAgencyGroupName(agencyGroupName);
		settings.setType(viewType);
		settings.setTodayTomorrow(todayTomorrow);
		settings.setTodayTomorrowDate(todayTomorrowDate);
		settings.setUsePreferredLocation(usePreferredLocation);
		
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Saving calls finish before the default back handling runs; the result of super is still
		// returned.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.saveFilterSettings();
		}
		
		return super.onKeyDown(keyCode, event);
	}	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
 
        // Every menu item is reported as handled, but only the home icon does anything.
        switch (item.getItemId()) {
 
        // app icon in action bar clicked
        case android.R.id.home:
    		this.saveFilterSettings();        	
            break;
        }
 
        return true;
    }
	
	/**
	 * Writes the preference immediately. Turning it on also opens the location prompt without
	 * finishing, so this screen stays beneath it; only Action is forwarded.
	 */
	public void onPreferredLocationClicked(View view) {
	    // Is the toggle on?
	    boolean on = ((ToggleButton) view).isChecked();
	    
	    if (on) {
	    	// save preference updated flag
	        settings.setUsePreferredLocation(true);

	        // pick the preferred location
		    Intent i = new Intent(getApplicationContext(), com.cylafen.transit.activity.prompts.SetPreferredLocationActivity.class);
		    i.putExtra("Action", action);
		    startActivity(i);
	    }
	    else {
	    	// save preference updated flag
	        settings.setUsePreferredLocation(false);
	    }
	}
	
	/**
	 * Only GetStopsActivity and GetFavoritesActivity are handled; any other action, including the
	 * empty default, leaves the screen open and does nothing.
	 */
	public void apply (View view) {
		if (action.equals("GetStopsActivity")){
		    Intent i = new Intent(getApplicationContext(), com.cylafen.transit.activity.GetStopsActivity.class);
		    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    // A non-empty stop must equal an adapter item after trimming: typing " Main St "
		    // passes only if getAllItems contains "Main St", and the extra then carries the
		    // untrimmed text. An empty field adds no extra.
		    if (!stopText.getText().toString().trim().isEmpty()) {
		    	if (((AutoCompleteAdapter) stopText.getAdapter()).getAllItems().indexOf(stopText.getText().toString().trim()) == -1) {
		    		Toast.makeText(this, "You must select a stop from the dropdown", Toast.LENGTH_LONG).show();
		    		return;
		    	}
		    	i.putExtra("qstop", stopText.getText().toString());
		    }
		    if (!routeText.getText().toString().trim().isEmpty()) {
		    	// Checked only after the stop passes; a failure here also returns without
		    	// launching anything.
		    	if (((AutoCompleteAdapter) routeText.getAdapter()).getAllItems().indexOf(routeText.getText().toString().trim()) == -1) {
		    		Toast.makeText(this, "You must select a route from the dropdown", Toast.LENGTH_LONG).show();
		    		return;
		    	}
		    	i.putExtra("qroute", routeText.getText().toString());
		    }
		    startActivity(i);
		    finish();
		} else if (action.equals("GetFavoritesActivity")){
		    // No query extras are passed to favorites, and nothing is written back to Preferences.
		    Intent i = new Intent(getApplicationContext(), GetFavoritesActivity.class);
		    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(i);
		    finish();
		}
	}

	/**
	 * Behaves like back: restores the captured values and closes.
	 */
	public void cancel (View view) {
		this.saveFilterSettings();
	}
}
