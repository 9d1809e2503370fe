/*
 * Shows the donation FAQ list fetched from the transaction service. onCreate opens a progress
 * dialog and starts a thread that checks for connectivity every ten seconds before running
 * LoadFaqTask. The task fetches the JSON on a background thread and parses it into Faq objects on
 * the UI thread. It then dismisses the dialog and hands the list to showFaqs, which adds one
 * inflated row per entry to the FAQS table.
 */
package com.cylafen.transit.transaction;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cylafen.transit.Faq;
import com.cylafen.transit.goog.R;
import com.cylafen.transit.settings.Preferences;
import com.cylafen.transit.util.ServiceUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DonateFAQActivity extends Activity {
	private ProgressDialog progressDialog = null;
	private Preferences session;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faqs_layout);
		setTitle("Donation FAQ's");
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Narrow the right padding of the action bar home icon.
		ImageView homeIcon = (ImageView) findViewById(android.R.id.home);
		homeIcon.setPadding(homeIcon.getPaddingLeft(),
				homeIcon.getPaddingTop(), 8, homeIcon.getPaddingBottom());

		session = new Preferences(this);
		progressDialog = ProgressDialog.show(this, "", "Retrieving Donation FAQ's", true);

		new Thread() {
			public void run() {
				try {
					while (!ServiceUtils.checkInternet(DonateFAQActivity.this)) {
						Thread.sleep(10 * 1000);
					}

					new LoadFaqTask().execute();
				} catch (Exception ex) {
				}
			}
		}.start();
	}

	final class LoadFaqTask extends AsyncTask<Void, Void, String> {
		private String fetchFaqs() {
			String jsonResponse = "";
			String method = "getDonationFAQ";
			String url = "http://service.example/svc/TransactionRest.svc/" + method;

			try {
				jsonResponse = ServiceUtils.callService(url, method,
						ServiceUtils.getAndroidId(DonateFAQActivity.this), session);
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			return jsonResponse;
		}

		@Override
		protected String doInBackground(Void... empty) {
			return fetchFaqs();
		}

		@Override
		protected void onPostExecute(String jsonResponse) {
			JSONArray json = new JSONArray();
			List<Faq> faqs = new ArrayList<Faq>();

			// Parse failures are only logged. Entries parsed before a failure are still shown, and
			// an empty list leaves the table empty.
			try {
				json = ServiceUtils.parseJsonArray(jsonResponse);

				for (int i = 0; i < json.length(); i++) {
					Faq faq = Faq.fromJson(json.getJSONObject(i));
					faqs.add(faq);
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			} catch (ParseException ex) {
				ex.printStackTrace();
			}
			
			// Dismissed before rendering, so the dialog closes even when nothing parsed.
			progressDialog.dismiss();
			showFaqs(faqs);
		}
	}

	/**
	 * Rows are appended without clearing the table, so each call adds to what is already there.
	 */
	public final void showFaqs(List<Faq> faqs) {
		TableLayout faqsTable = (TableLayout) findViewById(R.id.FAQS);
		
		for (int i=0; i<faqs.size(); i++) {
	  		LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	  		// Each row comes from R.layout.faq, which holds the question view Q and the answer
	  		// view A.
	  		View child = li.inflate(R.layout.faq, null);
	  		Faq faq = faqs.get(i);

	  		((TextView)child.findViewById(R.id.Q)).setText(faq.question);
	  		TextView answerText = ((TextView)child.findViewById(R.id.A));
	  		// HTML rendering collapses plain newlines, so they become <br> tags after trimming;
	  		// "Yes.\nSee below" shows on two lines.
	  		answerText.setText(Html.fromHtml(faq.answer.trim().replace("\n", "<br>")));
	  		// Lets links in the answer HTML respond to taps.
	  		answerText.setMovementMethod(LinkMovementMethod.getInstance());
	  		
	  		faqsTable.addView(child, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
	  	}
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Finishing returns to the activity below this one in the task. The method returns true
		// for every item.
		case android.R.id.home:
			// app icon in action bar clicked; go home
			finish();
			break;
		}
		return true;
	}
}
