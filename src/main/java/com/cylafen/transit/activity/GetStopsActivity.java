/*
 * A screen that lists transit stops and their upcoming trips near the user's current or preferred
 * location, one page at a time. onCreate checks that an agency group has been chosen and builds
 * the action-bar header, then loadStops validates the coordinates, may show ads, waits for
 * connectivity and starts LoadStopsTask. That task calls the stops web service off the UI thread,
 * and on the UI thread parses the JSON into Stop objects and hands them to showStops, which
 * rebuilds the table. The current page lives in the static Lookups.stopsPage, which the paging
 * buttons, the Back key and restartLoad change before each reload.
 */
package com.cylafen.transit.activity;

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
import com.cylafen.transit.activity.info.AboutActivity;
import com.cylafen.transit.activity.info.FAQActivity;
import com.cylafen.transit.activity.info.ProfileActivity;
import com.cylafen.transit.activity.prompts.SetAgencyGroupActivity;
import com.cylafen.transit.adapter.NavSpinnerAdapter;
import com.cylafen.transit.favorites.FavoritesManager;
import com.cylafen.transit.favorites.GetFavoritesActivity;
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

public class GetStopsActivity extends Activity {
	/**
	 * Created in onCreate and read by the background task, the listeners and the menu handlers, so
	 * it must exist before restartLoad runs.
	 */
	private Preferences settings;
	/**
	 * Shown by loadStops and dismissed only in LoadStopsTask.onPostExecute, so each load must
	 * reach onPostExecute for the spinner to close.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Rewritten by every fetchStops call; it is the "yyyy-MM-dd HH:mm:ss" moment sent as
	 * _datetime.
	 */
	private String queryDateTime = "";
	/**
	 * Stop and route filters from the "qstop"/"qroute" extras; onCreate turns a missing extra into
	 * "", and an empty or blank value means no filter.
	 */
	private String stopQuery = "";
	private String routeQuery = "";
	/**
	 * Replaced with a new instance on every showInterstitial call; the listener reads this field
	 * when the ad finishes loading.
	 */
	private InterstitialAd interstitialAd;
	private AdView adView;

	/**
	 * Raw AsyncTask: doInBackground runs the network call off the UI thread and passes the
	 * response string to onPostExecute, which runs on the UI thread and may touch views.
	 */
	private final class LoadStopsTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] params) {
			String response = fetchStops();

			return response;
		}

		@Override
		protected void onPostExecute(Object result) {
			String response = (String) result;
			// Starts empty so a parse failure still leaves valid objects to work with.
			JSONArray stopsJson = new JSONArray();
			List<Stop> stops = new ArrayList<Stop>();

			// Stops parsed before an exception are kept; if element 3 fails, elements 1 and 2 are
			// still shown.
			try {
				stopsJson = ServiceUtils.parseJsonArray(response);

				for (int x = 0; x < stopsJson.length(); x++) {
					Stop s = Stop.fromJson(stopsJson.getJSONObject(x), settings);
					stops.add(s);
				}
			} catch (JSONException consumed) {
				consumed.printStackTrace();
			} catch (ParseException consumed) {
				consumed.printStackTrace();
			}

			// Dismissed before showStops so the spinner closes even when the list is empty.
			progressDialog.dismiss();

			showStops(stops);
		}

		private String fetchStops() {
			try {
				// Today (0) queries from now; tomorrow (1) queries from midnight; a specific date
				// (2) uses the stored value as is, which onCreate expects in "yyyy-MM-dd
				// HH:mm:ss".
				queryDateTime = ServiceUtils.currentDate("yyyy-MM-dd HH:mm:ss");

				if (settings.getTodayTomorrow() == 1) {
					queryDateTime = ServiceUtils.futureDate("yyyy-MM-dd") + " 00:00:00";
				} else if (settings.getTodayTomorrow() == 2) {
					queryDateTime = settings.getTodayTomorrowDate();
				}

				// Coordinates come from the preferred location only when that flag is set. The
				// filter parameters are added only when non-blank after trimming, yet they are
				// sent untrimmed; a stopQuery of "  " adds nothing, while " Main" is encoded with
				// its leading space.
				return ServiceUtils
						.callService("http://api.example/svc/StopRest.svc/getStops?_lat=" + (!settings.getUsePreferredLocation() ? settings.getLatitude() : settings.getPreferredLatitude()) + "&_long=" + (!settings.getUsePreferredLocation() ? settings.getLongitude() : settings.getPreferredLongitude()) + "&_datetime="
								+ URLEncoder.encode(queryDateTime, "UTF-8") + "&_routetypegroup=" + settings.getType() + "&_agencygroup=" + settings.getAgencyGroup() + (stopQuery.trim().length() > 0 ? "&_qstop=" + URLEncoder.encode(stopQuery, "UTF-8") : "") + (routeQuery.trim().length() > 0 ? "&_qroute=" + URLEncoder.encode(routeQuery, "UTF-8") : "")
								+ "&_page=" + Lookups.stopsPage,
								"getStops",
								ServiceUtils.getAndroidId(GetStopsActivity.this),
								settings);
			} catch (IOException consumed) {
				consumed.printStackTrace();
			}

			// Reached on IOException, so onPostExecute receives an empty string rather than null.
			return "";
		}
	}

	/**
	 * The flag is set before loading and cleared once an ad loads, so if no ad ever loads, the
	 * next loadStops shows an interstitial again without counting.
	 */
	private void showInterstitial() {
		System.out.println("SHOW INTERSTITIAL");

		settings.setInterstitialShow(true);

		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

		AdRequest interstitialRequest = ServiceUtils.buildAdRequest(settings);

		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				if (interstitialAd.isLoaded()) {
					interstitialAd.show();
				}

				System.out.println("INTERSTITIAL DISPLAYED");

				settings.setInterstitialShow(false);
			}
		});

		interstitialAd.loadAd(interstitialRequest);
	}

	/**
	 * The button is hidden at once so it cannot be pressed twice before the reload, since each
	 * press moves the shared page number; showStops rebuilds every row anyway.
	 */
	View.OnClickListener nextPageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Lookups.stopsPage++;

			v.setVisibility(View.GONE);

			loadStops();
		}
	};

	/**
	 * Mirror of the next-page listener; it is only attached when the page is above 1, so the page
	 * cannot drop below 1 here.
	 */
	View.OnClickListener prevPageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Lookups.stopsPage--;

			v.setVisibility(View.GONE);

			loadStops();
		}
	};

	/**
	 * Only the exact string "PREV" gives the previous-page button; any other value gives the
	 * next-page one.
	 */
	private TableRow createPagingRow(String direction) {
		Button navButton = new Button(this);
		navButton.setText(direction.equals("PREV") ? "PRESS TO SHOW PREVIOUS" : "PRESS TO SHOW MORE");
		navButton.setOnClickListener(direction.equals("PREV") ? prevPageListener : nextPageListener);
		navButton.setBackgroundColor(Color.parseColor("#ff7e00"));
		navButton.setTextColor(Color.WHITE);
		navButton.setTextSize(14);
		navButton.setTypeface(null, Typeface.BOLD);
		navButton.setGravity(Gravity.CENTER);
		// Sized to the full screen width so the single button fills the row.
		navButton.setWidth(ServiceUtils.getScreenWidth(this));
		navButton.setPadding(0, 20, 0, 20);

		TableRow navRow = new TableRow(this);
		navRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		navRow.setGravity(Gravity.CENTER);

		navRow.addView(navButton);

		return navRow;
	}

	/**
	 * Reads the trip's keys from TextViews inside the clicked row and forwards them as extras;
	 * clicks on any view other than a trip table are ignored.
	 */
	View.OnClickListener tripClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.TripTableLayout) {
				TextView stopKey = (TextView) v.findViewById(R.id.StopKey);
				TextView tripHeadsign = (TextView) v.findViewById(R.id.TripHeadsign);
				TextView routeKey = (TextView) v.findViewById(R.id.RouteKey);
				TextView tripKey = (TextView) v.findViewById(R.id.TripKey);
				TextView calendarAllKey = (TextView) v.findViewById(R.id.CalendarAllKey);
				TextView direction = (TextView) v.findViewById(R.id.Direction);
				TextView stopTimeMins = (TextView) v.findViewById(R.id.StopTimeMins);
				TextView tripDate = (TextView) v.findViewById(R.id.TripDate);

				Intent intent = new Intent(getApplicationContext(), TripDetailsActivity.class);

				intent.putExtra("StopKey", stopKey.getText().toString());
				intent.putExtra("TripHeadsign", tripHeadsign.getText().toString());
				intent.putExtra("RouteKey", routeKey.getText().toString());
				intent.putExtra("TripKey", tripKey.getText().toString());
				intent.putExtra("CalendarAllKey", calendarAllKey.getText().toString());
				intent.putExtra("Direction", direction.getText().toString());
				// StopTimeMins must hold an integer, or parseInt throws NumberFormatException; the
				// minute count is formatted and appended to the trip date to form the "datetime"
				// extra.
				intent.putExtra("datetime", tripDate.getText().toString() + " " + ServiceUtils.formatMinutes(Integer.parseInt(stopTimeMins.getText().toString())));
				intent.putExtra("Action", "GetStopsActivity");

				startActivity(intent);
			}
		}
	};

	/**
	 * Returning true consumes the long press so no normal click follows it; StopKey must hold an
	 * integer for parseInt.
	 */
	View.OnLongClickListener stopLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (v.getId() == R.id.StopLinearLayout) {
				TextView stopKey = (TextView) v.findViewById(R.id.StopKey);
				int sKey = Integer.parseInt(stopKey.getText().toString());

				FavoritesManager favMgr = new FavoritesManager(GetStopsActivity.this, settings);
				favMgr.showAddFavoriteDialog(sKey);
			}

			return true;
		}
	};

	/**
	 * Used for fresh loads (first display and refreshing stops only) so they always start from the
	 * first page.
	 */
	private void restartLoad() {
		Lookups.stopsPage = 1;

		loadStops();
	}

	private void loadStops() {
		// Check to see if lat/lon are 999
		String lat = (!settings.getUsePreferredLocation() ? settings.getLatitude() : settings.getPreferredLatitude());
		String lon = (!settings.getUsePreferredLocation() ? settings.getLongitude() : settings.getPreferredLongitude());

		// "999" in either coordinate is the stored value meaning no valid location, so no request
		// is made and the user is sent to refresh the data instead.
		if (lat.equals("999") || lon.equals("999")) {

			System.out.println("The lat or lon is returning 999");

			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View messageView = li.inflate(R.layout.message_layout, null);

			TextView alertMessageHeaderText = (TextView) messageView.findViewById(R.id.AlertMessageHeaderText);
			alertMessageHeaderText.setVisibility(View.VISIBLE);
			alertMessageHeaderText.setText("Notice");
			alertMessageHeaderText.setTextColor(Color.parseColor("WHITE"));
			alertMessageHeaderText.setBackgroundColor(Color.parseColor("#ff7e00"));

			TextView alertMessageText = (TextView) messageView.findViewById(R.id.AlertMessageText);
			String alertSetA = "A problem has been detected:<br><br>" +
					"1. You have tried to apply a filter without valid location data.<br><br>" +
					"2. You have cleared the Transit! data.<br><br>" +
					"3. The Transit! data has been cleared by an external application.<br><br>" +
					"This application cannot function correctly without this information, so this data will need to be refreshed.<br><br>" +
					"<font color=\"WHITE\"><b>You must press the Refresh Now button below to refresh this information to continue using this application.</b></font><br><br>" +
					"If you know the cause of this, please keep this in mind for future reference. " +
					"If this is a concern for you, <a href=\"mailto:support@mail.example?subject=Transit! Data Being Cleared\">contact the developer</a>.";

			alertMessageText.setText(Html.fromHtml(alertSetA));
			alertMessageText.setMovementMethod(LinkMovementMethod.getInstance());

			alert.setView(messageView).setNegativeButton("Refresh Now", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
					// CLEAR_TOP with NEW_TASK, followed by finish, leaves the splash screen as the
					// place to rebuild the location data rather than returning here.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finish();
				}
			});

			AlertDialog dialog = alert.create();
			dialog.show();
		} else {
			// Only level 0 sees ads. With a frequency of 3 the counter goes 1, 2, 3 and the third
			// load shows an interstitial; getInterstitialFrequency must be non-zero, as % by zero
			// throws ArithmeticException.
			if (settings.getLevel() == 0) {
				if (!settings.getInterstitialShow()) {
					settings.setInterstitialCounter(settings.getInterstitialCounter() + 1);

					if ((settings.getInterstitialCounter() % settings.getInterstitialFrequency()) == 0) {
						showInterstitial();
					}
				} else {
					showInterstitial();
				}
			}

			MessagePoller messagePoller = new MessagePoller(this, settings);
			messagePoller.checkIfDue();

			progressDialog = ProgressDialog.show(this, "", getString(R.string.get_stops_dialog_body), true);

			// Polling with sleep happens on this worker thread so the UI thread is not blocked;
			// the task is started only once a connection is seen, checked every 10 seconds.
			new Thread() {
				public void run() {
					try {
						// Wait until an internet connection is available
						while (!ServiceUtils.checkInternet(GetStopsActivity.this)) {
							sleep(10000);
						}

						LoadStopsTask loadStopsTask = new LoadStopsTask();
						loadStopsTask.execute();
					} catch (Exception consumed) {
					}
				}
			}.start();
		}
	}

	/**
	 * Runs on the UI thread and always rebuilds from empty, so repeated loads never stack rows;
	 * scrolling to the top makes a new page start at its first stop.
	 */
	public void showStops(List<Stop> stops) {
		TableLayout stopsTableLayout = (TableLayout) findViewById(R.id.Stops);
		stopsTableLayout.removeAllViews();

		ScrollView scrollView = (ScrollView) findViewById(R.id.StopsScrollView);
		scrollView.fullScroll(View.FOCUS_UP);

		// Lookups.stopsPage is a static, 1-based page number. It is shared with other screens
		// and sent as _page.
		if (Lookups.stopsPage > 1) {
			stopsTableLayout.addView(createPagingRow("PREV"));
		}

		for (int x = 0; x < stops.size(); x++) {
			Stop s = stops.get(x);

			View stopLayout = Stop.inflateView(this, settings, s);

			LinearLayout stopLinearLayout = (LinearLayout) stopLayout.findViewById(R.id.StopLinearLayout);
			stopLinearLayout.setOnLongClickListener(stopLongClickListener);

			// Every child row of the stop's Trips table gets the trip listener, so the listener's
			// id check decides which children react.
			if (s.trips.size() > 0) {
				TableLayout tripsTableLayout = (TableLayout) stopLayout.findViewById(R.id.Trips);

				for (int y = 0; y < tripsTableLayout.getChildCount(); y++) {
					View tr = tripsTableLayout.getChildAt(y);
					tr.setOnClickListener(tripClickListener);
				}
			}

			TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			stopsTableLayout.addView(stopLayout, layoutParams);
		}

		// Exactly 10 stops is taken as a full page; fewer means the last page, so no next button.
		// A final page of exactly 10 still shows the button, and the page after it comes back
		// empty with the toast below.
		if (stops.size() == 10) {
			stopsTableLayout.addView(createPagingRow("NEXT"));
		}

		if (stops.size() == 0) {
			Toast.makeText(this, "No stops to display.\n\nIf you are using Filters, you may need to adjust them as they could be the cause.\n\nIf you feel this is an error, verify that your internet connection is working and try again.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only position 2 acts, opening the favorites screen and closing this one; any other selection
	 * returns false and does nothing.
	 */
	ActionBar.OnNavigationListener navigationListener = new ActionBar.OnNavigationListener() {
		@Override
		public boolean onNavigationItemSelected(int position, long id) {
			boolean handled = false;

			switch (position) {
			case 2:
				Intent intent = new Intent(getApplicationContext(), GetFavoritesActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

				handled = false;

				finish();

				break;
			}

			return handled;
		}
	};

	/**
	 * Android calls this instead of recreating the activity only for changes the activity declares
	 * it handles; it shrinks the spinner text in landscape and restores it in portrait.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		TextView navSpinnerHeader = (TextView) findViewById(R.id.NavSpinnerHeader);
		TextView navSpinnerSub = (TextView) findViewById(R.id.NavSpinnerSub);

		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			navSpinnerHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			navSpinnerSub.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);

			break;
		case Configuration.ORIENTATION_PORTRAIT:
			navSpinnerHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			navSpinnerSub.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);

			break;
		}
	}

	/**
	 * Filters are normalised to "" before any use, and a zero agency group redirects before the ad
	 * or header setup. The header joins filter state and route type: type 2 with routeQuery "12"
	 * gives "Filtered Bus Stops", and type 0 with no filters gives "Schedule". restartLoad runs
	 * last, once settings and the layout are ready.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.stops_layout);

		this.stopQuery = getIntent().getStringExtra("qstop");
		this.routeQuery = getIntent().getStringExtra("qroute");

		if (this.stopQuery == null) {
			this.stopQuery = "";
		}

		if (this.routeQuery == null) {
			this.routeQuery = "";
		}

		System.out.println("qstop is (" + this.stopQuery + ")");
		System.out.println("qroute is (" + this.routeQuery + ")");

		settings = new Preferences(this);

		// Test if they have never chosen a group
		if (settings.getAgencyGroup() == 0) {
			Intent intent = new Intent(getApplicationContext(), SetAgencyGroupActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

			finish();

			// Returning here leaves adView null and skips the load, and onDestroy allows for a
			// null adView.
			return;
		}

		// Create an ad.
		if (settings.getLevel() == 0) {
			adView = new AdView(this);
			adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
			adView.setAdSize(AdSize.BANNER);

			// Add the AdView to the view hierarchy.
			LinearLayout layout = (LinearLayout) findViewById(R.id.ad_view);
			layout.addView(adView);

			AdRequest adRequest = ServiceUtils.buildAdRequest(settings);

			adView.loadAd(adRequest);
		}

		String header = "";

		// Route type group: 0 all, 1 rail, 2 bus, 3 other
		switch (settings.getType()) {
		case 0:
			header = (!stopQuery.equals("") || !routeQuery.equals("") ? "Filtered " : "") + "Schedule";
			break;
		case 1:
			header = (!stopQuery.equals("") || !routeQuery.equals("") ? "Filtered " : "Scheduled ") + "Rail Stops";
			break;
		case 2:
			header = (!stopQuery.equals("") || !routeQuery.equals("") ? "Filtered " : "Scheduled ") + "Bus Stops";
			break;
		case 3:
			header = ((stopQuery.equals("") && routeQuery.equals("")) ? "Other Scheduled Stops" : "Other Filtered Stops");
			break;
		}

		String sub = "";

		// 0 today, 1 tomorrow, 2 specific date
		switch (settings.getTodayTomorrow()) {
		case 0:
			sub = ServiceUtils.currentDate("MMMM d, yyyy");
			break;
		case 1:
			sub = ServiceUtils.futureDate("MMMM d, yyyy");
			break;
		case 2:
			try {
				// If the stored date does not parse, sub stays "" and the header shows no date
				// line.
				sub = "Beginning " + ServiceUtils.convertDate(settings.getTodayTomorrowDate(), "yyyy-MM-dd HH:mm:ss", "MMMM d, yyyy h:mm a");
			} catch (ParseException consumed) {
			}

			break;
		}

		setTitle("");
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getActionBar().setListNavigationCallbacks(new NavSpinnerAdapter(this, header, sub), navigationListener);
		getActionBar().setDisplayHomeAsUpEnabled(false);

		// Set the right padding of the home icon
		ImageView icon = (ImageView) findViewById(android.R.id.home);
		icon.setPadding(icon.getPaddingLeft(), icon.getPaddingTop(), 8, icon.getPaddingBottom());

		restartLoad();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.get_stops_menu, menu);
		return true;
	}

	/**
	 * adView is null when the level is not 0 or onCreate returned early, hence the null check.
	 */
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back steps through earlier pages first and consumes the key; only on page 1 does the
			// activity close, before the default handling runs.
			if (Lookups.stopsPage > 1) {
				Lookups.stopsPage--;

				loadStops();

				return true;
			} else {
				finish();
			}

			return super.onKeyDown(keyCode, event);
		// The search key opens the filter screen with the current non-blank filters so they can be
		// edited; returning false leaves the event unconsumed.
		case KeyEvent.KEYCODE_SEARCH:
			Intent intent = new Intent(getApplicationContext(), FilterActivity.class);
			if (stopQuery.trim().length() > 0) {
				intent.putExtra("qstop", stopQuery);
			}
			if (routeQuery.trim().length() > 0) {
				intent.putExtra("qroute", routeQuery);
			}
			intent.putExtra("Action", "GetStopsActivity");

			startActivity(intent);

			return false;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;

		switch (item.getItemId()) {
		// Turning off the preferred location and asking for a refresh makes the splash screen get
		// a new device location before stops are loaded again.
		case R.id.refresh_stops_and_location:
			settings.setUsePreferredLocation(false);
			settings.setRefreshLocation(true);

			intent = new Intent(getApplicationContext(), SplashActivity.class);

			startActivity(intent);

			finish();

			return true;
		case R.id.refresh_stops_only:
			// Keeps the stored coordinates and reloads from page 1.
			settings.setRefreshLocation(false);

			restartLoad();

			return true;
		case R.id.filter:
			intent = new Intent(getApplicationContext(), FilterActivity.class);
			if (stopQuery.trim().length() > 0) {
				intent.putExtra("qstop", stopQuery);
			}
			if (routeQuery.trim().length() > 0) {
				intent.putExtra("qroute", routeQuery);
			}
			intent.putExtra("Action", "GetStopsActivity");

			startActivity(intent);

			return true;
		case R.id.help_settings:
			intent = new Intent(getApplicationContext(), SettingsActivity.class);
			intent.putExtra("Action", "GetStopsActivity");

			startActivity(intent);

			return true;
		case R.id.help_messages_inbox:
			intent = new Intent(getApplicationContext(), MessagesInboxActivity.class);

			startActivity(intent);

			return true;
		case R.id.help_profile:
			intent = new Intent(getApplicationContext(), ProfileActivity.class);

			startActivity(intent);

			return true;
		case R.id.help_faq:
			intent = new Intent(getApplicationContext(), FAQActivity.class);

			startActivity(intent);

			return true;
		case R.id.help_about:
			intent = new Intent(getApplicationContext(), AboutActivity.class);

			startActivity(intent);

			return true;
		case R.id.help_report:
			intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://bugs.example/bug/newticket?project=Transit!&component=Android&keywords=device-" + ServiceUtils.getAndroidId(GetStopsActivity.this)));

			startActivity(intent);

			return true;
		}

		// Item ids not handled above also report the event as handled.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Users at level 2 lose the third entry of the first menu item's submenu; this depends on
		// the item order in get_stops_menu.
		if (settings.getLevel() == 2) {
			menu.getItem(0).getSubMenu().getItem(2).setVisible(false);
		}

		return true;
	}
}
