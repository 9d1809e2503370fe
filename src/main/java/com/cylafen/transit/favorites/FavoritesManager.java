/*
 * Turns dialog choices about favorite stops into favorites-service requests. Each button listener
 * builds a request path with its query and passes it to send(), which waits on a background thread
 * for a connection and then runs a FavoriteTask. The task calls the service with the path's
 * operation name as the request mode and shows a success or failure toast. For removals and
 * excludes it then reopens the favorites list, so the list shows the change; only an add leaves
 * the current screen as it is.
 */
package com.cylafen.transit.favorites;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.cylafen.transit.settings.Preferences;
import com.cylafen.transit.util.ServiceUtils;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Adds and removes the device's favorite stops, and the routes excluded at each, with the
 * favorites service.
 */
public final class FavoritesManager {

	public Context context;
	private Preferences prefs;

	public FavoritesManager(Context context, Preferences prefs) {
		this.context = context;
		this.prefs = prefs;
	}

	public void showAddFavoriteDialog(final int stopKey) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Add Favorite")
			.setMessage("Add this stop to your favorites?")
			.setNegativeButton("No", new CancelListener())
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					send("addFavorite?_stop=" + stopKey, "Stop added to your favorites.", false);
				}
			});
		builder.create().show();
	}

	public final class RemoveAllRouteExcludesListener implements DialogInterface.OnClickListener {
		private int stopKey;

		public RemoveAllRouteExcludesListener(int stopKey) {
			this.stopKey = stopKey;
		}

		public void onClick(DialogInterface dialog, int which) {
			send("removeAllRouteExcludes?_stop=" + stopKey, "All routes are shown for this favorite again.", true);
		}
	}

	public final class RemoveFavoriteStopListener implements DialogInterface.OnClickListener {
		private int stopKey;

		public RemoveFavoriteStopListener(int stopKey) {
			this.stopKey = stopKey;
		}

		public void onClick(DialogInterface dialog, int which) {
			send("removeFavorite?_stop=" + stopKey, "Favorite removed.", true);
		}
	}

	public final class AddRouteExcludeListener implements DialogInterface.OnClickListener {
		private String[] args;

		/** args holds the stop key, route key, trip headsign and direction, in that order. */
		public AddRouteExcludeListener(String[] args) {
			this.args = args;
		}

		public void onClick(DialogInterface dialog, int which) {
			try {
				// Only the headsign is URL-encoded; the keys and direction go in as given. A
				// headsign such as A & B becomes A+%26+B, where a bare & would end the parameter
				// early.
				send("addRouteExclude?_stop=" + args[0] + "&_route=" + args[1] + "&_tripheadsign=" + URLEncoder.encode(args[2], "utf-8") + "&_direction=" + args[3],
						"Route excluded from this favorite.", true);
			} catch (IOException e) {
				// UnsupportedEncodingException is an IOException; when it is thrown, no request is
				// sent and no toast appears.
				e.printStackTrace();
			}
		}
	}

	public final class CancelListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
	}

	/**
	 * Sends one request off the UI thread once a connection is there, shows the outcome and, when
	 * asked, reloads the favorites list.
	 */
	private void send(final String request, final String success, final boolean reload) {
		// The connection check repeats every ten seconds with no limit, so a request made offline
		// goes out once a connection returns.
		new Thread() {
			public void run() {
				try {
					while (!ServiceUtils.checkInternet(context)) {
						Thread.sleep(10000);
					}
					new FavoriteTask(request, success, reload).execute();
				} catch (Exception e) {
				}
			}
		}.start();
	}

	private final class FavoriteTask extends AsyncTask<Void, Void, String> {
		private String request;
		private String success;
		private boolean reload;

		FavoriteTask(String request, String success, boolean reload) {
			this.request = request;
			this.success = success;
			this.reload = reload;
		}

		@Override
		protected String doInBackground(Void... unused) {
			try {
				// The request mode is the path before '?': removeFavorite?_stop=12 gives
				// removeFavorite. Every path built here has a '?', so indexOf never gives -1.
				return ServiceUtils.callService("https://transit.app.example/svc/FavoriteRest.svc/" + request,
						request.substring(0, request.indexOf('?')), ServiceUtils.getAndroidId(context), prefs);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A failed call hands an empty string to onPostExecute, which shows the failure toast.
			return "";
		}

		@Override
		protected void onPostExecute(String response) {
			// The reply counts as success only when it equals OK once quotes are gone, so both
			// "OK" and OK pass.
			if (response != null && response.replace("\"", "").equals("OK")) {
				Toast.makeText(context, success, Toast.LENGTH_LONG).show();
				if (reload) {
					Intent intent = new Intent(context, GetFavoritesActivity.class);
					// NEW_TASK lets a plain context start the activity; CLEAR_TOP brings back an
					// open favorites screen with the screens above it closed.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
				}
			} else {
				Toast.makeText(context, "The favorites could not be updated. Please try again.", Toast.LENGTH_LONG).show();
			}
		}
	}
}
