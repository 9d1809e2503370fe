/*
 * Shows an about screen with a fixed version label and one table row per agency returned by a web
 * service. onCreate starts a plain thread that checks connectivity every ten seconds and, once
 * online, runs AgencyInfoTask. That task fetches JSON in doInBackground, turns each array element
 * into a SyncState in onPostExecute and hands the list to showAgencies, which rebuilds the table.
 * The Preferences object created in onCreate is used by the task's service call, so it must be set
 * before the thread starts.
 */
package com.cylafen.transit.activity.info;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cylafen.transit.SyncState;
import com.cylafen.transit.goog.R;
import com.cylafen.transit.settings.Preferences;
import com.cylafen.transit.util.ServiceUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends Activity {
	
	/**
	 * Created in onCreate before the loader thread starts, and passed to the service call.
	 */
	private Preferences session;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
		setTitle("About");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		ImageView icon = (ImageView) findViewById(android.R.id.home);

		int padding = icon.getPaddingLeft();
		int top = icon.getPaddingTop();
		int bottom = icon.getPaddingBottom();

		// keep the left padding, use a fixed right padding
		icon.setPadding(padding, top, 8, bottom);
		
		session = new Preferences(this);
		
		// Any exception, including an interrupt during sleep, ends this thread silently and the
		// task is never started, so the table stays empty.
		Thread thread = new Thread() {
	    	@Override
	        public void run() {
	    		try {
	    			// wait until a connection is available before loading
	    			while (!ServiceUtils.checkInternet(AboutActivity.this)) {
	    	    		sleep(10000);
	    	    	}
	    			new AgencyInfoTask().execute();
	    		} catch (Exception e) { }
	    	}
	    };
	    
	    thread.start();
	    
	    TextView versionTextView = (TextView) findViewById(R.id.about_version);
	    versionTextView.setText("3.10.0");
	}

	/**
	 * Always reports the item as handled; only the Up/home item has an effect, which is to close
	 * the screen.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}
	
	final class AgencyInfoTask extends AsyncTask<Void, Void, String> {

		protected String doInBackground(Void... unused) {
			return fetchAgencyInfo();
		}

		/**
		 * Records parsed before a JSONException or ParseException stay in the list and are still
		 * shown, so a bad element partway through the array yields a partial table. Missing keys
		 * fall back to the org.json defaults: 0 for the counts and the timestamp, and an empty
		 * string for the name.
		 */
		protected void onPostExecute(String jsonResponse) {
			JSONArray response = new JSONArray();
			List<SyncState> agencyStates = new ArrayList<SyncState>();
			
			try {
				response = ServiceUtils.parseJsonArray(jsonResponse);
				for (int i = 0; i < response.length(); i++) {
					JSONObject stateResponse = response.getJSONObject(i);
					SyncState state = new SyncState();
					state.key = stateResponse.optInt("AgencyKey");
					state.name = stateResponse.optString("AgencyName");
					state.count = stateResponse.optInt("LineCount");
					state.timestamp = stateResponse.optLong("AgencyLastUpdate");
					state.lastUpdated = ServiceUtils.formatTime(state.timestamp, "MMM d, yyyy h:mm aa z");
					agencyStates.add(state);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			showAgencies(agencyStates);
		}

		private String fetchAgencyInfo() {
			try {
				// On an IOException the empty string below is returned instead, and onPostExecute
				// then tries to parse that.
				return ServiceUtils.callService("http://service.example/svc/AgencyRest.svc/getAllAgencyInfo", "getAllAgencyInfo", ServiceUtils.getAndroidId(AboutActivity.this), session);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return "";
		}
	}
	
	public final void showAgencies(List<SyncState> states) {
		TableLayout info = (TableLayout) findViewById(R.id.HelpAgencies);
		// Clearing first means a repeated call replaces the rows rather than adding to them.
		info.removeAllViews();
		
		for (int i=0;i<states.size();i++){
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View rowView = inflater.inflate(R.layout.agency_info, null);
		    SyncState state = states.get(i);
			TextView agencyTextView = (TextView)rowView.findViewById(R.id.AboutAgency);
			agencyTextView.setText(state.name);
			TextView countView = (TextView)rowView.findViewById(R.id.AboutLineCount);
			countView.setText(ServiceUtils.formatNumber(state.count) + " records");
			TextView timeView = (TextView)rowView.findViewById(R.id.AboutLastUpdated);
			timeView.setText("Last updated " + state.lastUpdated);
		    info.addView(rowView,new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		}
	}

}
