/*
 * Builds one map stop from a getTripPoints JSON item. The optInt, optString and optDouble reads
 * mean absent keys give 0, empty text or NaN instead of throwing. Only the arrival-time conversion
 * can throw, as ParseException, which TripPointsActivity catches.
 */
package com.cylafen.transit.mapping;

import com.cylafen.transit.util.ServiceUtils;

import java.text.ParseException;

import org.json.JSONObject;

/**
 * One stop of a trip, in trip order, as getTripPoints returns it.
 */
public final class TripStop {
    public int stopKey;
    public String stopName;
    public String arrivalTime;
    public double latitude;
    public double longitude;

    public static TripStop fromJson(JSONObject json) throws ParseException {
        TripStop stop = new TripStop();
        stop.stopKey = json.optInt("StopKey");
        stop.stopName = json.optString("StopName").trim();
        // Converts the time from the pattern HH:mm:ss to h:mm a, as Stop.fromJson does.
        stop.arrivalTime = ServiceUtils.convertDate(json.optString("ArrivalTime"), "HH:mm:ss", "h:mm a").trim();
        stop.latitude = json.optDouble("StopLat");
        stop.longitude = json.optDouble("StopLon");
        return stop;
    }
}
