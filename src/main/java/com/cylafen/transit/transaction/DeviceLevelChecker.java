/*
 * Asks the transaction service for this device's level and stores it in the shared Preferences.
 * The constructor starts a thread that checks for connectivity every ten seconds and then runs the
 * task. The task fetches the level on a background thread and parses it in onPostExecute.
 */
package com.cylafen.transit.transaction;

import android.content.Context;
import android.os.AsyncTask;

import com.cylafen.transit.settings.Preferences;
import com.cylafen.transit.util.ServiceUtils;

import java.io.IOException;

public final class DeviceLevelChecker {
	Context context;
	Preferences session;
	
	public DeviceLevelChecker(Context context, Preferences session) {
		this.context = context;
		this.session = session;
		
		new Thread() {
			public void run() {
				try {
					while (!ServiceUtils.waitForInternet(DeviceLevelChecker.this.context, false)) {
						Thread.sleep(10 * 1000);
					}

					new DeviceLevelTask().execute();
				} catch (Exception ex) {
				}
			}
		}.start();
	}
	
	private final class DeviceLevelTask extends AsyncTask<Void, Void, String> {
		private String fetchDeviceLevel() {
			String jsonResponse = "";
			String method = "getDeviceLevel";
			String url = "http://service.example/svc/TransactionRest.svc/" + method;

			try {
				jsonResponse = ServiceUtils.callService(url, method,
						ServiceUtils.getAndroidId(context), session);
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			return jsonResponse;
		}

		@Override
		protected String doInBackground(Void... empty) {
			return fetchDeviceLevel();
		}

		@Override
		protected void onPostExecute(String deviceLevel) {
			try {
				// The reply is a quoted JSON string such as "3", so the quotes are stripped before
				// parsing. Any failure, including a missing or unparseable reply, stores level 0.
				deviceLevel = deviceLevel.replace("\"", "");
				int deviceLevelInt = Integer.parseInt(deviceLevel);
				session.setLevel(deviceLevelInt);
			} catch (Exception ex) {
				session.setLevel(0);
				ex.printStackTrace();
			}
		}
	}
}
