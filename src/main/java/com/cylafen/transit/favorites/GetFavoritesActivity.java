/*
 * Shows the user's favorite stops a page at a time, fetched from a remote service and rendered as
 * tappable rows. onCreate sets up the action bar, the optional banner and the preferences, then
 * starts at page 1. loadFavorites checks the stored coordinates, counts ad loads, polls for
 * messages and shows a progress dialog. A background thread then waits for internet and runs
 * FavoritesLoadTask, whose JSON result showStops turns into stop views with paging buttons and
 * click handlers. The static Lookups.favoritesPage is shared state: the paging buttons and the
 * Back key change it, and each fetch sends it.
 */
package com.cylafen.transit.favorites;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.cylafen.transit.Stop;
import com.cylafen.transit.activity.FilterActivity;
import com.cylafen.transit.activity.GetStopsActivity;
import com.cylafen.transit.activity.SettingsActivity;
import com.cylafen.transit.activity.SplashActivity;
import com.cylafen.transit.activity.TripDetailsActivity;
import com.cylafen.transit.activity.info.AboutActivity;
import com.cylafen.transit.activity.info.FAQActivity;
import com.cylafen.transit.activity.info.ProfileActivity;
import com.cylafen.transit.adapter.NavSpinnerAdapter;
import com.cylafen.transit.goog.R;
import com.cylafen.transit.message.MessagePoller;
import com.cylafen.transit.message.MessagesInboxActivity;
import com.cylafen.transit.settings.Lookups;
import com.cylafen.transit.settings.Preferences;
import com.cylafen.transit.util.ServiceUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFavoritesActivity extends Activity {

	/**
	 * Recreated by each showInterstitial call; its load listener reads this field back to check
	 * and show the ad.
	 */
	private InterstitialAd interstitial;
	/**
	 * Only created when the user level is 0 and otherwise stays null, which is why onDestroy
	 * checks it before destroying.
	 */
	private AdView adView;
    /**
     * Shown by loadFavorites and dismissed only in FavoritesLoadTask.onPostExecute once the
     * response is parsed.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Created in onCreate; nearly every other method reads it, so none of them may run before
     * onCreate.
     */
    private Preferences prefs;
    /**
     * Rewritten on each fetch with the yyyy-MM-dd HH:mm:ss value sent as _datetime.
     */
    private String requestDateTime = "";


	/**
	 * Only the exact string "PREV" gives the previous-page label and listener; any other string,
	 * such as "NEXT", gives "PRESS TO SHOW MORE" with nextPageListener.
	 */
	private TableRow createPageButton(String str) {
		TableRow tableRow = new TableRow(this);
		tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		tableRow.setGravity(Gravity.CENTER);

		Button button = new Button(this);
		button.setText(!str.equals("PREV") ? "PRESS TO SHOW MORE" : "PRESS TO SHOW PREVIOUS");
		button.setOnClickListener(str.equals("PREV") ? prevPageListener : nextPageListener);
		button.setBackgroundColor(Color.parseColor("#ff7e00"));
		button.setTextColor(Color.WHITE);
		button.setTextSize(14);
		button.setTypeface(null, Typeface.BOLD);
		button.setGravity(Gravity.CENTER);
		// The width comes from the screen width rather than the text, so the button spans the
		// whole row.
		button.setWidth(ServiceUtils.getScreenWidth(this));
		button.setPadding(0, 20, 0, 20);

		tableRow.addView(button);
		return tableRow;
	}

	/**
	 * Paging restarts at 1 before each load; onCreate and the refresh-stops-only menu item use
	 * this.
	 */
	private void resetToFirstPage() {
		Lookups.favoritesPage = 1;
		loadFavorites();
	}


    /**
     * Load data for the favorites page.
     */
    private void loadFavorites() {

    	// invalid coordinates; prompt the user to refresh the data
        if ((!prefs.getUsePreferredLocation() ? prefs.getLatitude() : prefs.getPreferredLatitude()).equals("999") ||
        	(!prefs.getUsePreferredLocation() ? prefs.getLongitude() : prefs.getPreferredLongitude()).equals("999")) {

        	// The string "999" in either coordinate of the active location counts as missing data.
        	// The active location is the preferred one or the device one, chosen by
        	// getUsePreferredLocation. In that case no request is made and only this dialog is
        	// shown.
        	System.out.println("The lat or lon is returning 999");
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.message_layout, null);

            TextView tv_header = (TextView)layout.findViewById(R.id.AlertMessageHeaderText);
            tv_header.setVisibility(View.VISIBLE);
            tv_header.setText("Notice");
            tv_header.setTextColor(Color.parseColor("WHITE"));
            tv_header.setBackgroundColor(Color.parseColor("#ff7e00"));

            TextView tv_message = (TextView)layout.findViewById(R.id.AlertMessageText);
            tv_message.setText(Html.fromHtml("A problem has been detected:<br><br>" +
            		"1. You have tried to apply a filter without valid location data.<br><br>" +
            		"2. You have cleared the Transit! data.<br><br>" +
            		"3. The Transit! data has been cleared by an external application.<br><br>" +
            		"This application cannot function correctly without this information, so this data will need to be refreshed.<br><br>" +
            		"<font color=\"WHITE\"><b>You must press the Refresh Now button below to refresh this information to continue using this application.</b></font><br><br>" +
            		"If you know the cause of this, please keep this in mind for future reference. If this is a concern for you, " +
            		"<a href=\"mailto:developer@app.example?subject=Transit! Data Being Cleared\">contact the developer</a>."));
            // Without LinkMovementMethod the anchor in the HTML body would render as text but
            // would not respond to taps.
            tv_message.setMovementMethod(LinkMovementMethod.getInstance());

            // The dialog's single button leads back through SplashActivity, so the favorites list
            // is not reloaded from here.
            builder.setView(layout)
            	.setNegativeButton("Refresh Now", new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int id) {
	        			Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
	        			// NEW_TASK with CLEAR_TOP lets SplashActivity start fresh from the
	        			// application context; finish() then removes this screen.
	        			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        			startActivity(intent);
	        			finish();
	        		}
            	});


            builder.create().show();
    	}
    	// valid coordinates; process the request as normal
    	else {
    		// this will show an ad
    		if (prefs.getLevel() == 0) {
	    		// count this load and show an interstitial every N loads
		    	if (!prefs.getInterstitialShow()) {
		    		// The counter only advances while no interstitial is pending. With a frequency
		    		// of 5, for example, loads 5, 10 and 15 trigger an ad, because the modulo is
		    		// taken after the increment.
		    		prefs.setInterstitialCounter(prefs.getInterstitialCounter() + 1);

		    		if (prefs.getInterstitialCounter() % prefs.getInterstitialFrequency() == 0) {
		    			showInterstitial();
		    		}
		    	}
		    	// an interstitial is still pending, so show it right away
		    	else {
		    		// The pending flag stays true from showInterstitial until an ad loads. A
		    		// failed load is therefore retried on each later favorites load until one
		    		// succeeds.
		    		showInterstitial();
		    	}
    		}

	        // check if there are any alerts that have been issued remotely
	        MessagePoller poller = new MessagePoller(this, prefs);
	        // Polling happens on every load, before the progress dialog appears.
	        poller.checkIfDue();


	        // An indeterminate, non-cancelable spinner that stays up until onPostExecute dismisses
	        // it.
	        progressDialog = ProgressDialog.show(GetFavoritesActivity.this, "", getString(R.string.get_stops_favorites_dialog_body), true);
	        Thread thread = new Thread() {
	        	@Override
	        	public void run() {
	        		try {
	        			// Connectivity is rechecked every 10 seconds, so without internet the
	        			// spinner stays up until a connection is seen. Any exception ends the
	        			// thread silently.
	        			while (!ServiceUtils.checkInternet(GetFavoritesActivity.this)) {
	        				Thread.sleep(10000);
	        			}
	        			// make the http call to the service
			        	new FavoritesLoadTask().execute();
	        		}
	        		catch (Exception e) {}
	        	}
	        };

	        thread.start();
    	}
    }

    /**
     * Show an interstitial ad.
     */
    private void showInterstitial() {
		// The pending flag is set before the request, so loadFavorites keeps routing to this
		// method until onAdLoaded clears the flag.
		System.out.println("SHOW INTERSTITIAL");

		prefs.setInterstitialShow(true);
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
		AdRequest adRequest = ServiceUtils.buildAdRequest(prefs);

		// once your interstitial is loaded, display the ad
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// The flag is cleared after onAdLoaded whether or not show() ran.
				if (interstitial.isLoaded())
					interstitial.show();

				System.out.println("INTERSTITIAL DISPLAYED");
				prefs.setInterstitialShow(false);
     		}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				// A failure leaves the pending flag set, so the next favorites load tries again.
				System.out.println("INTERSTITIAL FAILED TO LOAD");
			}
		});

		interstitial.loadAd(adRequest);
    }

	// renders a page of favorite stops along with the paging buttons
	public final void showStops(List<Stop> stops) {
		// Clearing the table first makes each call replace the page instead of appending to it.
		TableLayout stopsTable = (TableLayout)findViewById(R.id.Stops);
		stopsTable.removeAllViews();

        ScrollView sv = (ScrollView)findViewById(R.id.StopsScrollView);
        // Each new page starts scrolled to its first row.
        sv.fullScroll(ScrollView.FOCUS_UP);

        // Lookups.favoritesPage is the page number sent as _page. Page 1 is the first page, so only
        // later pages get a PREV button.
        if (Lookups.favoritesPage > 1) {
        	stopsTable.addView(createPageButton("PREV"));
        }

        for (int i=0; i < stops.size(); i++) {
        	Stop stop = stops.get(i);

        	// Stop.inflateView builds the row; the loop only attaches listeners and adds it to the
        	// table.
        	View stopView = Stop.inflateView(this, prefs, stop);

        	// apply long click events to a stop which can open
        	// options menu items dependent upon context
            LinearLayout stopLayout = (LinearLayout)stopView.findViewById(R.id.StopLinearLayout);
            stopLayout.setOnLongClickListener(stopLongClickListener);

            // Only stops with trips get trip listeners. Every child of the Trips table gets both
            // click and long click, and the listeners ignore any child whose id is not
            // TripTableLayout.
            if (stop.trips.size() > 0) {
        		TableLayout tripsTable = (TableLayout)stopView.findViewById(R.id.Trips);

        		for (int j = 0; j < tripsTable.getChildCount(); j++) {
        			View v = tripsTable.getChildAt(j);
        			v.setOnClickListener(tripClickListener);
        			v.setOnLongClickListener(tripLongClickListener);
        		}
        	}

        	stopsTable.addView(stopView, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // A page of exactly 10 stops is treated as full, so a NEXT button follows; fewer stops
        // means the last page. If the last page holds exactly 10, NEXT leads to an empty page that
        // shows the toast.
        if (stops.size() == 10) {
        	stopsTable.addView(createPageButton("NEXT"));
        }

        // An empty page shows the toast and nothing else. The PREV button added above still
        // appears when favoritesPage is greater than 1.
        if (stops.size() == 0) {
        	Toast.makeText(this, "No stops to display.\n\n" +
				"If you are using Filters, you may need to adjust them as they could be the cause.\n\n" +
				"If you feel this is an error, verify that your internet connection is working and try again.",
				Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adjusts the navigation spinner text size to the device orientation.
     */
    @Override
	public void onConfigurationChanged (Configuration config) {
       	// Orientations other than portrait and landscape leave both text sizes unchanged.
       	super.onConfigurationChanged(config);
       	// this nav spinner header text is what changes based on device orientation
    	TextView navSpinnerHeader = (TextView)findViewById(R.id.NavSpinnerHeader);
    	TextView navSpinnerSub = (TextView)findViewById(R.id.NavSpinnerSub);

       	// portrait
       	switch (config.orientation) {
    		case Configuration.ORIENTATION_PORTRAIT: {
    			navSpinnerHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
    			navSpinnerSub.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
    			break;
    		}

    		// landscape
    		case Configuration.ORIENTATION_LANDSCAPE: {
    			navSpinnerHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
    			navSpinnerSub.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
    			break;
    		}
    	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stops_layout);
        // Must come before the date switch, which is the first reader of prefs.
        prefs = new Preferences(this);

        // retrieve the date context for the ActionBar sub title text
        String dateStr = "";
        // 0 means today, 1 tomorrow and 2 a stored date and time; any other value leaves the
        // subtitle empty.
        switch (prefs.getTodayTomorrow()) {
        	// today
        	case 0: {
        		dateStr = ServiceUtils.currentDate("MMMM d, yyyy");
        		break;
        	}

        	// tomorrow
        	case 1: {
        		dateStr = ServiceUtils.futureDate("MMMM d, yyyy");
        		break;
        	}

        	// specific date and time
        	case 2: {
        		try {
        			// The stored value is expected in yyyy-MM-dd HH:mm:ss and is reformatted with
        			// a 12-hour clock for display.
        			dateStr = "Beginning " + ServiceUtils.convertDate(prefs.getTodayTomorrowDate(), "yyyy-MM-dd HH:mm:ss", "MMMM d, yyyy h:mm a");
        		}
        		catch (ParseException e) {
					// noop - the sub title is left empty
        		}
        		break;
        	}
        }

        // initialize action bar
        setTitle("");

        // List navigation puts the NavSpinnerAdapter spinner in place of the title;
        // navigationListener handles the selection.
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        NavSpinnerAdapter adapter = new NavSpinnerAdapter(this, "Favorites", dateStr);
        getActionBar().setListNavigationCallbacks(adapter, navigationListener);

        // optionally disable this if needed
        getActionBar().setDisplayHomeAsUpEnabled(false);

        // align the home action bar image to the top with some padding but without losing the icon itself
	    final ImageView icon = (ImageView) this.findViewById(android.R.id.home);
	    // Only the right padding changes, to 8 pixels; the other three sides keep their current
	    // values.
	    icon.setPadding(icon.getPaddingLeft(), icon.getPaddingTop(), 8, icon.getPaddingBottom());

		// construct ad banner for page
		if (prefs.getLevel() == 0) {
			// create the AdView and load a request
			adView = new AdView(this);
			// The banner exists only for level 0 and is added into the ad_view container before
			// its request is sent.
			adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
			adView.setAdSize(AdSize.BANNER);
			LinearLayout mainLayout = (LinearLayout)findViewById(R.id.ad_view);
			mainLayout.addView(adView);
			AdRequest adRequest = ServiceUtils.buildAdRequest(prefs);

			adView.loadAd(adRequest);
		}
        // load favorites and get started
		resetToFirstPage();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Uses get_stops_menu; onPrepareOptionsMenu relies on this menu's item order.
		getMenuInflater().inflate(R.menu.get_stops_menu, menu);
		return true;
    }

    @Override
    public void onDestroy() {
      // Destroy the AdView.
    	if (adView != null)
    		adView.destroy();

      	// The banner is destroyed before super.onDestroy.
      	super.onDestroy();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On pages after the first, Back steps back one page and consumes the key. On page 1 it
        // finishes the activity and still passes the key to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if (Lookups.favoritesPage > 1) {
            	Lookups.favoritesPage--;
            	loadFavorites();
            	return true;
        	}
        	else
        		finish();

        	return super.onKeyDown(keyCode, event);
        }

        // Search opens the filter screen tagged with this activity's name and returns false,
        // reporting the key as not handled.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
        	Intent intent = new Intent(getApplicationContext(), FilterActivity.class);
        	intent.putExtra("Action", "GetFavoritesActivity");
			startActivity(intent);

			return false;
        }

        return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		int itemId = item.getItemId();
    	switch (itemId) {
    		case R.id.filter: {
    			intent = new Intent(getApplicationContext(), FilterActivity.class);
    			intent.putExtra("Action", "GetFavoritesActivity");
    			break;
    		}

    		case R.id.help_faq: {
    			intent = new Intent(getApplicationContext(), FAQActivity.class);
    			break;
    		}

    		case R.id.help_about: {
    			intent = new Intent(getApplicationContext(), AboutActivity.class);
    			break;
    		}

    		case R.id.help_settings: {
    			intent = new Intent(getApplicationContext(), SettingsActivity.class);
    			intent.putExtra("Action", "GetFavoritesActivity");
    			break;
    		}

    		case R.id.help_messages_inbox: {
    			intent = new Intent(getApplicationContext(), MessagesInboxActivity.class);
    			break;
    		}

    		case R.id.help_profile: {
				intent = new Intent(getApplicationContext(), ProfileActivity.class);
				break;
    		}

    		case R.id.help_report: {
    			// The bug-report link adds this device's Android id as a keyword and opens in a
    			// browser via ACTION_VIEW.
    			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/bug/newticket?project=Transit!&component=Android&keywords=device-" + ServiceUtils.getAndroidId(this)));
    			break;
    		}

    		case R.id.refresh_stops_and_location: {
    			// A full refresh drops the preferred location and asks SplashActivity to fetch a
    			// new device location.
    			prefs.setRefreshLocation(true);
    			prefs.setUsePreferredLocation(false);
    			startActivity(new Intent(this.getApplicationContext(), SplashActivity.class));
            	finish();

            	return true;
    		}

    		case R.id.refresh_stops_only: {
    			// Reloads from page 1 with the current coordinates and no trip through
    			// SplashActivity.
    			prefs.setRefreshLocation(false);
    			resetToFirstPage();

    			return true;
    		}

    		default: {
    			return true;
    		}
    	}

    	startActivity(intent);

        return true;
    }


    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// For level 2 this hides the third item of the first menu item's submenu. The indexes are
		// positional, so reordering get_stops_menu changes which item is hidden.
		if (prefs.getLevel() == 2) {
			menu.getItem(0).getSubMenu().getItem(2).setVisible(false);
		}
		return true;
	}


    /**
     * This class actually handles the background fetch (HTTP call) and the parsing of the query so it can be
     * displayed.
     */
    private final class FavoritesLoadTask extends AsyncTask {
        /**
         * A raw AsyncTask: doInBackground returns the response String as an Object, and
         * onPostExecute casts it back.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
        	return fetchFavorites();
        }

        @Override
		protected void onPostExecute(Object stops) {
			String response = (String)stops;
        	// If parsing throws partway, the stops added so far are still shown. A failure on the
        	// first element leaves an empty list, which makes showStops show the toast.
        	JSONArray jArray = new JSONArray();
        	List<Stop> stopList = new ArrayList<Stop>();

        	try {
        		jArray = ServiceUtils.parseJsonArray(response);

				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jObj = jArray.getJSONObject(i);
					Stop stop = Stop.fromJson(jObj, prefs);
					stopList.add(stop);
				}
	        }
	        catch (JSONException e) {
	        	e.printStackTrace();
	        }
	        catch (ParseException e) {
	        	e.printStackTrace();
			}

		    // The dialog is dismissed before rendering, so showStops draws over an unobstructed
		    // screen.
		    progressDialog.dismiss();
		    showStops(stopList);
		}

        // executes the HTTP call to fetch stops
		private String fetchFavorites() {
			// Stays empty when the call throws IOException.
			String data = "";

			try {
				// default to the current date and time; tomorrow or a specific date/time override it
    			requestDateTime = ServiceUtils.currentDate("yyyy-MM-dd HH:mm:ss");
            	// tomorrow
            	if (prefs.getTodayTomorrow() == 1) {
            		// Tomorrow means midnight at the start of the next day: the date from
            		// futureDate with " 00:00:00" appended.
            		requestDateTime = ServiceUtils.futureDate("yyyy-MM-dd") + " 00:00:00";
            	}
            	// specific date/time
            	else if (prefs.getTodayTomorrow() == 2) {
            		// The stored value is sent as-is, in the same yyyy-MM-dd HH:mm:ss form that
            		// onCreate parses.
            		requestDateTime = prefs.getTodayTomorrowDate();
            	}

        		// The datetime is URL-encoded because it contains a space and colons. The
        		// coordinates and page number go in unencoded, and the page is read at fetch time,
        		// after any paging change.
        		String url = "https://transit.app.example/svc/FavoriteRest.svc/getFavorites?_datetime=" + URLEncoder.encode(requestDateTime, "utf-8") + "&" +
						"_lat=" + (!prefs.getUsePreferredLocation() ? prefs.getLatitude() : prefs.getPreferredLatitude()) + "&" +
						"_long=" + (!prefs.getUsePreferredLocation() ? prefs.getLongitude() : prefs.getPreferredLongitude()) + "&" +
						"_page=" + Lookups.favoritesPage;

	        	// Sends the device's Android id and prefs along with the URL; the returned body is
	        	// handed to onPostExecute.
	        	data = ServiceUtils.callService(url, "getFavorites", ServiceUtils.getAndroidId(GetFavoritesActivity.this), prefs);
			}
			catch (IOException e) {
        		e.printStackTrace();
        	}

        	return data;
        }

    }
    
    
    /**
     * Page listener to navigate to the next page of data.
     */
    View.OnClickListener nextPageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Hiding the clicked button at once stops repeat presses while the next page loads;
			// showStops then rebuilds the whole table.
			Lookups.favoritesPage++;
			v.setVisibility(View.GONE);
			loadFavorites();
		}
    };

    /**
     * Page listener to navigate to the previous page of data.
     */
    View.OnClickListener prevPageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// favoritesPage is decremented without a floor. The PREV button only exists above page
			// 1, which keeps it at 1 or more.
			Lookups.favoritesPage--;
			// Hidden for the same reason as the NEXT button, until showStops rebuilds the table.
			v.setVisibility(View.GONE);
			loadFavorites();
		}
    };

    /**
     * Click event for trips.
     */
    View.OnClickListener tripClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View layout) {
        	// parse the context of the clicked trip and inject it into the trip details activity
            if (layout.getId() == R.id.TripTableLayout) {
                // The trip row carries its keys in its own TextViews; each is read as text and
                // forwarded unchanged as an extra.
                TextView stopKey_tv = (TextView)layout.findViewById(R.id.StopKey);
                TextView tripHeadsign_tv = (TextView)layout.findViewById(R.id.TripHeadsign);
                TextView routeKey_tv = (TextView)layout.findViewById(R.id.RouteKey);
                TextView tripKey_tv = (TextView)layout.findViewById(R.id.TripKey);
                TextView calendarKey_tv = (TextView)layout.findViewById(R.id.CalendarAllKey);
                TextView direction_tv = (TextView)layout.findViewById(R.id.Direction);
                TextView stopTime_tv = (TextView)layout.findViewById(R.id.StopTimeMins);
                TextView tripDate_tv = (TextView)layout.findViewById(R.id.TripDate);

                Intent intent = new Intent(getApplicationContext(), TripDetailsActivity.class);
                intent.putExtra("StopKey", stopKey_tv.getText().toString());
                intent.putExtra("TripHeadsign", tripHeadsign_tv.getText().toString());
                intent.putExtra("RouteKey", routeKey_tv.getText().toString());
                intent.putExtra("TripKey", tripKey_tv.getText().toString());
                intent.putExtra("CalendarAllKey", calendarKey_tv.getText().toString());
                intent.putExtra("Direction", direction_tv.getText().toString());

                // Combines the row's date text with formatMinutes applied to the StopTimeMins
                // value. That text must parse as an integer, or parseInt throws
                // NumberFormatException.
                String datetime = tripDate_tv.getText().toString() + " " +
                				  ServiceUtils.formatMinutes(Integer.parseInt(stopTime_tv.getText().toString()));

                intent.putExtra("datetime", datetime);
                startActivity(intent);
            }
        }
    };
    

    /**
     * Long click event for stops.
     */
    View.OnLongClickListener stopLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View layout) {
            if (layout.getId() == R.id.StopLinearLayout) {
            	// get the exact stop and display different options (remove vs reset)
            	TextView stopKey_tv = (TextView)layout.findViewById(R.id.StopKey);
            	// The stop key must parse as an integer. Both dialog buttons are FavoritesManager
            	// inner listeners bound to this key: Reset clears route exclusions and Remove
            	// drops the favorite.
            	int stopKey = Integer.parseInt(stopKey_tv.getText().toString());
            	FavoritesManager favMgr = new FavoritesManager(GetFavoritesActivity.this, prefs);

            	AlertDialog.Builder builder = new AlertDialog.Builder(favMgr.context);
            	builder.setTitle("Favorite Options")
            		.setMessage("Press reset to remove all route exlcusions for this favorite or remove to remove this favorite stop entirely")
            		.setNegativeButton("Reset", favMgr.new RemoveAllRouteExcludesListener(stopKey))
                    .setPositiveButton("Remove", favMgr.new RemoveFavoriteStopListener(stopKey));

                builder.create().show();
            }

        	// Returns true even when the id does not match, so every long click is consumed.
        	return true;
		}
    };

    /**
     * Long click event for trips.
     */
    View.OnLongClickListener tripLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View layout) {
            if (layout.getId() == R.id.TripTableLayout) {
                TextView stopKey_tv = (TextView)layout.findViewById(R.id.StopKey);
                TextView tripHeadsign_tv = (TextView)layout.findViewById(R.id.TripHeadsign);
                TextView routeKey_tv = (TextView)layout.findViewById(R.id.RouteKey);
                TextView direction_tv = (TextView)layout.findViewById(R.id.Direction);

            	// The stop and route keys must parse as integers or the listener throws. The
            	// direction falls back to -1 when its text is not a number.
            	int stopKey = Integer.parseInt(stopKey_tv.getText().toString());
            	int routeKey = Integer.parseInt(routeKey_tv.getText().toString());
            	String tripHeadsign = tripHeadsign_tv.getText().toString();
            	int direction = -1;
            	try {
            		direction = Integer.parseInt(direction_tv.getText().toString());
            	}
            	catch (Exception e) {}

        		FavoritesManager favMgr = new FavoritesManager(GetFavoritesActivity.this, prefs);
        		// Arguments are ordered as stop key, route key, headsign and direction, which is
        		// the order AddRouteExcludeListener receives them.
        		String[] args = new String[] {
        			String.valueOf(stopKey),
        			String.valueOf(routeKey),
        			tripHeadsign == null ? "" : tripHeadsign,
        			String.valueOf(direction)
        		};

        		AlertDialog.Builder builder = new AlertDialog.Builder(favMgr.context);
        		builder.setTitle("Exclude Route")
        			.setMessage("Press exclude to remove this route from this favorite stop or cancel to exit this prompt.")
        			.setNegativeButton("Cancel", favMgr.new CancelListener())
        			.setPositiveButton("Exclude", favMgr.new AddRouteExcludeListener(args));

        		builder.create().show();
            }

        	return true;
		}
    };


    /**
     * Action bar navigation listener that switches to the stop list.
     */
    ActionBar.OnNavigationListener navigationListener = new ActionBar.OnNavigationListener() {
        @Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        	// this exits the favorites and goes directly to the stop list
        	if (itemPosition == 1) {
        		// Only position 1 leaves for the stop list, clearing activities above it;
        		// selecting any other position does nothing, and false is returned either way.
        		Intent intent = new Intent(getApplicationContext(), GetStopsActivity.class);
        		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivity(intent);
        		finish();
        	}

        	return false;
        }
    };

}
