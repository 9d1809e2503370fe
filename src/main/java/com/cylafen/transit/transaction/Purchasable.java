/*
 * Holds one donation option from the service. fromJson reads each field with the org.json opt
 * getters, so an absent key gives 0, an empty string, NaN or false instead of throwing.
 */
package com.cylafen.transit.transaction;

import org.json.JSONObject;

public final class Purchasable {
	public int purchasableKey;
	public String name;
	public String description;
	public double usd;
	public boolean donation;
	
	public final static Purchasable fromJson(JSONObject json) {
		Purchasable p = new Purchasable();
		
		p.purchasableKey = json.optInt("PurchasableKey");
		p.name = json.optString("Name");
		p.description = json.optString("Description");
		p.usd = json.optDouble("USD");
		p.donation = json.optBoolean("Donation");
		
		return p;
	}
}
