/*
 * Drives the favorites feature through the app's screens: stops are made favorites from the
 * schedule, then listed, paged, filtered by route and removed on the favorites page. add
 * long-presses a stop row on a schedule page, accepts the confirm dialog and checks its toast.
 * favorites opens the favorites page and waits for its rows. answer presses a button of the dialog
 * already open there, checks its toast and returns the favorites page the app starts next. Toasts
 * are cleared before each step so that every toast check reads only what that step raised, and a
 * test that edits a favorite goes on with the page answer returns.
 */
package com.cylafen.transit.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cylafen.transit.AppTest;
import com.cylafen.transit.activity.GetStopsActivity;
import com.cylafen.transit.goog.R;
import com.cylafen.transit.settings.Lookups;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FavoritesTest extends AppTest {
    /** Adds a stop as a long press on it and Yes do. */
    private void add(GetStopsActivity stops, String stop) {
        // Clears earlier toasts so the check after Yes sees this add's toast, not one left from a
        // previous add.
        ShadowToast.reset();
        TableLayout table = stops.findViewById(R.id.Stops);
        for (int i = 0; i < table.getChildCount(); i++) {
            // Rows without a StopName view, such as the paging row, give null and are skipped;
            // every row whose name matches is long-pressed, and with no match nothing is.
            TextView name = table.getChildAt(i).findViewById(R.id.StopName);
            if (name != null && name.getText().toString().equals(stop)) {
                table.getChildAt(i).findViewById(R.id.StopLinearLayout).performLongClick();
            }
        }
        assertTrue(dialogText().contains("Add this stop to your favorites?"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Stop added to your favorites.", toast());
    }

    private GetFavoritesActivity favorites() {
        // Cleared here too, so a toast read after opening, such as the empty-list one, comes from
        // this page and not from the last add.
        ShadowToast.reset();
        GetFavoritesActivity favorites = open(GetFavoritesActivity.class, new Intent(app, GetFavoritesActivity.class));
        awaitRows(favorites);
        return favorites;
    }

    /** Answers a dialog on the favorites page and opens the list the app reloads. */
    private GetFavoritesActivity answer(int button, String said) {
        ShadowToast.reset();
        press(button);
        assertEquals(said, toast());
        // Cleared again once the answer's toast is read, so a later toast check sees only what the
        // reloaded page raised.
        ShadowToast.reset();
        GetFavoritesActivity reloaded = follow(GetFavoritesActivity.class);
        awaitRows(reloaded);
        return reloaded;
    }

    @Test
    public void aStopAddedFromTheScheduleIsListedWithItsTripsPagedByTen() {
        GetStopsActivity stops = schedule();
        add(stops, "Market Square");
        String text = screenText(favorites());
        assertTrue(text, text.startsWith("Riverton Transit Authority\nMarket Square\n0.3 mi\n8:00 AM\nHospital Shuttle\nGeneral Hospital\nR1\n"));
        assertTrue(text, text.contains("Favorites\nBeginning December 14, 2026 8:00 AM"));

        // With Market Square these make ten favorites; the eleventh stop is added only after the
        // schedule has been paged forward, since it is listed on a later page.
        for (String stop : new String[] {"Central Station", "Main St & 3rd Ave", "Harbor Pier", "General Hospital", "Main St & 9th Ave",
                "Office Park West", "Office Park East", "University Circle", "Industrial Way"}) {
            add(stops, stop);
        }
        find(stops.findViewById(R.id.Stops), "PRESS TO SHOW MORE").performClick();
        await(() -> find(stops.findViewById(R.id.Stops), "PRESS TO SHOW PREVIOUS") != null);
        add(stops, "Main St & Elm St");
        GetFavoritesActivity favorites = favorites();
        TableLayout table = favorites.findViewById(R.id.Stops);
        // Eleven favorites at ten a page: ten stop rows plus the one paging row.
        assertEquals(10 + 1, table.getChildCount());
        find(table, "PRESS TO SHOW MORE").performClick();
        await(() -> find(table, "PRESS TO SHOW PREVIOUS") != null);
        assertEquals(2, Lookups.favoritesPage);
        assertTrue(screenText(table).contains("Main St & Elm St"));
        // Back on page 2 returns to page 1, where the show-more row is back, instead of closing
        // the page.
        back(favorites);
        await(() -> find(table, "PRESS TO SHOW MORE") != null);
        assertFalse(favorites.isFinishing());
    }

    @Test
    public void aRouteExcludedAtAFavoriteIsLeftOutUntilReset() {
        add(schedule(), "Central Station");
        GetFavoritesActivity favorites = favorites();
        assertTrue(screenText(favorites).contains("Airport\n"));
        // A long press on a trip row offers to exclude that route, and the positive button
        // confirms it.
        row(favorites, "Airport", R.id.TripTableLayout).performLongClick();
        assertTrue(dialogText().contains("Exclude Route"));
        favorites = answer(AlertDialog.BUTTON_POSITIVE, "Route excluded from this favorite.");
        String text = screenText(favorites);
        assertFalse(text, text.contains("Airport\n"));
        // Only the pressed route goes; the stop's other routes stay listed.
        assertTrue(text, text.contains("West End\n"));

        // A long press on the stop itself opens its options: the negative button brings back all
        // excluded routes, and the positive one removes the favorite.
        row(favorites, "Central Station", R.id.StopLinearLayout).performLongClick();
        assertTrue(dialogText().contains("Favorite Options"));
        favorites = answer(AlertDialog.BUTTON_NEGATIVE, "All routes are shown for this favorite again.");
        assertTrue(screenText(favorites).contains("Airport\n"));
    }

    @Test
    public void removeTakesTheStopOffTheList() {
        add(schedule(), "Central Station");
        GetFavoritesActivity favorites = favorites();
        row(favorites, "Central Station", R.id.StopLinearLayout).performLongClick();
        dialogText();
        favorites = answer(AlertDialog.BUTTON_POSITIVE, "Favorite removed.");
        // With the only favorite gone the table is empty, with no paging row either.
        assertEquals(0, ((TableLayout) favorites.findViewById(R.id.Stops)).getChildCount());
        assertTrue(toast().startsWith("No stops to display."));
    }
}
