/*
 * Shows the donation screen: purchasable donation amounts and explanatory text from the
 * transaction service, plus a PayPal checkout button. onCreate starts three threads. One
 * initialises PayPal and tells handler to add the button or show the failure text; the other two
 * wait for connectivity and then load the purchasables and the text. A click turns the checked
 * radio button into an entry in purchases and launches checkout. onActivityResult then records a
 * successful payment with the service through CreateTransactionTask, which shares payKey,
 * paymentMethod, memo and purchases with the click.
 */
package com.cylafen.transit.transaction;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cylafen.transit.activity.GetStopsActivity;
import com.cylafen.transit.goog.R;
import com.cylafen.transit.settings.Preferences;
import com.cylafen.transit.util.ServiceUtils;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalActivity;
import com.paypal.android.MEP.PayPalAdvancedPayment;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;
import com.paypal.android.MEP.PayPalReceiverDetails;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is the click listener of the PayPal checkout button, so onClick acts only on views
 * whose parent is the PayPal layout.
 */
public class DonateActivity extends Activity implements View.OnClickListener {
	private ProgressDialog progressDialog = null;
	private Preferences session;
	/**
	 * Set from the PayPal result on success and sent with the transaction record; it is cleared
	 * only by restarting the activity.
	 */
	private String payKey = null;
	private String paymentMethod = null;
	private String memo = null;
	/**
	 * Purchase entries built in onClick and serialised with toString for createTransaction; the
	 * checkout amounts are read from its first entry.
	 */
	private JSONArray purchases = new JSONArray();
	LinearLayout payPalLayout = null;
	CheckoutButton payPalButton;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.donate_layout);
		payPalLayout = ((LinearLayout) findViewById(R.id.PayPal));
		setTitle("Donate");
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Narrow the right padding of the action bar home icon.
		ImageView homeIcon = (ImageView) findViewById(android.R.id.home);
		homeIcon.setPadding(homeIcon.getPaddingLeft(),
				homeIcon.getPaddingTop(), 8, homeIcon.getPaddingBottom());

		session = new Preferences(this);
		// This dialog stays up until WhyDonateTask finishes, not until the purchasables load.
		progressDialog = ProgressDialog.show(this, "", "Loading Donation System", true);

		new Thread() {
			public void run() {
				initPayPal();
				PayPal pp = PayPal.getInstance();
				// The library counts as ready only if PayPalActivity.library is non-null and the
				// instance reports itself initialised. Message 1 shows the failure text and 0 adds
				// the button; the view work goes through handler because this thread is not the UI
				// thread.
				if (!(PayPalActivity.library == null ? false : pp.libraryInitialized
						.booleanValue())) {
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();

		// Retries every ten seconds until checkInternet succeeds; an interrupt or other exception
		// ends the wait silently and the task never runs.
		new Thread() {
			public void run() {
				try {
					while (!ServiceUtils.checkInternet(DonateActivity.this)) {
						Thread.sleep(10 * 1000);
					}

					new LoadPurchasablesTask().execute();
				} catch (Exception ex) {
				}
			}
		}.start();

		new Thread() {
			public void run() {
				try {
					while (!ServiceUtils.checkInternet(DonateActivity.this)) {
						Thread.sleep(10 * 1000);
					}

					new WhyDonateTask().execute();
				} catch (Exception ex) {
				}
			}
		}.start();
	}
	
	private void initPayPal() {
		// Initialises only when no instance exists, so later calls such as the one from
		// showDonations do nothing.
		if (PayPal.getInstance() == null) {
			PayPal pp = PayPal.initWithAppID(this, "APP-XXXXXXXXXXXXXXXXX");
			
			pp.setLanguage("en_US");
			pp.q();
			pp.r();
			pp.s();
		}
	}

	/**
	 * Created with the activity on the UI thread, so handleMessage can touch views; the values 0
	 * and 1 of what come from the PayPal init thread in onCreate.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				payPalButton = PayPal.getInstance()
						.getCheckoutButton(DonateActivity.this);
				payPalButton.setOnClickListener(DonateActivity.this);
				payPalLayout
						.addView(payPalButton);
				break;
			case 1:
				System.out.println("PAYPAL INIT FAIL");
				((TextView)findViewById(R.id.PayPalInitFail)).setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	final class LoadPurchasablesTask extends AsyncTask<Void, Void, String> {
		private String fetchPurchasables() {
			String jsonResponse = "";
			String method = "getDonationPurchasables";
			String url = "http://service.example/svc/TransactionRest.svc/" + method;

			try {
				jsonResponse = ServiceUtils.callService(url, method,
						ServiceUtils.getAndroidId(DonateActivity.this), session);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			return jsonResponse;
		}

		@Override
		protected String doInBackground(Void... empty) {
			return fetchPurchasables();
		}

		@Override
		protected void onPostExecute(String jsonResponse) {
			// On a parse error the list keeps the items parsed before it, possibly none, and
			// showDonations still runs.
			JSONArray json = new JSONArray();
			List<Purchasable> purchasables = new ArrayList<Purchasable>();

			try {
				json = ServiceUtils.parseJsonArray(jsonResponse);

				for (int i = 0; i < json.length(); i++) {
					Purchasable p = Purchasable.fromJson(json.getJSONObject(i));
					purchasables.add(p);
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			} catch (ParseException ex) {
				ex.printStackTrace();
			}

			showDonations(purchasables);
		}
	}

	public final void showDonations(List<Purchasable> purchasables) {
		RadioGroup rg = (RadioGroup) findViewById(R.id.DonationsRadioGroup);
		// Clearing first keeps a repeated call from duplicating buttons.
		rg.removeAllViews();

		for (int i = 0; i < purchasables.size(); i++) {
			Purchasable p = purchasables.get(i);

			RadioButton rb = new RadioButton(this);
			// The button id is the purchasable key, so getCheckedRadioButtonId in onClick yields
			// the key directly.
			rb.setId(p.purchasableKey);
			rb.setText(Html.fromHtml("<b>" + p.name + "</b>" + "<br /><small>"
					+ p.description + "</small>"));
			// The hint carries the price as two-decimal text, so usd 5 becomes "5.00"; onClick
			// reads it back as the USD amount.
			rb.setHint(String.format("%.2f", p.usd));

			// Checking the first option means onClick finds a checked button whenever the list is
			// non-empty.
			if (i == 0) {
				rb.setChecked(true);
			}

			rg.addView(rb);
		}
		
		initPayPal();
	}

	final class WhyDonateTask extends AsyncTask<Void, Void, String> {
		private String fetchWhyDonateText() {
			String jsonResponse = "";
			String method = "getWhyDonateText";
			String url = "http://service.example/svc/TransactionRest.svc/" + method;

			try {
				jsonResponse = ServiceUtils.callService(url, method,
						ServiceUtils.getAndroidId(DonateActivity.this), session);
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			return jsonResponse;
		}

		@Override
		protected String doInBackground(Void... empty) {
			return fetchWhyDonateText();
		}

		@Override
		protected void onPostExecute(String text) {
			// The service returns a quoted JSON string, so the quotes are removed before the text
			// is rendered as HTML.
			text = text.replace("\"", "");
			((TextView) findViewById(R.id.WhyDonate))
					.setText(Html.fromHtml(text));
			progressDialog.dismiss();
		}
	}

	final class CreateTransactionTask extends AsyncTask<Void, Void, String> {
		private String submitTransaction() {
			String response = "";

			try {
				response = ServiceUtils.createTransaction(
						ServiceUtils.getAndroidId(DonateActivity.this),
						session, purchases.toString(),
						payKey, paymentMethod, memo);
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			return response;
		}

		@Override
		protected String doInBackground(Void... empty) {
			return submitTransaction();
		}

		@Override
		protected void onPostExecute(String response) {
			// This is the Registering Donation dialog, which onActivityResult assigned to the same
			// field.
			progressDialog.dismiss();
			response = response.replace("\"", "");
			System.out.println("createTransaction response => " + response);

			// Only the exact reply OK, after quote removal, counts as recorded. Anything else,
			// including the result of a failed call, shows the manual-correction message and
			// closes the screen.
			if (response.equals("OK")) {
				Toast.makeText(DonateActivity.this,
						"Donation Successful",
						Toast.LENGTH_LONG).show();
				// Starts a fresh device level lookup, which writes the new level into session when
				// it completes.
				new DeviceLevelChecker(DonateActivity.this, session);
				// Restarting gives a fresh instance with an empty purchases array and a cleared
				// payKey, ready for another donation.
				restart();
			} else {
				Toast.makeText(
						DonateActivity.this,
						"Payment successfully sent but there was a problem recording the transaction.\n\nAn admin will manually correct this shortly.",
						Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 9991 is the request code passed to startActivityForResult in onClick.
		if (requestCode == 9991) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				// The pay key from PayPal identifies the payment in the transaction record.
				payKey = data.getStringExtra("com.paypal.android.PAY_KEY");
				paymentMethod = "PAYPAL";
				progressDialog = ProgressDialog.show(this, "",
						"Registering Donation", true);

				new Thread() {
					public void run() {
						try {
							while (!ServiceUtils
									.checkInternet(DonateActivity.this)) {
								Thread.sleep(10 * 1000);
							}

							new CreateTransactionTask().execute();
						} catch (Exception ex) {
						}
					}
				}.start();

				break;
			case Activity.RESULT_CANCELED:
				System.out.println("PAYPAL CANCELED");
				restart();
				break;
			case 2:
				// PayPal reported a failed payment
				System.out.println("PAYPAL FAILED");
				Toast.makeText(this,
						"There was an error with PayPal. Please try again.",
						Toast.LENGTH_LONG).show();
				restart();
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		try {
			// Only the PayPal checkout button is added to this layout; a click from any other view
			// is ignored.
			if (((LinearLayout) v.getParent()).getId() == R.id.PayPal) {
				RadioGroup rg = (RadioGroup) findViewById(R.id.DonationsRadioGroup);
				RadioButton rb = (RadioButton) findViewById(rg
						.getCheckedRadioButtonId());

				JSONObject purchase = new JSONObject();
				// Stores the key, quantity 1 and the hint price, e.g. {PurchasableKey: 7,
				// Quantity: 1, USD: "5.00"}.
				purchase.put("PurchasableKey", rb.getId());
				purchase.put("Quantity", 1);
				purchase.put("USD", rb.getHint());
				// The payment amounts below are all taken from entry 0 of purchases.
				purchases.put(purchase);
				memo = "";

				PayPalPayment payment = new PayPalPayment();
				payment.currencyType = "USD".toUpperCase();
				payment.recipient = "donations@payee.example".replace(" ", "");
				// The price text becomes a BigDecimal rounded half-up to two places, so "5.00"
				// stays 5.00. Subtotal, unit price and total price all use this same amount.
				payment.subtotal = new BigDecimal(purchases.getJSONObject(0)
						.get("USD").toString()).setScale(2, BigDecimal.ROUND_HALF_UP);
				payment.paymentType = 2;

				PayPalInvoiceData invoice = new PayPalInvoiceData();
				PayPalInvoiceItem item = new PayPalInvoiceItem();
				item.name = "Donation";
				item.id = purchases.getJSONObject(0).get("PurchasableKey")
						.toString();
				item.unitPrice = new BigDecimal(purchases.getJSONObject(0)
						.get("USD").toString()).setScale(2, BigDecimal.ROUND_HALF_UP);
				item.totalPrice = new BigDecimal(purchases.getJSONObject(0)
						.get("USD").toString()).setScale(2, BigDecimal.ROUND_HALF_UP);
				item.quantity = 1;
				invoice.invoiceItems.add(item);
				payment.invoiceData = invoice;
				payment.merchantName = "Transit!";
				payment.customID = ServiceUtils.getAndroidId(DonateActivity.this);
				payment.memo = memo;

				PayPal pp = PayPal.getInstance();
				PayPalAdvancedPayment advancedPayment = new PayPalAdvancedPayment();
				// The simple payment serves only as a holder. Its fields are copied into an
				// advanced payment with one receiver, and that advanced payment is what checkout
				// receives.
				advancedPayment.currencyType = payment.currencyType.toUpperCase();
				advancedPayment.ipnUrl = payment.ipnUrl;
				advancedPayment.memo = payment.memo;

				PayPalReceiverDetails receiver = new PayPalReceiverDetails();
				receiver.recipient = payment.recipient.replace(" ", "");
				receiver.subtotal = payment.subtotal.setScale(2, BigDecimal.ROUND_HALF_UP);
				receiver.invoiceData = payment.invoiceData;
				receiver.paymentType = payment.paymentType;
				receiver.paymentSubtype = payment.paymentSubtype;
				receiver.description = payment.memo;
				receiver.customID = payment.customID;
				receiver.merchantName = payment.merchantName;
				receiver.isPrimary = false;
				advancedPayment.receivers.add(receiver);

				Intent intent = pp
						.checkout(advancedPayment, this);
				// The result comes back to onActivityResult with request code 9991.
				startActivityForResult(intent,
						9991);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.donate_menu, menu);
		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back opens GetStopsActivity, clearing the activities above it, and finishes this one
			// instead of returning to the previous screen. The super call still runs after finish.
			Intent stopsIntent = new Intent(getApplicationContext(),
					GetStopsActivity.class);
			stopsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(stopsIntent);
			finish();

			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; go home
			Intent stopsIntent = new Intent(getApplicationContext(),
					GetStopsActivity.class);
			stopsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(stopsIntent);
			finish();
			break;
		// Opens the FAQ screen on top of this one; its home button finishes and returns here.
		case R.id.help_donate_faq:
			Intent faqIntent = new Intent(getApplicationContext(),
					DonateFAQActivity.class);
			startActivity(faqIntent);
			break;
		}
		return true;
	}

	/**
	 * Relaunches this activity with its original intent, then finishes the current instance so its
	 * state is dropped.
	 */
	private void restart() {
		startActivity(getIntent());
		finish();
	}
}
