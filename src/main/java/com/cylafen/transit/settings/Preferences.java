/*
 * Wraps the app's private SharedPreferences file with typed getters and setters. Each getter
 * supplies its own default when its key is absent. Every setter writes one key and calls commit,
 * which writes synchronously and blocks the calling thread. The public prefs field lets other code
 * read keys that have no getter here, as ServiceUtils does for the Info string.
 */
package com.cylafen.transit.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Preferences {

    public Preferences(Context context) {
        this.context = context;
        // MODE_PRIVATE limits the file to this app. Every instance opened with this name shares
        // one underlying store, so a write made through one instance is seen by all of them.
        prefs = context.getSharedPreferences("com.cylafen.transit", Context.MODE_PRIVATE);
    }

    public final int getLevel() {
        return prefs.getInt("LevelKey", 0);
    }

    public final int getType() {
        return prefs.getInt("Type", 0);
    }

    public final int getTodayTomorrow() {
        return prefs.getInt("TodayTomorrow", 0);
    }

    public final int getInterstitialCounter() {
        // The counter defaults to 1 and the frequency to 10. No setter for the frequency exists
        // here, so it stays 10 unless another writer stores it through prefs.
        return prefs.getInt("InterstitialCounter", 1);
    }

    public final int getInterstitialFrequency() {
        return prefs.getInt("InterstitialFrequency", 10);
    }

    public final int getAgencyGroup() {
        return prefs.getInt("AgencyGroup", 0);
    }

    public final boolean getShowAgencyAlerts() {
        return prefs.getBoolean("ShowAgencyAlerts", true);
    }

    public final boolean getInterstitialShow() {
        return prefs.getBoolean("InterstitialShow", false);
    }

    public final String getAgencyGroupName() {
        return prefs.getString("AgencyGroupName", "");
    }

    public final String getTodayTomorrowDate() {
        SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // With no stored date, this returns the current moment in the same yyyy-MM-dd HH:mm:ss
        // US-locale form that a stored value is expected to use.
        return prefs.getString("TodayTomorrowDate", simpledateformat.format(new Date(System.currentTimeMillis())));
    }

    public final String getLatitude() {
        // Defaults to the string "999". Callers such as buildAdRequest pass the result to
        // Double.parseDouble, so any stored value must be a numeric string.
        return prefs.getString("LocationLat", "999");
    }

    public final String getLongitude() {
        return prefs.getString("LocationLon", "999");
    }


    public final String getPreferredLatitude() {
        // Falls back to the stored latitude, and through it to "999". The preferred location
        // therefore equals the acquired one until a separate value is saved under this key.
        return prefs.getString("PreferredLocationLat", getLatitude());
    }

    public final String getPreferredLongitude() {
        return prefs.getString("PreferredLocationLon", getLongitude());
    }

    public final boolean getUsePreferredLocation() {
        return prefs.getBoolean("UsePreferredLocation", false);
    }

    public final int getMeasurement() {
        return prefs.getInt("Measurement", 0);
    }

    public final int getStartupLocation() {
        return prefs.getInt("StartupLocation", 0);
    }

    public final int getHome() {
        return prefs.getInt("Home", 0);
    }

    public final void setType(int type) {
        // commit returns whether the write succeeded, but every setter here discards that result.
        prefs.edit().putInt("Type", type).commit();
    }

    public final void setLevel(int level) {
        prefs.edit().putInt("LevelKey", level).commit();
    }

    public final void setTodayTomorrow(int todayTomorrow) {
        prefs.edit().putInt("TodayTomorrow", todayTomorrow).commit();
    }

    public final void setInterstitialShow(boolean show) {
        prefs.edit().putBoolean("InterstitialShow", show).commit();
    }

    public final void setInterstitialCounter(int counter) {
        prefs.edit().putInt("InterstitialCounter", counter).commit();
    }

    public final void setAgencyGroup(int group) {
        prefs.edit().putInt("AgencyGroup", group).commit();
    }

    public final void setAgencyGroupName(String group) {
        prefs.edit().putString("AgencyGroupName", group).commit();
    }

    public final void setShowAgencyAlerts(boolean show) {
        prefs.edit().putBoolean("ShowAgencyAlerts", show).commit();
    }

    public final void setTodayTomorrowDate(String date) {
        prefs.edit().putString("TodayTomorrowDate", date).commit();
    }

    public final void setUsePreferredLocation(boolean use) {
        prefs.edit().putBoolean("UsePreferredLocation", use).commit();
    }

    public final void setRefreshLocation(boolean refresh) {
        prefs.edit().putBoolean("RefreshLocation", refresh).commit();
    }

    private Context context;
    public SharedPreferences prefs;

}
