/*
 * Builds a profile screen from three independent service calls: an HTML summary, HTML metrics and
 * a list of the device's transactions. onCreate shows a progress dialog and starts three threads.
 * Each thread checks connectivity every ten seconds before running its own AsyncTask, so the three
 * sections can fill in any order. The summary and metrics tasks put their response straight into a
 * TextView as HTML. The transactions task parses a JSON array into Transaction objects and passes
 * them to showTransactions, the only place the dialog is dismissed.
 */
package com.cylafen.transit.activity.info;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylafen.transit.goog.R;
import com.cylafen.transit.settings.Preferences;
import com.cylafen.transit.transaction.Transaction;
import com.cylafen.transit.transaction.TransactionItem;
import com.cylafen.transit.util.ServiceUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ProfileActivity extends Activity {
	
	/**
	 * Dismissed only when the transactions arrive, so it does not wait for the summary or metrics.
	 */
	private ProgressDialog progressDialog = null;
	private Preferences session;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_layout);
		setTitle("My Profile");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		ImageView icon = (ImageView) findViewById(android.R.id.home);

		int padding = icon.getPaddingLeft();
		int top = icon.getPaddingTop();
		int bottom = icon.getPaddingBottom();

		// keep the left padding, use a fixed right padding
		icon.setPadding(padding, top, 8, bottom);
		
		session = new Preferences(this);
		
		progressDialog = ProgressDialog.show(this, "", "Retrieving My Profile", true);
		
		// If any of these threads exits on an exception, for instance an interrupt during sleep,
		// only its own section stays empty.
		Thread summaryThread = new Thread() {
	    	@Override
	        public void run() {
	    		try {
	    			// wait until a connection is available before loading
	    			while (!ServiceUtils.checkInternet(ProfileActivity.this)) {
	    	    		sleep(10000);
	    	    	}
	    			new SummaryTask().execute();
	    		} catch (Exception e) { }
	    	}
	    };
	    
	    summaryThread.start();
	    
	    Thread metricsThread = new Thread() {
	    	@Override
	        public void run() {
	    		try {
	    			while (!ServiceUtils.checkInternet(ProfileActivity.this)) {
	    	    		sleep(10000);
	    	    	}
	    			new MetricsTask().execute();
	    		} catch (Exception e) { }
	    	}
	    };
	    
	    metricsThread.start();
	    
	    Thread transactionsThread = new Thread() {
	    	@Override
	        public void run() {
	    		try {
	    			while (!ServiceUtils.checkInternet(ProfileActivity.this)) {
	    	    		sleep(10000);
	    	    	}
	    			new TransactionsTask().execute();
	    		} catch (Exception e) { }
	    	}
	    };
	    
	    transactionsThread.start();
	    
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}
	
	final class SummaryTask extends AsyncTask<Void, Void, String> {

		protected String doInBackground(Void... unused) {
			return fetchSummary();
		}

		/**
		 * Every double-quote character is removed before HTML rendering. This drops the quotes
		 * around a JSON string result but also any quotes inside the markup; a response of
		 * "<b>5</b>" with its surrounding quotes renders as a bold 5.
		 */
		protected void onPostExecute(String jsonResponse) {
			jsonResponse = jsonResponse.replace("\"", "");
			TextView summary = (TextView) findViewById(R.id.Summary);
			summary.setText(Html.fromHtml(jsonResponse));
		}

		private String fetchSummary() {
			try {
				return ServiceUtils.callService("http://service.example/svc/ProfileRest.svc/getSummary", "getSummary", ServiceUtils.getAndroidId(ProfileActivity.this), session);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return "";
		}
	}
	
	final class MetricsTask extends AsyncTask<Void, Void, String> {

		protected String doInBackground(Void... unused) {
			return fetchMetrics();
		}

		/**
		 * Strips quotes the same way as the summary task, so both sections handle a bare string
		 * response alike.
		 */
		protected void onPostExecute(String jsonResponse) {
			jsonResponse = jsonResponse.replace("\"", "");
			TextView metrics = (TextView) findViewById(R.id.Metrics);
			metrics.setText(Html.fromHtml(jsonResponse));
		}

		private String fetchMetrics() {
			try {
				return ServiceUtils.callService("http://service.example/svc/ProfileRest.svc/getMetrics", "getMetrics", ServiceUtils.getAndroidId(ProfileActivity.this), session);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return "";
		}
	}
	
	final class TransactionsTask extends AsyncTask<Void, Void, String> {

		protected String doInBackground(Void... unused) {
			return fetchTransactions();
		}

		/**
		 * Transactions parsed before a JSONException or ParseException are kept and shown.
		 * showTransactions runs even when nothing parsed, so the dialog is still dismissed.
		 */
		protected void onPostExecute(String jsonResponse) {
			JSONArray response = new JSONArray();
			List<Transaction> transactions = new ArrayList<Transaction>();
			
			try {
				response = ServiceUtils.parseJsonArray(jsonResponse);
				for (int i = 0; i < response.length(); i++) {
					transactions.add(Transaction.fromJson(response.getJSONObject(i)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}

			showTransactions(transactions);
		}

		private String fetchTransactions() {
			try {
				return ServiceUtils.callService("http://service.example/svc/TransactionRest.svc/getDeviceTransactions", "getDeviceTransactions", ServiceUtils.getAndroidId(ProfileActivity.this), session);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return "";
		}
	}
	
	/**
	 * Each transaction becomes one TextView. It starts with a near-white time line, then for each
	 * item it shows the dollar amount to two decimals, the quantity and the item name, followed by
	 * a payment line that repeats for every item. A transaction with two items therefore shows its
	 * payment method twice.
	 */
	public final void showTransactions(List<Transaction> transactions) {
		LinearLayout transactionView = (LinearLayout) findViewById(R.id.Transactions);
		
		for (int i=0;i<transactions.size();i++){
			Transaction transaction = transactions.get(i);
			TextView textView = new TextView(this);
			textView.setText(Html.fromHtml("<font color=\"#f1f1f1\">" + transaction.timeText + "</font><br />"));
			for (int j=0; j<transaction.items.size();j++){
				TransactionItem item = transaction.items.get(j);
				textView.append(Html.fromHtml("$" + ServiceUtils.formatTwoDecimals(item.usd) + " for " + item.quantity + " x " + item.purchasable.name + "<br />Payment via " + transaction.paymentMethod + "<br />"));
			}
			transactionView.addView(textView);
		}
		
		// Runs after the rows are added, including when the list is empty.
		progressDialog.dismiss();
	}

}
