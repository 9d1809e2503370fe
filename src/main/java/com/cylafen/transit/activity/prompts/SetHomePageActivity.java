/*
 * Lets the user choose the home page from Lookups.modes, with each mode shown as a row whose key
 * is its list index. A tap writes that index to the "Home" int in appState.prefs and returns to
 * SettingsActivity, passing the incoming action back. Back and Up return the same way without
 * saving.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cylafen.transit.activity.SettingsActivity;
import com.cylafen.transit.settings.Lookups;
import com.cylafen.transit.settings.Option;
import com.cylafen.transit.settings.Preferences;
import com.cylafen.transit.goog.R;

public class SetHomePageActivity extends Activity {
	
	private Preferences appState;
	private String action = "";
			
	 View.OnClickListener clickListener = new View.OnClickListener() {
	    	
	 	public void onClick(View view) {
			if (view.getId() == R.id.KeyValueTableLayout)
	 		{
	         	TextView tvId = (TextView)view.findViewById(R.id.Key);
	         	// The index is written directly, so the third row stores 2. commit() writes
	         	// synchronously, so the value is stored before SettingsActivity starts.
	         	appState.prefs.edit().putInt("Home", Integer.parseInt(tvId.getText().toString())).commit();
	         	
	         	Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
		 		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 		i.putExtra("Action", action);
		 		startActivity(i);	
		 		finish();
	    	} 
		}
	 };
	    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.key_value_layout);
        
        setTitle("Set Home Page");
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
    	ImageView appIcon = (ImageView)findViewById(android.R.id.home);
    	appIcon.setPadding(appIcon.getPaddingLeft(), appIcon.getPaddingTop(), 8, appIcon.getPaddingBottom());
        
        appState = new Preferences(this);
        action = this.getIntent().getStringExtra("Action");
        
        // getStringExtra gives null for a missing extra, so "" keeps the Action extra passed back
        // non-null.
        if (action == null)
        {
        	action = "";
        }
            
        TableLayout table = (TableLayout)this.findViewById(R.id.KeyValues);
        table.removeAllViews();
        
        for (int i=0 ; i < Lookups.modes.size(); i++)
    	{
        	Option mode = Lookups.modes.get(i);
        	
        	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
           	View view = inflater.inflate(R.layout.key_value, null);
           
           	TableLayout layout = (TableLayout)view.findViewById(R.id.KeyValueTableLayout);
           	layout.setOnClickListener(clickListener);
           	
           	TextView key = (TextView)view.findViewById(R.id.Key);
           	TextView value = (TextView)view.findViewById(R.id.Value);
           	TextView valueSub = (TextView)view.findViewById(R.id.ValueSub);
            
            // The list position becomes the stored value, so reordering Lookups.modes changes what
            // each stored number means.
            key.setText(Integer.toString(i));
            value.setText(mode.name);
            if (mode.description.length() > 0)
            {
            	valueSub.setText(mode.description);
            	valueSub.setVisibility(View.VISIBLE);   	
            }
           
            table.addView(view, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    	}
    }
	
	/**
	 * Unlike the other prompt screens, Back is not consumed here: after starting SettingsActivity
	 * and finishing, it still passes on to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("Action", action);
			startActivity(i);	
			finish();
		}
		return super.onKeyDown(keyCode, event);
 	}
	
	/**
	 * Up always returns to SettingsActivity without saving. Every menu item returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
	 		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	 		i.putExtra("Action", action);
	 		startActivity(i);	
	 		finish();
		}
		
		return true;
	}
}
