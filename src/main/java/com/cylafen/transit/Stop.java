/*
 * Models a transit stop with its upcoming trips and renders it as a view. fromJson builds a Stop
 * and its Trip list from a service JSON object, passing distance and stop times through
 * ServiceUtils with the user's Preferences. inflateView then inflates one stop layout and one
 * table row per trip. It picks distance units from the measurement setting, folds empty route
 * fields into their neighbours, and shows a status notice when there are no trips or only next-day
 * trips. inflateView trims and compares the string fields, so it expects them non-null as fromJson
 * leaves them.
 */
package com.cylafen.transit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cylafen.transit.settings.Preferences;
import com.cylafen.transit.util.ServiceUtils;
import com.cylafen.transit.goog.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Stop {
    public int stopKey;
    public String stopCode;
    public String stopName;
    public String agencyName;
    public String agencySubName;
    public List<Trip> trips;
    public double latitude;
    public double longitude;
    /**
     * Set through formatDistance with the user's Preferences; inflateView reads it as miles when
     * measurement is 0 and as kilometres when it is 1.
     */
    public double distance;

    /**
     * Returns the filled stop view. It makes at most one notice visible: NoTrips for an empty
     * list, NextDay when the first trip is flagged, and none otherwise.
     */
    public static View inflateView(Context context, Preferences settings, Stop stop) {
        View line = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.stop, null);
        ((TextView) line.findViewById(R.id.AgencyName)).setText(stop.agencyName);
        ((TextView) line.findViewById(R.id.StopKey)).setText(Integer.toString(stop.stopKey));
        TextView textView = (TextView) line.findViewById(R.id.StopName);
        textView.setText(stop.stopName.trim());
        // setWidth takes pixels, so the name is held to the screen width less 8 pixels.
        textView.setWidth(ServiceUtils.getScreenWidth(context) - 8);
        TextView distance = (TextView) line.findViewById(R.id.Distance);
        double d = stop.distance;
        // Measurement 0 shows miles/feet, 1 shows kilometres/metres.
        if (settings.getMeasurement() == 0) {
            // Example: 0.05 is under the 0.1 cutoff and shows as 264 ft (5280 × 0.05 truncated),
            // while 0.25 shows as 0.25 mi.
            if (d <= 0.1d) {
                distance.setText(Integer.toString((int) (5280.0d * d)) + " ft");
            } else {
                distance.setText(Double.toString(d) + " mi");
            }
        } else if (settings.getMeasurement() == 1) {
            if (d <= 0.16100000000000003d) {
                distance.setText(Integer.toString((int) (1000.0d * d)) + " m");
            } else {
                distance.setText(Double.toString(d) + " km");
            }
        }
        TableLayout tripsTable = (TableLayout) line.findViewById(R.id.Trips);
        List<Trip> list = stop.trips;
        for (int i = 0; i < list.size(); i++) {
            Trip trip = list.get(i);
            View tripLine = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.trip, null);
            TableLayout tableLayout = (TableLayout) tripLine.findViewById(R.id.TripTableLayout);
            ((TextView) tripLine.findViewById(R.id.StopKey)).setText(Integer.toString(trip.stopKey));
            ((TextView) tripLine.findViewById(R.id.RouteKey)).setText(Integer.toString(trip.routeKey));
            ((TextView) tripLine.findViewById(R.id.TripKey)).setText(Integer.toString(trip.tripKey));
            ((TextView) tripLine.findViewById(R.id.CalendarAllKey)).setText(Integer.toString(trip.calendarAllKey));
            ((TextView) tripLine.findViewById(R.id.Direction)).setText(Integer.toString(trip.direction));
            ((TextView) tripLine.findViewById(R.id.StopTimeMins)).setText(Integer.toString(trip.stopTimeMins));
            ((TextView) tripLine.findViewById(R.id.TripDate)).setText(trip.tripDate);
            TextView routeShortName = (TextView) tripLine.findViewById(R.id.RouteShortName);
            routeShortName.setText(trip.routeShortName);
            TextView stopTime = (TextView) tripLine.findViewById(R.id.StopTime);
            stopTime.setText(trip.stopTime);
            // With no short route name, the stop time moves into the short-name slot at 11 sp and
            // fills the row's height, and the separate time view is hidden.
            if (trip.routeShortName.trim().equals("")) {
                stopTime.setVisibility(View.GONE);
                routeShortName.setText(trip.stopTime);
                routeShortName.setTextSize(11.0f);
                routeShortName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
            TextView routeLongName = (TextView) tripLine.findViewById(R.id.RouteLongName);
            routeLongName.setText(trip.routeLongName);
            TextView tripHeadsign = (TextView) tripLine.findViewById(R.id.TripHeadsign);
            tripHeadsign.setText(trip.tripHeadsign);
            // An empty long name is replaced by the headsign; if only the headsign is empty, it is
            // hidden. In either case, when there is no direction text, the long name shrinks to
            // its content width.
            if (trip.routeLongName.trim().equals("")) {
                tripHeadsign.setVisibility(View.GONE);
                routeLongName.setText(trip.tripHeadsign);
                if (trip.directionString.equals("")) {
                    routeLongName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                }
            } else if (trip.tripHeadsign.trim().equals("")) {
                tripHeadsign.setVisibility(View.GONE);
                if (trip.directionString.equals("")) {
                    routeLongName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                }
            }
            TextView directionString = (TextView) tripLine.findViewById(R.id.DirectionString);
            directionString.setText(trip.directionString);
            // Only an exactly empty string hides the direction view; unlike the name checks it is
            // not trimmed, so whitespace keeps the view visible.
            if (trip.directionString.equals("")) {
                directionString.setVisibility(View.GONE);
            }
            // Padding goes on the row's inner table and replaces whatever padding it had.
            if (stopTime.getVisibility() == View.GONE && tripHeadsign.getVisibility() == View.GONE) {
                tableLayout.setPadding(0, 35, 0, 35);
            }
            // The row was inflated with no parent, so its own root layout params were dropped;
            // these supply full width and content height.
            tripsTable.addView(tripLine, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        }
        // Only the first trip's isNextDay flag decides whether the next-day notice appears.
        if (list.size() > 0) {
            if (list.get(0).isNextDay) {
                TextView nextDay = (TextView) line.findViewById(R.id.NextDay);
                nextDay.setText("No trips remaining for the day.\nShowing the next day.");
                // textView is reused to hold whichever notice view is made visible below; the name
                // view it held is already filled.
                textView = nextDay;
            } else {
                return line;
            }
        } else {
            textView = (TextView) line.findViewById(R.id.NoTrips);
        }
        textView.setVisibility(View.VISIBLE);
        return line;
    }

    /**
     * Missing keys become 0, NaN, false or empty strings through the opt getters. ParseException
     * is declared for the ServiceUtils conversions it calls.
     */
    public static Stop fromJson(JSONObject json, Preferences settings) throws ParseException, JSONException {
        Stop stop = new Stop();
        stop.agencyName = json.optString("AgencyName").trim();
        // optString yields the text null for a JSON null. replace removes those four letters
        // anywhere in the value, not only when they are the whole value.
        stop.agencySubName = json.optString("AgencySubName").replace("null", "");
        stop.stopKey = json.optInt("StopKey");
        stop.stopCode = json.optString("StopCode").replace("null", "");
        stop.stopName = json.optString("StopName").trim();
        stop.latitude = json.optDouble("StopLat");
        stop.longitude = json.optDouble("StopLon");
        stop.distance = ServiceUtils.formatDistance(json.optDouble("Distance"), "#.##", settings);
        List<Trip> trips = new ArrayList<>();
        JSONArray tripsArray = json.optJSONArray("Trips");
        // A stop without a trips array gets an empty trip list. getJSONObject throws
        // JSONException for a non-object entry, and that exception reaches the caller.
        for(int i = 0; tripsArray != null && i < tripsArray.length(); i++) {
            JSONObject obj =  tripsArray.getJSONObject(i);
            Trip trip = new Trip();
            trip.stopKey = obj.optInt("StopKey");
            // convertDate is given the patterns HH:mm:ss and h:mm a, and its result is trimmed
            // before storing.
            trip.stopTime = ServiceUtils.convertDate(obj.optString("StopTime"), "HH:mm:ss", "h:mm a").trim();
            trip.stopTimeMins = obj.optInt("StopTimeMins");
            trip.stopCode = obj.optString("StopCode").replace("null", "");
            trip.tripDate = obj.optString("TripDate");
            // optBoolean gives false when IsNextDay is absent, so such trips count as same-day.
            trip.isNextDay = obj.optBoolean("IsNextDay");
            trip.tripKey = obj.optInt("TripKey");
            trip.calendarAllKey = obj.optInt("CalendarAllKey");
            trip.tripHeadsign = obj.optString("TripHeadsign").trim();
            trip.direction = obj.optInt("Direction");
            trip.directionString = obj.optString("DirectionString").replace("null", "");
            trip.routeKey = obj.optInt("RouteKey");
            trip.routeShortName = obj.optString("RouteShortName").trim();
            trip.routeLongName = obj.optString("RouteLongName").trim();
            trip.routeColor = obj.optString("RouteColor").replace("null", "");
            trip.routeTypeGroup = obj.optInt("RouteTypeGroup");
            trips.add(trip);
        }
        stop.trips = trips;
        return stop;
    }
}
