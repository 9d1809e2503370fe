/*
 * Shows a list of questions and answers fetched from a web service, with a progress dialog while
 * they load. onCreate shows the dialog, then starts a thread that checks connectivity every ten
 * seconds and runs FaqTask once online. The task fetches JSON in the background and builds a Faq
 * from each array element. It then dismisses the dialog and calls showFaqs to add one row per
 * entry. The dialog and the Preferences session are fields so that the inner task can reach them.
 */
package com.cylafen.transit.activity.info;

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

public class FAQActivity extends Activity {
	
	/**
	 * Shown in onCreate and dismissed only in FaqTask.onPostExecute, so while the device is
	 * offline it stays up for as long as the polling lasts.
	 */
	private ProgressDialog progressDialog = null;
	private Preferences session;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faqs_layout);
		setTitle("FAQ's");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		ImageView icon = (ImageView) findViewById(android.R.id.home);

		int padding = icon.getPaddingLeft();
		int top = icon.getPaddingTop();
		int bottom = icon.getPaddingBottom();

		// keep the left padding, use a fixed right padding
		icon.setPadding(padding, top, 8, bottom);
		
		session = new Preferences(this);
		
		progressDialog = ProgressDialog.show(this, "", "Retrieving FAQ's", true);
		
		Thread thread = new Thread() {
	    	@Override
	        public void run() {
	    		try {
	    			// wait until a connection is available before loading
	    			while (!ServiceUtils.checkInternet(FAQActivity.this)) {
	    	    		sleep(10000);
	    	    	}
	    			new FaqTask().execute();
	    		} catch (Exception e) { }
	    	}
	    };
	    
	    thread.start();
		
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}
	
	final class FaqTask extends AsyncTask<Void, Void, String> {

		protected String doInBackground(Void... unused) {
			return fetchFaqs();
		}

		/**
		 * The dialog is dismissed whether or not parsing succeeded; after a failure partway
		 * through the array, the entries parsed so far are still shown.
		 */
		protected void onPostExecute(String jsonResponse) {
			JSONArray response = new JSONArray();
			List<Faq> faqs = new ArrayList<Faq>();
			
			try {
				response = ServiceUtils.parseJsonArray(jsonResponse);
				for (int i = 0; i < response.length(); i++) {
					faqs.add(Faq.fromJson(response.getJSONObject(i)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			progressDialog.dismiss();

			showFaqs(faqs);
		}

		private String fetchFaqs() {
			try {
				return ServiceUtils.callService("http://service.example/svc/HelpRest.svc/getFAQ", "getFAQ", ServiceUtils.getAndroidId(FAQActivity.this), session);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return "";
		}
	}
	
	public final void showFaqs(List<Faq> faqs) {
		TableLayout faqsTable = (TableLayout) findViewById(R.id.FAQS);
		
		// Rows are appended to whatever the table already holds; it is not cleared first.
		for (int i=0;i<faqs.size();i++){
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View rowView = inflater.inflate(R.layout.faq, null);
			Faq faq = faqs.get(i);
			TextView questionTextView = (TextView)rowView.findViewById(R.id.Q);
			questionTextView.setText(faq.question);
			TextView answerTextView = (TextView)rowView.findViewById(R.id.A);
			// Raw newlines would collapse to spaces when rendered as HTML, so after trimming each
			// one becomes a <br>; "Hi\nthere\n" becomes "Hi<br>there".
			String answer = faq.answer.trim().replace("\n", "<br>");
			answerTextView.setText(Html.fromHtml(answer));
			// Without this movement method, links in the rendered answer would not respond to
			// taps.
			answerTextView.setMovementMethod(LinkMovementMethod.getInstance());
			faqsTable.addView(rowView, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		}
	}

}
