/*
 * Shows a list of agency groups fetched from a web service for the user's stored coordinates, and
 * saves the tapped group as the current agency. onCreate reads the launching intent's extras and
 * shows a progress dialog. It then starts a thread that waits for connectivity and runs
 * AgencyGroupsTask. That task gets the JSON from fetchAgencyGroupsJson, parses it into Route
 * objects, dismisses the dialog and hands the list to showAgencyGroups. Every row built there
 * shares agencyClickListener, which writes the chosen key and name to Preferences and then
 * navigates based on action. The orig* values are only carried through and passed back to
 * FilterActivity.
 */
package com.cylafen.transit.activity.prompts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cylafen.transit.Route;
import com.cylafen.transit.activity.FilterActivity;
import com.cylafen.transit.activity.GetStopsActivity;
import com.cylafen.transit.settings.Preferences;
import com.cylafen.transit.util.ServiceUtils;
import com.cylafen.transit.goog.R;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetAgencyGroupActivity extends Activity {
	
	/**
	 * Settings as they stood when the filter screen launched this one. They are read from the
	 * extras in onCreate and are never changed here, only passed back to FilterActivity.
	 */
	private int originalAgencyGroup;
	private String originalAgencyGroupName;
	private int originalViewType;
	private int originalTodayTomorrow;
	private String originalTodayTomorrowDate;
	private boolean originalUsePreferredLocation;
	
	/**
	 * Created in onCreate and dismissed in onPostExecute once the list has been parsed.
	 */
	private ProgressDialog progressDialog = null;
	private Preferences appState;
	/**
	 * Names the launching screen, set to "" when the extra is absent. "GetStopsActivity" or
	 * "GetFavoritesActivity" makes every exit return to FilterActivity, and "FilterActivity"
	 * changes the header text.
	 */
	private String action = "";
	private String queryStop = "";
	private String queryRoute = "";
	
	 /**
	  * Only clicks on a row's KeyValueTableLayout count. The Key view holds the text
	  * showAgencyGroups wrote with Integer.toString, so parseInt turns "17" back into 17.
	  */
	 View.OnClickListener agencyClickListener = new View.OnClickListener() {
	    	
		 public void onClick(View view) {
				if (view.getId() == R.id.KeyValueTableLayout)
		 		{
		         	TextView tvId = (TextView)view.findViewById(R.id.Key);
		         	TextView tvValue = (TextView)view.findViewById(R.id.Value);
		         	
		         	appState.setAgencyGroup(Integer.parseInt(tvId.getText().toString()));
		         	appState.setAgencyGroupName(tvValue.getText().toString());
		         	
		         	// The stops and favorites flows return to FilterActivity with the original
		         	// settings so that screen still has them. Any other action, including "", goes
		         	// straight to GetStopsActivity.
		         	if (action.equals("GetStopsActivity") || action.equals("GetFavoritesActivity"))
		         	{
		         		Intent i = new Intent(getApplicationContext(), FilterActivity.class);
			     		// CLEAR_TOP removes activities above an existing FilterActivity in the
			     		// task, and finish() removes this one, so Back from there does not come
			     		// here again.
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
		         	else
		         	{
			         	Intent i = new Intent(getApplicationContext(), GetStopsActivity.class);
		 		   		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 		   		startActivity(i);	
		 		   		finish();
		         	}
		        }
			}
	 };
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_agency_group_layout);
        setTitle("Set Agency");
        
        action = this.getIntent().getStringExtra("Action");  
        queryStop = this.getIntent().getStringExtra("qstop");	
        queryRoute = this.getIntent().getStringExtra("qroute");
        originalAgencyGroup = this.getIntent().getIntExtra("origAgencyGroup", 0);
        originalAgencyGroupName = this.getIntent().getStringExtra("origAgencyGroupName");
        originalViewType = this.getIntent().getIntExtra("origViewType", 0);	
        originalTodayTomorrow = this.getIntent().getIntExtra("origTodayTomorrow", 0);
        originalTodayTomorrowDate = this.getIntent().getStringExtra("origTodayTomorrowDate");
        originalUsePreferredLocation = this.getIntent().getBooleanExtra("origUsePreferredLocation", false);
        
        // getStringExtra returns null for a missing extra. Using "" keeps the later equals calls
        // from throwing and keeps the extras passed back non-null.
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
        
        // The Up arrow is shown only when there is a FilterActivity to return to, matching the
        // same check in onOptionsItemSelected.
        if (action.equals("GetStopsActivity") || action.equals("GetFavoritesActivity"))
        { 	
        	this.getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        else
        {
        	this.getActionBar().setDisplayHomeAsUpEnabled(false);
        }
        
    	ImageView appIcon = (ImageView)findViewById(android.R.id.home);
    	// Sets only the right padding of the home icon to 8, keeping the other three sides.
    	appIcon.setPadding(appIcon.getPaddingLeft(), appIcon.getPaddingTop(), 8, appIcon.getPaddingBottom());
        
        // Must exist before the thread below starts, because fetchAgencyGroupsJson reads
        // coordinates from it.
        appState = new Preferences(this);
        
        if (action.equals("FilterActivity"))
        {
        	TextView headerText = (TextView)findViewById(R.id.SetAgencyGroupText);
        	headerText.setText("Select an agency from the list below. This list is ordered by agencies closest to you, first.");
        }
        
        // Indeterminate and shown until onPostExecute dismisses it, which also covers the time
        // spent waiting for a connection.
        progressDialog = ProgressDialog.show(SetAgencyGroupActivity.this, "", getString(R.string.get_agency_groups_dialog_body), true);
        
        // Wait until a connection is available, then load the agency groups
        new Thread(){public void run() 
 		{
        	try
        	{		    
        		// Checks every 10000 ms on this plain thread rather than the UI thread, and the
        		// task is only started once checkInternet reports a connection.
        		while (!ServiceUtils.checkInternet(SetAgencyGroupActivity.this)) { Thread.sleep(10000); }		    
        		new AgencyGroupsTask().execute();	
        	}
        	catch(Exception ex)
        	{
        	}
 		}
 		}.start();
    }
	
	/**
	 * doInBackground performs the network call and returns its response string, and onPostExecute
	 * receives that string as responseData.
	 */
	final class AgencyGroupsTask extends AsyncTask<Object,List<Route>,Object>
	{
		protected Object doInBackground(Object... params) 
		{  
			return fetchAgencyGroupsJson();	
		}
	
		/**
		 * Parses the response into Route entries. On a JSONException or ParseException, the
		 * entries read before the failure are kept, and the dialog is still dismissed and the list
		 * still shown, possibly empty.
		 */
		protected void onPostExecute(Object responseData)
		{
			@SuppressWarnings("unused")
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonObject = null;
			List<Route> agencyGroups = new ArrayList<Route>();
			
		    try 
		    {
		   		jsonArray = ServiceUtils.parseJsonArray((String)responseData);
		   		
		   		for (int i=0;i<jsonArray.length();i++)
		   		{ 
		   			jsonObject = jsonArray.getJSONObject(i);	   			
		   			Route agencyGroup = new Route();
		   			// optInt and optString do not throw for absent fields: a missing key becomes 0
		   			// and a missing name an empty string.
		   			agencyGroup.key = jsonObject.optInt("AgencyGroupKey");
		   			agencyGroup.name = jsonObject.optString("AgencyGroupName");
		   			System.out.println("Agency Group is " + agencyGroup.name);
		   			agencyGroups.add(agencyGroup);
		   		}
			} 
		    catch (JSONException e) 
		    {
		    	e.printStackTrace();
		    } 
		    catch (ParseException e) 
		    {
		    	e.printStackTrace();
		    }
	   			
		    progressDialog.dismiss();
		    	
		    showAgencyGroups(agencyGroups);
		}
	}
	
	/**
	 * Uses the preferred latitude and longitude when getUsePreferredLocation is true, and
	 * otherwise the stored current ones. It also passes the Android ID and appState to
	 * callService. On an IOException it returns "", which onPostExecute then tries to parse.
	 */
	private String fetchAgencyGroupsJson()
	{
		String responseData = "";

	   	try 
	   	{
	   		responseData = ServiceUtils.callService("http://transit-service.example/svc/AgencyRest.svc/getAllAgencyGroupsDistance?_lat=" + (appState.getUsePreferredLocation() ? appState.getPreferredLatitude() : appState.getLatitude()) + "&_long=" + (appState.getUsePreferredLocation() ? appState.getPreferredLongitude() : appState.getLongitude()), "getAllAgencyGroupsDistance", ServiceUtils.getAndroidId(this), appState);
	   	} 
	   	catch (IOException e) 
	   	{
	   		e.printStackTrace();
	   	}
	   				
	   	return responseData;
	}
	
	
	/**
	 * Appends one inflated key_value row per group to the AgencyGroups table in list order,
	 * without clearing the table first. Key carries the integer key for the click listener, while
	 * Value shows the trimmed name, widened to the screen width minus 8.
	 */
	public final void showAgencyGroups(List<Route> agencyGroups)
	{
		TableLayout table = (TableLayout)this.findViewById(R.id.AgencyGroups);
		
		for (int i = 0; i < agencyGroups.size(); i++)
	    {
	    	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View view = inflater.inflate(R.layout.key_value, null);
	        
	       	Route agencyGroup = agencyGroups.get(i);
	        
	       	TableLayout layout = (TableLayout)view.findViewById(R.id.KeyValueTableLayout);
	       	layout.setOnClickListener(agencyClickListener);
	       	
	       	TextView key = (TextView)view.findViewById(R.id.Key);
	       	TextView value = (TextView)view.findViewById(R.id.Value);

	       	key.setText(Integer.toString(agencyGroup.key));
	       	value.setText(agencyGroup.name.trim());
	       	value.setWidth(ServiceUtils.getScreenWidth(this) - 8);
	        
	       	table.addView(view, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    }
	}
	
	/**
	 * Back navigates only for the stops and favorites flows. It always returns true, so for any
	 * other action Back is consumed and this screen stays open.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			if (action.equals("GetStopsActivity") || action.equals("GetFavoritesActivity"))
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
			
			return true;
		}
		return super.onKeyDown(keyCode, event);
 	}
	
	/**
	 * Up only leads somewhere for the same two actions that enable it in onCreate. Every menu item
	 * returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			if (action.equals("GetStopsActivity") || action.equals("GetFavoritesActivity"))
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
		
		return true;
	}
}
