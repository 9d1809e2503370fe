/*
 * Checks the settings screen against stored preferences. Each row shows the current choice read
 * from prefs, and tapping a row starts the matching prompt activity. The alerts toggle writes
 * straight to prefs and the disable-ads toggle hands off to the donate screen. The device level
 * decides whether the disable-ads row is ticked or hidden.
 */
package com.cylafen.transit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ToggleButton;

import com.cylafen.transit.AppTest;
import com.cylafen.transit.activity.prompts.SetHomePageActivity;
import com.cylafen.transit.activity.prompts.SetMeasurementActivity;
import com.cylafen.transit.activity.prompts.SetStartupLocationActivity;
import com.cylafen.transit.goog.R;
import com.cylafen.transit.transaction.DonateActivity;

import org.junit.Test;

public class SettingsActivityTest extends AppTest {
    /**
     * The Action extra names GetStopsActivity, as the other screens opened from the schedule do.
     */
    private SettingsActivity settings() {
        return open(SettingsActivity.class, new Intent(app, SettingsActivity.class).putExtra("Action", "GetStopsActivity"));
    }

    @Test
    public void showsTheStoredChoicesAndEachRowOpensItsPrompt() {
        // Writing 1 to each key through the raw SharedPreferences before opening makes the rows
        // read Favorites, Metric and Preferred.
        prefs.prefs.edit().putInt("Home", 1).putInt("Measurement", 1).putInt("StartupLocation", 1).commit();
        SettingsActivity settings = settings();
        String text = screenText(settings);
        assertTrue(text, text.contains("Home Page\nFavorites\nPublic Transportation\nSystem of Measurement\nMetric\nKilometers, meters\n"
                + "Startup Location\nPreferred\nStarts up using the location of your choosing\n"));
        // Each click is checked before the next one, so every started intent is matched to its own
        // row.
        settings.findViewById(R.id.SettingHomePage).performClick();
        assertEquals(SetHomePageActivity.class.getName(), nextStarted().getComponent().getClassName());
        settings.findViewById(R.id.SettingMeasurement).performClick();
        assertEquals(SetMeasurementActivity.class.getName(), nextStarted().getComponent().getClassName());
        settings.findViewById(R.id.SettingStartupLocation).performClick();
        assertEquals(SetStartupLocationActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theAgencyAlertsToggleIsStoredAndDisableAdsOpensDonate() {
        SettingsActivity settings = settings();
        ToggleButton alerts = settings.findViewById(R.id.tbAgencyAlerts);
        // With nothing stored, agency alerts start switched on, and one click stores false.
        assertTrue(alerts.isChecked());
        alerts.performClick();
        assertFalse(prefs.getShowAgencyAlerts());
        // Tapping disable-ads starts the donate screen and also finishes settings.
        settings.findViewById(R.id.tbDisableAds).performClick();
        assertEquals(DonateActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aHigherLevelTicksDisableAdsAndAboveOneHidesTheRow() {
        // Level 1 ticks the disable-ads box but keeps its row visible.
        prefs.setLevel(1);
        SettingsActivity settings = settings();
        assertTrue(((ToggleButton) settings.findViewById(R.id.tbDisableAds)).isChecked());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rlDisableAds).getVisibility());
        // Settings is opened again because the level is read when the screen is built. At level 2
        // the row is gone.
        prefs.setLevel(2);
        assertEquals(View.GONE, settings().findViewById(R.id.rlDisableAds).getVisibility());
    }
}
