/*
 * Lets the user pick the date option for the filter screen, with each entry of Lookups.dateOptions
 * shown as a row keyed by its list index. Tapping any index other than 2 saves that index with
 * setTodayTomorrow and returns to FilterActivity. Index 2 opens a date picker and then a time
 * picker, and only when both are set does it save a date-time string and option 2. The dateChosen
 * and timeChosen flags let the dismiss listeners tell a cancelled picker from a completed one, so
 * cancelling either returns to FilterActivity without saving. Every exit path passes action, the
 * query strings and the orig* values back unchanged.
 */
package com.cylafen.transit.activity.prompts;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cylafen.transit.activity.FilterActivity;
import com.cylafen.transit.settings.Lookups;
import com.cylafen.transit.settings.Option;
import com.cylafen.transit.settings.Preferences;
import com.cylafen.transit.goog.R;

import java.util.Calendar;

public class SetDateActivity extends Activity {
	
	private int originalAgencyGroup;
	private String originalAgencyGroupName;
	private int originalViewType;
	private int originalTodayTomorrow;
	private String originalTodayTomorrowDate;
	private boolean originalUsePreferredLocation;
	
	private Preferences appState;
	/**
	 * Holds the "year-month-day" text from dateSetListener until timeSetListener appends the time
	 * to it.
	 */
	private String selectedDate = "";
	/**
	 * Set inside the set listeners so that the matching dismiss listener does not navigate a
	 * second time after a choice was made.
	 */
	private boolean dateChosen = false;
	private boolean timeChosen = false;
	private String action = "";
	private String queryStop = "";
	private String queryRoute = "";
	
	 View.OnClickListener clickListener = new View.OnClickListener() {
			
		 public void onClick(View view) {
				// The Key text is the row index written in onCreate, so index 2 means the third
				// entry of Lookups.dateOptions.
				if (view.getId() == R.id.KeyValueTableLayout)
		 		{
		         	TextView tvId = (TextView)view.findViewById(R.id.Key);
		         	
		         	// Option 2 lets the user pick a specific date and starting time
		         	if (Integer.parseInt(tvId.getText().toString()) == 2)
		        	{
		         		// The picker opens on today's date. Calendar.MONTH is zero-based, which is
		         		// the form DatePickerDialog expects.
		         		Calendar c = Calendar.getInstance();
		        	    int year = c.get(Calendar.YEAR);
		        	    int month = c.get(Calendar.MONTH);
		        	    int day = c.get(Calendar.DAY_OF_MONTH);
		             	DatePickerDialog datePickerDialog = new DatePickerDialog(SetDateActivity.this, dateSetListener, year, month, day);
		             	datePickerDialog.setTitle("Set Date");
		             	datePickerDialog.setOnDismissListener(dateDismissListener);
		             	datePickerDialog.show();
		        	}
		         	else
		         	{	         	
			         	// Saves the row index itself, so the first row saves 0. The orig* extras
			         	// still carry the values from launch, not this new choice.
			         	appState.setTodayTomorrow(Integer.parseInt(tvId.getText().toString()));
			         	Intent i = new Intent(getApplicationContext(), FilterActivity.class);
			     		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			     		i.putExtra("Action", action);
			     		i.putExtra("qstop", queryStop);
			     		i.putExtra("qroute", queryRoute);
			     		i.putExtra("origAgencyGroup", originalAgencyGroup);
			     		i.putExtra("origAgencyGroupName", originalAgencyGroupName);
			     		i.putExtra("origViewType", originalViewType);
			     		i.putExtra("origTodayTomorrow", originalTodayTomorrow);
			     		i.putExtra("origTodayTomorrowDate", originalTodayTomorrowDate);
			     		i.putExtra("origUsePreferredLocation", originalUsePreferredLocation);
				   		startActivity(i);	
				   		finish();
		         	}
		    	} 
			}
		};
		
		private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
	        public void onDateSet(DatePicker view, int year, int monthOfYear,
	                int dayOfMonth) {
	        		// monthOfYear is zero-based, hence the +1. There is no zero padding, so
	        		// monthOfYear 0 and dayOfMonth 7 append "-1-7".
	        		selectedDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth; 		
	        		dateChosen = true;
	        		Calendar c = Calendar.getInstance();
	        	    int hour = c.get(Calendar.HOUR_OF_DAY);
	        	    int minute = c.get(Calendar.MINUTE);
	             	// Starts at the current time. The false argument selects the 12-hour display.
	             	TimePickerDialog timePickerDialog = new TimePickerDialog(SetDateActivity.this, timeSetListener, hour, minute, false);
	             	timePickerDialog.setTitle("Set Starting Time");
	             	timePickerDialog.setOnDismissListener(timeDismissListener);
	             	timePickerDialog.show();
	        }
	    };
	    
	    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {	     
			public void onTimeSet(TimePicker view, int hour, int minute) {
				// Appends the time without padding: hour 9 and minute 5 give " 9:5:00". The hour
				// arrives as 0–23 even with the 12-hour display.
				appState.setTodayTomorrowDate(selectedDate + " " + hour + ":" + minute + ":00");	     	        			
				timeChosen = true;
				// Option 2 is written only here, after both a date and a time were chosen and the
				// date string is stored.
				appState.setTodayTomorrow(2);
				Intent i = new Intent(getApplicationContext(), FilterActivity.class);
		   		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		   		i.putExtra("Action", action);
		   		i.putExtra("qstop", queryStop);
		   		i.putExtra("qroute", queryRoute);
		   		i.putExtra("origAgencyGroup", originalAgencyGroup);
		   		i.putExtra("origAgencyGroupName", originalAgencyGroupName);
		   		i.putExtra("origViewType", originalViewType);
		   		i.putExtra("origTodayTomorrow", originalTodayTomorrow);
		   		i.putExtra("origTodayTomorrowDate", originalTodayTomorrowDate);
		   		i.putExtra("origUsePreferredLocation", originalUsePreferredLocation);
		   		startActivity(i);	
		   		finish();
	        }
	    };
	    
		/**
		 * Runs on every dismissal of the date picker. If no date was set (cancel, Back or a touch
		 * outside), it returns to FilterActivity and leaves preferences untouched.
		 */
		private DialogInterface.OnDismissListener dateDismissListener = new DialogInterface.OnDismissListener() {
	 		public void onDismiss(DialogInterface arg0) {
	 			if (!dateChosen)
	 			{
			 		Intent i = new Intent(getApplicationContext(), FilterActivity.class);
			 		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 		i.putExtra("Action", action);
			 		i.putExtra("qstop", queryStop);
			 		i.putExtra("qroute", queryRoute);
			 		i.putExtra("origAgencyGroup", originalAgencyGroup);
			 		i.putExtra("origAgencyGroupName", originalAgencyGroupName);
			 		i.putExtra("origViewType", originalViewType);
			 		i.putExtra("origTodayTomorrow", originalTodayTomorrow);
			 		i.putExtra("origTodayTomorrowDate", originalTodayTomorrowDate);
			 		i.putExtra("origUsePreferredLocation", originalUsePreferredLocation);
			 		startActivity(i);	
					finish();
	 			}
	 		}
	 	};
	 	
	 	/**
	 	 * Cancelling the time picker also returns without saving: the date already in selectedDate
	 	 * is dropped and never reaches Preferences.
	 	 */
	 	private DialogInterface.OnDismissListener timeDismissListener = new DialogInterface.OnDismissListener() {
	 		public void onDismiss(DialogInterface arg0) {
	 			if (!timeChosen)
	 			{
			 		Intent i = new Intent(getApplicationContext(), FilterActivity.class);
			 		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 		i.putExtra("Action", action);
			 		i.putExtra("qstop", queryStop);
			 		i.putExtra("qroute", queryRoute);
			 		i.putExtra("origAgencyGroup", originalAgencyGroup);
					i.putExtra("origAgencyGroupName", originalAgencyGroupName);
			 		i.putExtra("origViewType", originalViewType);
			 		i.putExtra("origTodayTomorrow", originalTodayTomorrow);
			 		i.putExtra("origTodayTomorrowDate", originalTodayTomorrowDate);
			 		i.putExtra("origUsePreferredLocation", originalUsePreferredLocation);
					startActivity(i);	
					finish();
	 			}
	 		}
	 	};
	 	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.key_value_layout);
        setTitle("Set Date");
        
        action = this.getIntent().getStringExtra("Action");  
        queryStop = this.getIntent().getStringExtra("qstop");	
        queryRoute = this.getIntent().getStringExtra("qroute");
        originalAgencyGroup = this.getIntent().getIntExtra("origAgencyGroup", 0);
        originalAgencyGroupName = this.getIntent().getStringExtra("origAgencyGroupName");
        originalViewType = this.getIntent().getIntExtra("origViewType", 0);	
        originalTodayTomorrow = this.getIntent().getIntExtra("origTodayTomorrow", 0);
        originalTodayTomorrowDate = this.getIntent().getStringExtra("origTodayTomorrowDate");
        originalUsePreferredLocation = this.getIntent().getBooleanExtra("origUsePreferredLocation", false);
        
        if (action == null)
        {
        	action = "";
        }
        if (queryStop == null)
        {
        	queryStop = "";
        }
        if (queryRoute == null)
        {
        	queryRoute = "";
        }
        if (originalAgencyGroupName == null)
        {
        	originalAgencyGroupName = "";
        }
        if (originalTodayTomorrowDate == null)
        {
        	originalTodayTomorrowDate = "";
        }
        
        // Up is always shown, unlike in SetAgencyGroupActivity, because every path from this
        // screen returns to FilterActivity.
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        
    	ImageView appIcon = (ImageView)findViewById(android.R.id.home);
    	appIcon.setPadding(appIcon.getPaddingLeft(), appIcon.getPaddingTop(), 8, appIcon.getPaddingBottom());
        
        appState = new Preferences(this);
        
        TableLayout table = (TableLayout)this.findViewById(R.id.KeyValues);
        // Starts from an empty table so that only the rows built below are present.
        table.removeAllViews();
        
        for (int i=0 ; i < Lookups.dateOptions.size(); i++)
    	{
        	Option date = Lookups.dateOptions.get(i);
        	
        	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
           	View view = inflater.inflate(R.layout.key_value, null);
           
           	TableLayout layout = (TableLayout)view.findViewById(R.id.KeyValueTableLayout);
           	layout.setOnClickListener(clickListener);
           	
           	TextView key = (TextView)view.findViewById(R.id.Key);
           	TextView value = (TextView)view.findViewById(R.id.Value);
           	TextView valueSub = (TextView)view.findViewById(R.id.ValueSub);
            
            // The key is the list position, not a field of Option, so the date-and-time branch in
            // clickListener depends on that option sitting at index 2.
            key.setText(Integer.toString(i));
            value.setText(date.name);
            // The subtitle is only filled and made visible when the description is non-empty.
            // Otherwise ValueSub keeps the visibility from the layout.
            if (date.description.length() > 0)
            {
            	valueSub.setText(date.description);
            	valueSub.setVisibility(View.VISIBLE); 
            }
           
            table.addView(view, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    	}
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back returns to FilterActivity. Every other key goes on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			Intent i = new Intent(getApplicationContext(), FilterActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("Action", action);
			i.putExtra("qstop", queryStop);
			i.putExtra("qroute", queryRoute);
			i.putExtra("origAgencyGroup", originalAgencyGroup);
			i.putExtra("origAgencyGroupName", originalAgencyGroupName);
			i.putExtra("origViewType", originalViewType);
	 		i.putExtra("origTodayTomorrow", originalTodayTomorrow);
	 		i.putExtra("origTodayTomorrowDate", originalTodayTomorrowDate);
	 		i.putExtra("origUsePreferredLocation", originalUsePreferredLocation);
			startActivity(i);	
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
 	}
	
	/**
	 * Up returns to FilterActivity with the same extras as Back. Every menu item returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			Intent i = new Intent(getApplicationContext(), FilterActivity.class);
	   		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   		i.putExtra("Action", action);
	   		i.putExtra("qstop", queryStop);
	   		i.putExtra("qroute", queryRoute);
	   		i.putExtra("origAgencyGroup", originalAgencyGroup);
			i.putExtra("origAgencyGroupName", originalAgencyGroupName);
	   		i.putExtra("origViewType", originalViewType);
	 		i.putExtra("origTodayTomorrow", originalTodayTomorrow);
	 		i.putExtra("origTodayTomorrowDate", originalTodayTomorrowDate);
	 		i.putExtra("origUsePreferredLocation", originalUsePreferredLocation);
	   		startActivity(i);	
	   		finish();
		}
		
		return true;
	}
}
