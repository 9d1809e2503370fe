/*
 * Exercises the donation page end to end, through PayPalActivity's checkout. donate opens the page
 * for agency group 1 and waits until its three choices, its explanation text and its PayPal button
 * have all loaded. checkout picks a choice, taps the PayPal button, takes the Intent that the page
 * started for a result, runs PayPalActivity with it and hands that activity's result code and data
 * back to the page. Where a test wants a result other than cancelled, it sets the next checkout
 * result before calling checkout.
 */
package com.cylafen.transit.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cylafen.transit.AppTest;
import com.cylafen.transit.activity.GetStopsActivity;
import com.cylafen.transit.activity.info.ProfileActivity;
import com.cylafen.transit.goog.R;
import com.paypal.android.MEP.PayPalActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class DonateActivityTest extends AppTest {
    private DonateActivity donate() {
        launchWithGroup(1);
        DonateActivity donate = open(DonateActivity.class, new Intent(app, DonateActivity.class));
        await(() -> ((RadioGroup) donate.findViewById(R.id.DonationsRadioGroup)).getChildCount() == 3
                && ((TextView) donate.findViewById(R.id.WhyDonate)).getText().length() > 0
                && ((LinearLayout) donate.findViewById(R.id.PayPal)).getChildCount() > 0);
        return donate;
    }

    /** Taps the PayPal button and runs the checkout, whose result comes back to Donate. */
    private void checkout(DonateActivity donate, String choice) {
        find(donate.getWindow().getDecorView(), choice).performClick();
        ((LinearLayout) donate.findViewById(R.id.PayPal)).getChildAt(0).performClick();
        Intent checkout = shadowOf(donate).getNextStartedActivityForResult().intent;
        // PayPalActivity sets its result and finishes in onCreate, so its result is ready to read
        // here.
        Activity payPal = open(PayPalActivity.class, checkout);
        // The result goes back with the Intent the page started, so the page takes it as the
        // answer to its own request.
        shadowOf(donate).receiveResult(checkout, shadowOf(payPal).getResultCode(), shadowOf(payPal).getResultIntent());
    }

    @Test
    public void showsTheChoicesAndACheckoutThatComesBackCancelled() {
        DonateActivity donate = donate();
        String text = screenText(donate);
        assertTrue(text, text.startsWith("Transit! is made by one developer in spare time. / A donation pays for the servers and turns the ads off.\n"
                + "Choose a donation\nCoffee / A small thank-you; ads are turned off\nLunch"));
        checkout(donate, "Coffee");
        // A cancelled checkout restarts the donation page and finishes this one, and no level is
        // gained.
        assertEquals(DonateActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(donate.isFinishing());
        assertEquals(0, prefs.getLevel());
    }

    @Test
    public void aPaidDonationIsRecordedAndRaisesTheLevel() {
        DonateActivity donate = donate();
        PayPalActivity.setNextResult(Activity.RESULT_OK, "PAY-123");
        checkout(donate, "Lunch");
        assertEquals("Donation Successful", toast());
        // The test waits, since the level does not change at once; the Lunch donation must bring
        // it to 2.
        await(() -> prefs.getLevel() == 2);
        ProfileActivity profile = open(ProfileActivity.class, new Intent(app, ProfileActivity.class));
        await(() -> find(profile.getWindow().getDecorView(), "Payment via") != null);
        assertTrue(screenText(profile).contains("$9.99 for 1 x Lunch / Payment via PAYPAL"));
    }

    @Test
    public void aFailedCheckoutSaysSo() {
        DonateActivity donate = donate();
        // Result code 2 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so the page takes its
        // error path.
        PayPalActivity.setNextResult(2, null);
        checkout(donate, "Coffee");
        assertEquals("There was an error with PayPal. Please try again.", toast());
        assertTrue(donate.isFinishing());
    }

    @Test
    public void theDonateFaqAndTheWaysBackToTheSchedule() {
        DonateActivity donate = donate();
        menu(donate, R.id.help_donate_faq);
        DonateFAQActivity faq = follow(DonateFAQActivity.class);
        await(() -> find(faq.getWindow().getDecorView(), "Is a donation refundable?") != null);
        // Back and the home button both lead to the schedule page.
        back(donate);
        assertEquals(GetStopsActivity.class.getName(), nextStarted().getComponent().getClassName());
        donate.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(GetStopsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
