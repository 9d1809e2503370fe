/*
 * Drives the schedule filter screen through AppTest's helpers. Each test opens FilterActivity
 * after launching with agency group 1, acts on its views, then reads back the intent it starts,
 * the stored preferences or a toast. Apply turns a picked stop and route into qstop and qroute
 * extras on the schedule intent. Cancel undoes preference changes made meanwhile. The
 * preferred-location toggle leads to a map picker, and the next schedule measures from that
 * picker's place.
 */
package com.cylafen.transit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.cylafen.transit.AppTest;
import com.cylafen.transit.activity.prompts.SetPreferredLocationActivity;
import com.cylafen.transit.activity.prompts.SetViewTypeActivity;
import com.cylafen.transit.goog.R;
import com.cylafen.transit.settings.Option;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class FilterActivityTest extends AppTest {
    /**
     * Launching with group 1 first gives the filter an agency group whose stops and routes the
     * look-ups draw from. The Action extra names GetStopsActivity, the screen Apply starts in the
     * first test.
     */
    private FilterActivity filters() {
        launchWithGroup(1);
        return open(FilterActivity.class, new Intent(app, FilterActivity.class).putExtra("Action", "GetStopsActivity"));
    }

    /**
     * This clicks the view that find matches by its text, so buttons are reached by their labels.
     * If no view matches, find returns null and the click throws.
     */
    private static void tap(FilterActivity filter, String text) {
        find(filter.getWindow().getDecorView(), text).performClick();
    }

    @Test
    public void aStopAndRoutePickedFromTheLookUpsFilterTheSchedule() {
        FilterActivity filter = filters();
        AutoCompleteTextView stop = filter.findViewById(R.id.txtAutoStop);
        type(stop, "circle");
        // The first suggestion is an Option, and its name is what the stop extra later carries.
        assertEquals("University Circle", ((Option) stop.getAdapter().getItem(0)).name);
        pick(stop, 0);
        AutoCompleteTextView route = filter.findViewById(R.id.txtAutoRoute);
        type(route, "red");
        pick(route, 0);
        tap(filter, "Apply");
        Intent schedule = nextStarted();
        assertEquals("University Circle", schedule.getStringExtra("qstop"));
        assertEquals("Red Line", schedule.getStringExtra("qroute"));
        GetStopsActivity stops = open(GetStopsActivity.class, schedule);
        awaitRows(stops);
        String text = screenText(stops);
        // The filtered list opens on the chosen stop. The unfiltered Central Station row at 0 ft
        // is gone, and a notice marks the list as filtered.
        assertTrue(text, text.startsWith("Riverton Transit Authority\nUniversity Circle\n"));
        assertFalse(text, text.contains("Central Station\n0 ft"));
        assertTrue(text, text.contains("Filtered Schedule"));
    }

    /** Typed text must be picked from the drop-down; empty fields apply no filter. */
    @Test
    public void applyTakesOnlyPickedOrEmptyFields() {
        FilterActivity filter = filters();
        AutoCompleteTextView stop = filter.findViewById(R.id.txtAutoStop);
        // This text is set directly and never picked, so the field holds no chosen option. Apply
        // therefore refuses with a toast and starts nothing.
        stop.setText("Nowhere");
        tap(filter, "Apply");
        assertEquals("You must select a stop from the dropdown", toast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Clearing the stop lets it pass as empty, so the next refusal comes from the route alone.
        stop.setText("");
        AutoCompleteTextView route = filter.findViewById(R.id.txtAutoRoute);
        type(route, "red");
        tap(filter, "Apply");
        assertEquals("You must select a route from the dropdown", toast());
        // A single space also counts as empty, so Apply goes through with neither extra.
        route.setText(" ");
        tap(filter, "Apply");
        Intent schedule = nextStarted();
        assertFalse(schedule.hasExtra("qstop") || schedule.hasExtra("qroute"));
    }

    @Test
    public void cancelRestoresTheSettingsHeldOnEntry() {
        FilterActivity filter = filters();
        // Picking Bus in the view-type prompt stores type 2 at once, while the filter is still
        // open behind it.
        filter.findViewById(R.id.FilterViewType).performClick();
        SetViewTypeActivity types = follow(SetViewTypeActivity.class);
        row(types, "Bus", R.id.KeyValueTableLayout).performClick();
        assertEquals(2, prefs.getType());
        FilterActivity back = follow(FilterActivity.class);
        assertTrue(screenText(back).contains("Bus\nOnly bus routes"));
        // Cancel writes back the type 0 held when the filter opened, then finishes the screen.
        tap(back, "Cancel");
        assertEquals(0, prefs.getType());
        assertTrue(back.isFinishing());
    }

    @Test
    public void thePreferredLocationToggleOpensThePickerWhosePlaceTheScheduleUses() {
        FilterActivity filter = filters();
        // The toggle stores the preference before the picker opens.
        filter.findViewById(R.id.tbPreferredLocation).performClick();
        assertTrue(prefs.getUsePreferredLocation());
        SetPreferredLocationActivity picker = follow(SetPreferredLocationActivity.class);
        // The camera's target is the place the picker saves when Back is pressed. The next
        // schedule measures from it, which puts Market Square at 0 ft.
        map(picker, R.id.PreferredLocationMap).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(41.504, -81.688)));
        back(picker);
        GetStopsActivity stops = open(GetStopsActivity.class, new Intent(app, GetStopsActivity.class));
        awaitRows(stops);
        assertTrue(screenText(stops).startsWith("Riverton Transit Authority\nMarket Square\n0 ft\n"));
    }
}
