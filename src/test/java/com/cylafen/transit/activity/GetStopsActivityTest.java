/*
 * Exercises the stop schedule screen that AppTest's schedule() opens: its row text, paging,
 * distance units, notices, the missing-location dialog, refresh menu items, navigation, problem
 * reports and ads by device level. Most checks flatten the screen with screenText and match
 * substrings, so any change in row order or label wording fails here. Lookups.stopsPage is static
 * state that the paging tests read. prefs holds the counters and flags that the ads and refresh
 * tests set before acting.
 */
package com.cylafen.transit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.android.internal.view.menu.MenuBuilder;
import com.cylafen.transit.AppTest;
import com.cylafen.transit.Stop;
import com.cylafen.transit.favorites.GetFavoritesActivity;
import com.cylafen.transit.goog.R;
import com.cylafen.transit.settings.Lookups;
import com.google.android.gms.ads.AdView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class GetStopsActivityTest extends AppTest {
    @Test
    public void listsTheNearestStopsWithTheirNextTrips() {
        String text = screenText(schedule());
        // Central Station leads at 0 ft. Each trip row reads route short name, long name,
        // direction, time, then headsign.
        assertTrue(text, text.startsWith("Riverton Transit Authority\nCentral Station\n0 ft\nR1\nRed Line\nNorthbound\n8:00 AM\nAirport\n12\nMain Street\nWestbound\n8:00 AM\nWest End\n"));
        assertTrue(text, text.contains("Main St & 3rd Ave\n0.22 mi\n"));
        assertTrue(text, text.contains("Beginning December 14, 2026 8:00 AM"));
    }

    @Test
    public void pagesByTenWithMorePreviousAndTheBackKey() {
        GetStopsActivity stops = schedule();
        TableLayout table = stops.findViewById(R.id.Stops);
        // Page one holds ten stop rows plus the show-more row. Page two holds the show-previous
        // row plus the seven remaining stops.
        assertEquals(11, table.getChildCount());
        find(table, "PRESS TO SHOW MORE").performClick();
        // Paging loads in the background, so the test waits for the new row to appear instead of
        // checking at once.
        await(() -> find(table, "PRESS TO SHOW PREVIOUS") != null);
        assertEquals(2, Lookups.stopsPage);
        assertEquals(screenText(table), 1 + 7, table.getChildCount());
        // Back on page two returns to page one rather than closing. Only a second Back, on page
        // one, finishes the activity.
        back(stops);
        await(() -> find(table, "PRESS TO SHOW MORE") != null);
        assertEquals(1, Lookups.stopsPage);
        assertFalse(stops.isFinishing());
        back(stops);
        assertTrue(stops.isFinishing());
    }

    /** Feet up to 0.1 mi and metres up to 0.161 km; next-day and no-trips notices, a stop sent without trips too. */
    @Test
    public void stopRowsFollowTheDistanceAndNoticeRules() throws Exception {
        // Each case holds the Measurement setting, a distance in miles and the expected text. For
        // example, 0.1 mi × 5280 = 528 ft. In metric, 0.1 mi is about 160.9 m, still under 0.161
        // km, so it shows as 160 m. 0.11 mi is about 0.177 km and shows as 0.18 km.
        String[][] cases = {{"0", "0.1", "528 ft"}, {"0", "0.11", "0.11 mi"}, {"1", "0.1", "160 m"}, {"1", "0.11", "0.18 km"}};
        for (String[] c : cases) {
            prefs.prefs.edit().putInt("Measurement", Integer.parseInt(c[0])).commit();
            // An empty Trips array gives the no-trips notice right under the distance.
            View row = Stop.inflateView(app, prefs, Stop.fromJson(new JSONObject("{StopName:'A',Distance:" + c[1] + ",Trips:[]}"), prefs));
            assertTrue(screenText(row), screenText(row).contains("\n" + c[2] + "\nNo trips scheduled for this stop.\n"));
        }
        // A stop with no Trips key at all gets the same notice.
        View bare = Stop.inflateView(app, prefs, Stop.fromJson(new JSONObject("{StopName:'A',Distance:1}"), prefs));
        assertTrue(screenText(bare), screenText(bare).contains("No trips scheduled for this stop.\n"));
        // StopTimeMins 365 is 6 × 60 + 5, matching 06:05. IsNextDay puts the next-day notice above
        // the trip, and the time shows as 6:05 AM.
        String trip = "{StopTime:'06:05:00',StopTimeMins:365,IsNextDay:true,TripHeadsign:'Airport',RouteShortName:'R1',RouteLongName:'Red Line'}";
        View row = Stop.inflateView(app, prefs, Stop.fromJson(new JSONObject("{StopName:'A',Distance:1,Trips:[" + trip + "]}"), prefs));
        assertTrue(screenText(row), screenText(row).contains("No trips remaining for the day. / Showing the next day.\nR1\nRed Line\n6:05 AM\nAirport\n"));
    }

    @Test
    public void withoutLocationShowsTheNoticeWhoseRefreshRestarts() {
        // Only the group is stored and there is no position, so the schedule opens a problem
        // dialog. Its negative button restarts the splash screen and finishes this one.
        prefs.setAgencyGroup(1);
        GetStopsActivity stops = open(GetStopsActivity.class, new Intent(app, GetStopsActivity.class));
        assertTrue(dialogText().contains("A problem has been detected"));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(stops.isFinishing());
    }

    @Test
    public void refreshesStopsOrStopsAndLocation() {
        GetStopsActivity stops = schedule();
        find(stops.findViewById(R.id.Stops), "PRESS TO SHOW MORE").performClick();
        // The test waits on both the static page number and the redrawn row, so the refresh starts
        // from a settled page two.
        await(() -> Lookups.stopsPage == 2 && find(stops.findViewById(R.id.Stops), "PRESS TO SHOW PREVIOUS") != null);
        menu(stops, R.id.refresh_stops_only);
        await(() -> find(stops.findViewById(R.id.Stops), "PRESS TO SHOW MORE") != null);
        // Refreshing stops only sends paging back to page one.
        assertEquals(1, Lookups.stopsPage);
        // Refreshing stops and location restarts the splash screen with RefreshLocation stored. It
        // also clears the preferred-location flag, so the new position comes from the device.
        prefs.setUsePreferredLocation(true);
        menu(stops, R.id.refresh_stops_and_location);
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(prefs.prefs.getBoolean("RefreshLocation", false));
        assertFalse(prefs.getUsePreferredLocation());
    }

    @Test
    public void navigationSwitchesBetweenScheduleAndFavorites() {
        // Navigation item 2 opens favorites, and item 1 on that screen leads back to the schedule.
        schedule().getActionBar().setSelectedNavigationItem(2);
        GetFavoritesActivity favorites = follow(GetFavoritesActivity.class);
        // This drains every queued start, so the nextStarted below sees only the intent from
        // favorites' navigation.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // The list may report the choice more than once.
        }
        favorites.getActionBar().setSelectedNavigationItem(1);
        assertEquals(GetStopsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void reportAProblemOpensTheBugTrackerWithTheDeviceId() {
        GetStopsActivity stops = schedule();
        menu(stops, R.id.help_report);
        Intent report = nextStarted();
        assertEquals(Intent.ACTION_VIEW, report.getAction());
        // The report link ends with the device's Android ID, read from Settings.Secure.
        assertTrue(report.getDataString().endsWith("keywords=device-" + android.provider.Settings.Secure.getString(app.getContentResolver(), "android_id")));
    }

    /** Level 0: a banner, and an interstitial every N loads; higher levels: none, and level 2 hides a menu item. */
    @Test
    public void adsAndMenuFollowTheDeviceLevel() {
        // The counter starts at 8. Loading the schedule raises it to 9 without showing an
        // interstitial, and the refresh raises it to 10 and shows one. After showing, the
        // InterstitialShow flag is false.
        prefs.setInterstitialCounter(8);
        GetStopsActivity stops = schedule();
        LinearLayout ads = stops.findViewById(R.id.ad_view);
        assertEquals("Ad", ((AdView) ads.getChildAt(0)).getText().toString());
        assertEquals(9, prefs.getInterstitialCounter());
        assertNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ad"));
        menu(stops, R.id.refresh_stops_only);
        assertEquals(10, prefs.getInterstitialCounter());
        assertTrue(dialogText().contains("Ad"));
        assertFalse(prefs.getInterstitialShow());

        // At level 2 the ad container stays empty.
        prefs.setLevel(2);
        GetStopsActivity paid = open(GetStopsActivity.class, new Intent(app, GetStopsActivity.class));
        assertEquals(0, ((LinearLayout) paid.findViewById(R.id.ad_view)).getChildCount());
        // The menu is built by hand and both callbacks are run, because visibility is settled in
        // onPrepareOptionsMenu.
        Menu menu = new MenuBuilder(paid);
        paid.onCreateOptionsMenu(menu);
        paid.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.help_profile).isVisible());
        assertTrue(menu.findItem(R.id.help_about).isVisible());
    }
}
