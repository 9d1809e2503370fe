/*
 * Holds one recorded transaction and its items, built from the service's JSON by fromJson. The
 * scalar fields use opt getters and fall back to defaults when absent. timeText is timeCreated
 * formatted by ServiceUtils.formatTime with the given pattern.
 */
package com.cylafen.transit.transaction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.cylafen.transit.util.ServiceUtils;

public final class Transaction {
	public int transactionKey;
	public String paymentMethod;
	public long timeCreated;
	public String timeText;
	public List<TransactionItem> items = new ArrayList<TransactionItem>();
	
	public final static Transaction fromJson(JSONObject json) throws JSONException {
		Transaction t = new Transaction();
		
		t.transactionKey = json.optInt("TransactionKey");
		t.paymentMethod = json.optString("PaymentMethod");
		t.timeCreated = json.optLong("TimeCreated");
		t.timeText = ServiceUtils.formatTime(t.timeCreated, "MMM d, yyyy h:mm aa z");
		
		// Each element must be an object, or getJSONObject throws JSONException; its Purchasable
		// object is parsed with Purchasable.fromJson.
		JSONArray jsonTi = json.optJSONArray("TransactionItems");

		for (int i=0; i<jsonTi.length(); i++) {
			JSONObject jsonT = jsonTi.getJSONObject(i);
			TransactionItem ti = new TransactionItem();
			ti.purchasable = Purchasable.fromJson(jsonT.optJSONObject("Purchasable"));
			ti.quantity = jsonT.optInt("Quantity");
			ti.usd = jsonT.optDouble("USD");
			t.items.add(ti);
		}
		
		return t;
	}	
}
