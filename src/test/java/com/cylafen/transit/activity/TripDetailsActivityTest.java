/*
 * Opens trip details from the schedule's Airport row and checks its text, its timetable dialog,
 * its map of the trip's stops, a trip the service can't supply, and adding the stop to favorites.
 * details() is the shared path: it taps the row, follows the started activity and waits until the
 * Upcoming table has rows, since they load in the background.
 */
package com.cylafen.transit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cylafen.transit.AppTest;
import com.cylafen.transit.goog.R;
import com.cylafen.transit.mapping.TripPointsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class TripDetailsActivityTest extends AppTest {
    /** Trip details of the 8:00 Red Line to the Airport at Central Station, opened from the schedule. */
    private TripDetailsActivity details() {
        GetStopsActivity stops = schedule();
        row(stops, "Airport", R.id.TripTableLayout).performClick();
        TripDetailsActivity details = follow(TripDetailsActivity.class);
        TableLayout upcoming = details.findViewById(R.id.Upcoming);
        await(() -> upcoming.getChildCount() > 0);
        return details;
    }

    @Test
    public void showsTheStopTheTripAndThatDaysTimes() {
        String text = screenText(details());
        assertTrue(text, text.startsWith("Riverton Transit Authority\nCentral Station\nR1\nRed Line\nNorthbound\nAirport\nUpcoming\n8:00 AM\n8:15 AM\n"));
        // Upcoming runs from 8:00 AM to 11:45 PM. Then a Past heading lists the day's earlier
        // trips from 5:00 AM to 7:45 AM, just above Route Details.
        assertTrue(text, text.contains("11:45 PM\nPast\n5:00 AM\n"));
        assertTrue(text, text.contains("7:45 AM\nRoute Details"));
    }

    @Test
    public void theTimetableListsTheTripsStopsWithTheChosenOneMarked() {
        TripDetailsActivity details = details();
        menu(details, R.id.trip_details_stops);
        // The test waits for an AlertDialog that holds the last stop, because the latest dialog is
        // not the timetable until loading finishes.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Airport Terminal") != null);
        TextView timetable = (TextView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Airport Terminal");
        // Each stop is its name, a newline and its time, with a blank line between stops. The
        // times are 3 or 4 minutes apart.
        assertEquals("Central Station\n8:00 AM\n\nMarket Square\n8:03 AM\n\nUniversity Circle\n8:06 AM\n\nNorthgate\n8:09 AM\n\nAirport Terminal\n8:13 AM",
                timetable.getText().toString());
        Spanned marked = (Spanned) timetable.getText();
        // Exactly one bold span exists, and it covers the chosen stop's name and time.
        StyleSpan[] bold = marked.getSpans(0, marked.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals("Central Station\n8:00 AM", marked.subSequence(marked.getSpanStart(bold[0]), marked.getSpanEnd(bold[0])).toString());
    }

    @Test
    public void theMapShowsAMarkerForEachStopCentredOnTheChosenOne() {
        TripDetailsActivity details = details();
        menu(details, R.id.trip_details_map);
        Intent map = nextStarted();
        // The trip key travels to the map as a string extra.
        assertEquals("111012", map.getStringExtra("TripKey"));
        TripPointsActivity points = open(TripPointsActivity.class, map);
        await(() -> find(points.getWindow().getDecorView(), "Airport Terminal") != null);
        String text = screenText(points);
        // The centre equals Central Station's coordinates, the stop the trip was opened from. Each
        // stop follows as a bullet with its time and position.
        assertTrue(text, text.startsWith("Map centre 41.5, -81.69 / \u25CF Central Station (8:00 AM) 41.5, -81.69 / \u25CF Market Square (8:03 AM)"));
        assertTrue(text, text.contains("\u25CF Airport Terminal (8:13 AM) 41.524, -81.679\n"));
        // Back finishes the map screen.
        back(points);
        assertTrue(points.isFinishing());
    }

    @Test
    public void aTripTheServiceCantGiveLeavesNoProgressDialogUp() {
        launchWithGroup(1);
        // The activity is opened directly with trip key "0", which the service gives no trip for.
        open(TripDetailsActivity.class, new Intent(app, TripDetailsActivity.class).putExtra("StopKey", "1").putExtra("TripHeadsign", "Airport")
                .putExtra("TripKey", "0").putExtra("datetime", "2026-12-14 08:00:00"));
        // The progress dialog shown on open must be dismissed once the failed load returns.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        await(() -> !progress.isShowing());
    }

    @Test
    public void aLongPressAddsTheStopToTheFavorites() {
        TripDetailsActivity details = details();
        // A long press on the stop block asks for confirmation, and the positive button adds the
        // stop and shows a toast.
        details.findViewById(R.id.DetailsStopLinearLayout).performLongClick();
        assertTrue(dialogText().contains("Add this stop to your favorites?"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Stop added to your favorites.", toast());
    }
}
