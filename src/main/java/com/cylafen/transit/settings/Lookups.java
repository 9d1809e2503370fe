/*
 * Holds fixed tables that map small integer keys to an Option holding a display name and a
 * description, plus two mutable page counters. Each table is filled once, when the class loads, by
 * the instance initializer of an anonymous map subclass. The keys are the integer values kept in
 * Preferences. For example, ServiceUtils.formatDistance treats a stored measurement of 1 as
 * metric, which matches the Metric entry here.
 */
package com.cylafen.transit.settings;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public final class Lookups {

    /**
     * Hashtable rejects null keys and values, so every entry must carry a non-null Option. The
     * maps are public and not wrapped, so callers can still add or replace entries.
     */
    public static final Map<Integer, Option> dateOptions = new Hashtable<Integer, Option>() {

        {
            put(0, new Option("Today", ""));
            put(1, new Option("Tomorrow", ""));
            put(2, new Option("Custom", "A custom date and time"));
        }

    };
    public static final Map<Integer, Option> locationOptions = new Hashtable<Integer, Option>() {

        {
            put(0, new Option("Acquire", "The default setting. Gets your location via GPS signal, first, and fails over to using the network/WiFi location, if needed"));
            put(1, new Option("Preferred", "Starts up using the location of your choosing"));
        }

    };
    /**
     * Static page numbers that start at 1. Unlike the tables they are not final, and every caller
     * in the process shares the same value.
     */
    public static int favoritesPage = 1;
    public static int stopsPage = 1;
    public static final Map<Integer, Option> routeFilters = new Hashtable<Integer, Option>() {

        {
            put(0, new Option("All", "Show all routes"));
            put(1, new Option("Rail", "Cable car, light rail, metro, rail, streetcar, subway and tram"));
            put(2, new Option("Bus", "Only bus routes"));
            put(3, new Option("Other", "Ferry, funicular, gondola and suspended cable car"));
        }

    };
    public static final Map<Integer, Option> measurements = new Hashtable<Integer, Option>() {

        {
            put(0, new Option("Imperial", "Miles, feet"));
            put(1, new Option("Metric", "Kilometers, meters"));
        }

    };
    /**
     * Unlike the other tables, this one is a HashMap, so it is unsynchronized and accepts null
     * keys and values.
     */
    public static final Map<Integer, Option> modes = new HashMap<Integer, Option>() {

        {
            put(0, new Option("Schedule", "Public Transportation"));
            put(1, new Option("Favorites", "Public Transportation"));
        }

    };

}
