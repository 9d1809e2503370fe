/*
 * Walks the choice prompts that each write one preference and then start the next screen: agency
 * group, date, home page, measurement and startup location, plus the preferred-location map. Each
 * test taps a row found by its label, asserts the stored value through prefs, then reads the
 * started intent to see where the prompt leads. The agency and date tests go on to open the
 * schedule, showing that the stored value reaches the request.
 */
package com.cylafen.transit.activity.prompts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.MenuItem;

import com.cylafen.transit.AppTest;
import com.cylafen.transit.activity.FilterActivity;
import com.cylafen.transit.activity.GetStopsActivity;
import com.cylafen.transit.activity.SettingsActivity;
import com.cylafen.transit.favorites.GetFavoritesActivity;
import com.cylafen.transit.goog.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class PromptsTest extends AppTest {
    @Test
    public void theAgencyListIsNearestFirstAndStoresThePick() {
        // This position is nearer Lakeside, so the list puts Lakeside Region first.
        fix(42.1, -80.1);
        // A first launch has no group yet, so the schedule passes the user to the agency list.
        open(GetStopsActivity.class, launch());
        SetAgencyGroupActivity groups = follow(SetAgencyGroupActivity.class);
        await(() -> find(groups.getWindow().getDecorView(), "Riverton") != null);
        assertTrue(screenText(groups).contains("Lakeside Region\nRiverton Metro Area\n"));
        row(groups, "Lakeside Region", R.id.KeyValueTableLayout).performClick();
        // The Lakeside pick stores group 2 along with its name, and the schedule that follows
        // lists Lakeside stops.
        assertEquals(2, prefs.getAgencyGroup());
        assertEquals("Lakeside Region", prefs.getAgencyGroupName());
        GetStopsActivity stops = follow(GetStopsActivity.class);
        awaitRows(stops);
        assertTrue(screenText(stops).startsWith("Lakeside Bus Lines\nLakeside Transit Center\n0 ft\n"));
    }

    @Test
    public void aCustomDateAndTimeAreStoredAndTheScheduleAsksForThem() {
        SetDateActivity dates = open(SetDateActivity.class, new Intent(app, SetDateActivity.class).putExtra("Action", "GetStopsActivity"));
        // Tomorrow stores 1 and then starts the filter screen, not the schedule the Action extra
        // names.
        row(dates, "Tomorrow", R.id.KeyValueTableLayout).performClick();
        assertEquals(1, prefs.getTodayTomorrow());
        assertEquals(FilterActivity.class.getName(), nextStarted().getComponent().getClassName());

        dates = open(SetDateActivity.class, new Intent(app, SetDateActivity.class).putExtra("Action", "GetStopsActivity"));
        row(dates, "Custom", R.id.KeyValueTableLayout).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2026, 11, 5);
        press(AlertDialog.BUTTON_POSITIVE);
        await(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 5);
        press(AlertDialog.BUTTON_POSITIVE);
        // The stored text is not zero-padded: December 5 at 9:05 becomes "2026-12-5 9:5:00".
        assertEquals("2026-12-5 9:5:00", prefs.getTodayTomorrowDate());
        assertEquals(2, prefs.getTodayTomorrow());
        assertEquals(FilterActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The schedule reads the stored custom time. Its first trip is 9:30 AM, and the beginning
        // line shows 9:05 AM on December 5.
        GetStopsActivity stops = open(GetStopsActivity.class, launchWithGroup(1));
        awaitRows(stops);
        String text = screenText(stops);
        assertTrue(text, text.startsWith("Riverton Transit Authority\nCentral Station\n0 ft\nR1\nRed Line\nNorthbound\n9:30 AM\n"));
        assertTrue(text, text.contains("Beginning December 5, 2026 9:05 AM"));
    }

    @Test
    public void theSettingsPromptsStoreTheChoiceAndReturn() {
        SetHomePageActivity home = open(SetHomePageActivity.class, new Intent(app, SetHomePageActivity.class));
        // Favorites stores 1 and Metric stores 1, and each returns to settings.
        row(home, "Favorites", R.id.KeyValueTableLayout).performClick();
        assertEquals(1, prefs.getHome());
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());

        SetMeasurementActivity units = open(SetMeasurementActivity.class, new Intent(app, SetMeasurementActivity.class));
        row(units, "Metric", R.id.KeyValueTableLayout).performClick();
        assertEquals(1, prefs.getMeasurement());
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());

        SetStartupLocationActivity startup = open(SetStartupLocationActivity.class, new Intent(app, SetStartupLocationActivity.class));
        // Preferred stores 1 and starts the map picker and then settings, in that order.
        row(startup, "Preferred", R.id.KeyValueTableLayout).performClick();
        assertEquals(1, prefs.getStartupLocation());
        assertEquals(SetPreferredLocationActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theMapPickerSavesItsCentreOnBackAndOnUp() {
        // The device position is stored as raw strings, so the map opens centred on 41.5. Home 1
        // makes favorites the home page.
        prefs.prefs.edit().putString("LocationLat", "41.5").putString("LocationLon", "-81.69").putInt("Home", 1).commit();
        Intent fromSplash = new Intent(app, SetPreferredLocationActivity.class).putExtra("Action", "SplashActivity");
        SetPreferredLocationActivity picker = open(SetPreferredLocationActivity.class, fromSplash);
        GoogleMap map = map(picker, R.id.PreferredLocationMap);
        assertEquals(41.5, map.getCameraPosition().target.latitude, 1e-9);
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(41.51, -81.7)));
        // Back saves the camera centre as the preferred place. Coming from the splash flow, the
        // picker then opens the home page.
        back(picker);
        assertEquals("41.51", prefs.getPreferredLatitude());
        assertEquals("-81.7", prefs.getPreferredLongitude());
        assertEquals(GetFavoritesActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Without an Action extra, Up through android.R.id.home also saves the centre and finishes
        // the picker.
        picker = open(SetPreferredLocationActivity.class, new Intent(app, SetPreferredLocationActivity.class));
        map(picker, R.id.PreferredLocationMap).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(41.52, -81.71)));
        MenuItem up = new RoboMenuItem(android.R.id.home);
        picker.onOptionsItemSelected(up);
        assertEquals("41.52", prefs.getPreferredLatitude());
        assertTrue(picker.isFinishing());

        // Back before the map is ready closes the picker and keeps the saved place.
        picker = Robolectric.buildActivity(SetPreferredLocationActivity.class, new Intent(app, SetPreferredLocationActivity.class)).create().get();
        back(picker);
        // The place saved by the Up step, 41.52, is still stored.
        assertEquals("41.52", prefs.getPreferredLatitude());
        assertTrue(picker.isFinishing());
    }
}
