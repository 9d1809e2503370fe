/*
 * Opens the profile, FAQ and about screens with agency group 1 set, then waits for their
 * background-filled text before matching it. Every check is a substring of screenText, so label
 * wording and line order are part of what these tests pin down.
 */
package com.cylafen.transit.activity.info;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.cylafen.transit.AppTest;
import com.cylafen.transit.goog.R;

import org.junit.Test;

public class InfoTest extends AppTest {
    @Test
    public void theProfileShowsTheDevicesSummaryAndMetrics() {
        launchWithGroup(1);
        ProfileActivity profile = open(ProfileActivity.class, new Intent(app, ProfileActivity.class));
        TextView metrics = profile.findViewById(R.id.Metrics);
        // The test waits for both Metrics and Summary, since either may fill last.
        await(() -> metrics.getText().length() > 0 && ((TextView) profile.findViewById(R.id.Summary)).getText().length() > 0);
        String text = screenText(profile);
        assertTrue(text, text.contains("Favorite stops: 0 / Donation level: 0\n"));
        // Only the label is checked, because the request count changes from run to run.
        assertTrue(text, text.contains("Requests made: "));
    }

    @Test
    public void theFaqListsQuestionsAndAnswers() {
        launchWithGroup(1);
        FAQActivity faq = open(FAQActivity.class, new Intent(app, FAQActivity.class));
        await(() -> find(faq.getWindow().getDecorView(), "How are stops chosen?") != null);
        assertTrue(screenText(faq).contains("Can I see only trains?\nOpen Filters and set the type to Rail. / The schedule then lists rail stops only.\n"));
    }

    @Test
    public void aboutShowsTheVersionAndTheServicesAgencies() {
        launchWithGroup(1);
        AboutActivity about = open(AboutActivity.class, new Intent(app, AboutActivity.class));
        // The word "records" appears only once the agency rows have loaded.
        await(() -> find(about.getWindow().getDecorView(), "records") != null);
        String text = screenText(about);
        assertTrue(text, text.contains("Version\n3.10.0\n"));
        // Record counts are shown with a thousands separator, so 2044 reads as 2,044.
        assertTrue(text, text.contains("Riverton Transit Authority\n2,044 records\nLast updated Nov 30, 2026"));
        assertTrue(text, text.contains("Lakeside Bus Lines\n258 records\nLast updated Dec 1, 2026"));
    }
}
