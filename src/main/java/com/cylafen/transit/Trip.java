/*
 * Plain holder for one trip at a stop. Stop.fromJson fills it from JSON, and Stop.inflateView
 * turns it into a table row.
 */
package com.cylafen.transit;

public final class Trip {
    public String stopTime;
    public String stopCode;
    public String tripHeadsign;
    public String tripDate;
    public String directionString;
    public String routeShortName;
    public String routeLongName;
    public String routeColor;

    public int stopKey;
    public int stopTimeMins;
    public int tripKey;
    public int calendarAllKey;
    public int direction;
    public int routeKey;
    public int routeTypeGroup;

    public boolean isNextDay;
}
