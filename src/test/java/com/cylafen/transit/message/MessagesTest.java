/*
 * Checks the message pop-ups that the schedule shows, and the message inbox. popUp waits until the
 * newest dialog that is not a progress dialog shows the given text, then returns that dialog's
 * text, so a test never reads the spinner or the message before. popUps counts every such dialog
 * shown so far, which lets a test prove that no new pop-up came.
 */
package com.cylafen.transit.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.cylafen.transit.AppTest;
import com.cylafen.transit.activity.GetStopsActivity;
import com.cylafen.transit.goog.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MessagesTest extends AppTest {
    /** The text of the message pop-up that shows the given text. */
    private static String popUp(String shows) {
        await(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), shows) != null);
        return screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static int popUps() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            count += dialog instanceof ProgressDialog ? 0 : 1;
        }
        return count;
    }

    @Test
    public void thePopUpShowsTheNextMessageAtMostEveryTwoMinutesThenTheLevelIsChecked() {
        // The last check is set 180000 ms, three minutes, back, so a message check is due when the
        // schedule opens.
        prefs.prefs.edit().putLong("LastMessageCheck", System.currentTimeMillis() - 3 * 60 * 1000).commit();
        // Starting at level 1 lets the wait below show that the level was fetched again and came
        // back as 0.
        prefs.setLevel(1);
        GetStopsActivity stops = schedule();
        assertTrue(popUp("Welcome").startsWith("Welcome\nThanks for riding with Transit! / Press and hold a stop to keep it as a favorite.\nNovember 1, 2026"));
        await(() -> prefs.getLevel() == 0);
        // Closing the message with the negative button lets the next one show.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(popUp("Red Line Notice").contains("Northgate platform work"));
        int shown = popUps();
        // A refresh right after must raise no further pop-up.
        menu(stops, R.id.refresh_stops_only);
        awaitRows(stops);
        assertEquals(shown, popUps());
    }

    @Test
    public void agencyAlertsAreLeftOutWhenTurnedOff() {
        prefs.prefs.edit().putLong("LastMessageCheck", 0).commit();
        // With alerts off, the message after Welcome is Holiday and not the Red Line alert.
        prefs.setShowAgencyAlerts(false);
        schedule();
        popUp("Welcome");
        press(AlertDialog.BUTTON_NEGATIVE);
        String next = popUp("Holiday");
        assertFalse(next.contains("Red Line"));
    }

    @Test
    public void theInboxListsTheGroupsMessagesNewestFirst() {
        launchWithGroup(1);
        MessagesInboxActivity inbox = open(MessagesInboxActivity.class, new Intent(app, MessagesInboxActivity.class));
        await(() -> find(inbox.getWindow().getDecorView(), "Welcome") != null);
        String text = screenText(inbox);
        assertTrue(text, text.startsWith("Holiday schedules are now in the app.\nDecember 1, 2026"));
        // Newest first: the December message heads the list, and the Red Line notice comes before
        // Welcome.
        assertTrue(text, text.indexOf("Red Line Notice\nNorthgate") < text.indexOf("Welcome\nThanks"));
        assertFalse(text, text.contains("Kept for old devices"));
        assertFalse(text, text.contains("Lakeshore"));
    }
}
