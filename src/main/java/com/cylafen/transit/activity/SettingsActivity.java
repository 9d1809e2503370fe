/*
 * Shows the settings screen and sends each change to the screen that handles it. onCreate reads
 * the stored preferences and builds three clickable rows: home page, measurement unit and startup
 * location. Each row shows the matching lookup option's name, with its description only when one
 * exists. It also sets the agency-alert and disable-ads toggles from stored values. Tapping a row
 * opens the matching prompt activity with the incoming "Action" extra and finishes this screen.
 * The agency-alert toggle writes straight to preferences, and the ad row hands off to the donation
 * screen.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cylafen.transit.activity.prompts.SetHomePageActivity;
import com.cylafen.transit.activity.prompts.SetMeasurementActivity;
import com.cylafen.transit.activity.prompts.SetStartupLocationActivity;
import com.cylafen.transit.goog.R;
import com.cylafen.transit.settings.Lookups;
import com.cylafen.transit.settings.Option;
import com.cylafen.transit.settings.Preferences;
import com.cylafen.transit.transaction.DonateActivity;

public class SettingsActivity extends Activity {
	/**
	 * Holds the incoming "Action" extra. It is never null once onCreate has run, and each prompt
	 * listener forwards it unchanged.
	 */
	private String action = "";
	
	private Preferences prefs;
	
	/**
	 * Only closes the screen. The agency-alert toggle has already saved its value, and the other
	 * settings are changed in their own prompt activities.
	 */
	public void apply(View view) {
		finish();
	}
	
	public void onAgencyAlertsClicked(View view) {
		// Reads the toggle's state after the click and saves it at once, so the stored flag
		// matches what the button shows.
		boolean on = ((ToggleButton) view).isChecked();
		
		if (on) {
			prefs.setShowAgencyAlerts(true);
		}
		else {
			prefs.setShowAgencyAlerts(false);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);
		setTitle("Settings");
		
		// Turns on the action bar's up arrow. Pressing it arrives in onOptionsItemSelected as
		// android.R.id.home.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		ImageView homeIcon = (ImageView)findViewById(android.R.id.home);
        // Keeps the icon's other padding and sets only the right padding, to 8 pixels.
        homeIcon.setPadding(homeIcon.getPaddingLeft(), homeIcon.getPaddingTop(), 8, homeIcon.getPaddingBottom());	

		this.prefs = new Preferences(this);
		
		Intent intent = getIntent();
		this.action = intent.getStringExtra("Action");
		// A missing extra becomes an empty string, so every later putExtra forwards a non-null
		// value.
		if (this.action == null) {
			this.action = "";
		}
		
		// Maps the stored home-page key to its display Option. The sub-line is made visible only
		// when the description is non-empty.
		Option modeOption = Lookups.modes.get(this.prefs.getHome());
		LayoutInflater modeInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View modeLayout = modeInflator.inflate (R.layout.key_value, null);

		TextView modeText = (TextView)modeLayout.findViewById(R.id.Value);
		modeText.setText(modeOption.name);
		
		TextView modeTextSub = (TextView)modeLayout.findViewById(R.id.ValueSub);
		if (modeOption.description.length() > 0) {
			modeTextSub.setText(modeOption.description);
			modeTextSub.setVisibility(View.VISIBLE);
		}
		
		// Same pattern as the home-page row, for the stored measurement unit.
		Option unitOption = Lookups.measurements.get(this.prefs.getMeasurement());
		LayoutInflater unitInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View unitLayout = unitInflator.inflate (R.layout.key_value, null);

		TextView unitText = (TextView)unitLayout.findViewById(R.id.Value);
		unitText.setText(unitOption.name);

		TextView unitTextSub = (TextView)unitLayout.findViewById(R.id.ValueSub);
		if (unitOption.description.length() > 0) {
			unitTextSub.setText(unitOption.description);
			unitTextSub.setVisibility(View.VISIBLE);
		}
		
		// Same pattern again, for the stored startup location.
		Option locationOption = Lookups.locationOptions.get(this.prefs.getStartupLocation());
		LayoutInflater locationInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View locationLayout = locationInflator.inflate (R.layout.key_value, null);

		TextView locationText = (TextView)locationLayout.findViewById(R.id.Value);
		locationText.setText(locationOption.name);
		
		TextView locationTextSub = (TextView)locationLayout.findViewById(R.id.ValueSub);
		if (locationOption.description.length() > 0) {
			locationTextSub.setText(locationOption.description);
			locationTextSub.setVisibility(View.VISIBLE);
		}

		// Sets the toggle from the stored flag. Later changes come back through
		// onAgencyAlertsClicked.
		ToggleButton agencyAlerts = (ToggleButton)findViewById(R.id.tbAgencyAlerts);
		if (this.prefs.getShowAgencyAlerts()) {
			agencyAlerts.setChecked(true);
		}
		else {
			agencyAlerts.setChecked(false);
		}

		// A level above 1 hides the whole disable-ads row. Level 1 keeps the row with its toggle
		// checked, and level 0 shows it unchecked. For example, level 2 removes the row, while
		// level 1 shows it switched on.
		if (this.prefs.getLevel() > 1) {
			RelativeLayout disableAds = (RelativeLayout)findViewById(R.id.rlDisableAds);
			disableAds.setVisibility(RelativeLayout.GONE);
		}
		
		ToggleButton toggle = (ToggleButton)findViewById(R.id.tbDisableAds);
		if (this.prefs.getLevel() > 0) {
			toggle.setChecked(true);
		}
		else {
			toggle.setChecked(false);
		}

		TableLayout modeTable = (TableLayout)findViewById(R.id.SettingHomePage);
		TableLayout unitTable = (TableLayout)findViewById(R.id.SettingMeasurement);
		TableLayout locationTable = (TableLayout)findViewById(R.id.SettingStartupLocation);
		
		// A click anywhere on a table opens that setting's prompt.
		modeTable.setOnClickListener(homePageListener);
		unitTable.setOnClickListener(measurementListener);
		locationTable.setOnClickListener(startupLocationListener);
		
		// The rows were inflated with no parent, so they are attached here at full width.
		modeTable.addView (modeLayout, new TableLayout.LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		unitTable.addView (unitLayout, new TableLayout.LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		locationTable.addView (locationLayout, new TableLayout.LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Opens the donation screen in place of this one rather than changing anything here. The
	 * toggle is rebuilt from the stored level the next time settings opens.
	 */
	public void onDisableAdsClicked(View view) {
		Intent intent = new Intent(getApplicationContext(), DonateActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen explicitly, then still passes the event to the default handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId())
	    {
	    case android.R.id.home:
            finish();
            break; 
	    }
	    // Reports every item as handled, including ones that match no case.
	    return true;
	}
	
    /**
     * Each prompt listener starts its activity with NEW_TASK and CLEAR_TOP and forwards action. It
     * then finishes this activity, so settings is not left underneath the prompt.
     */
    View.OnClickListener homePageListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		Intent intent = new Intent(getApplicationContext(), SetHomePageActivity.class);
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		intent.putExtra("Action", action);
    		startActivity(intent);
    		
    		finish();
    	}
    };
    
    /**
     * Same pattern as homePageListener, for the measurement prompt.
     */
    View.OnClickListener measurementListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		Intent intent = new Intent(getApplicationContext(), SetMeasurementActivity.class);
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		intent.putExtra("Action", action);
    		startActivity(intent);
    		
    		finish();
    	}
    };
    
    /**
     * Same pattern as homePageListener, for the startup-location prompt.
     */
    View.OnClickListener startupLocationListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		Intent intent = new Intent(getApplicationContext(), SetStartupLocationActivity.class);
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		intent.putExtra("Action", action);
    		startActivity(intent);
    		
    		finish();
    	}
    };

}
