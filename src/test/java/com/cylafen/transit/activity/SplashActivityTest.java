/*
 * Runs the splash screen through AppTest.launch, which returns the intent the splash starts. Each
 * test checks where startup goes and what it stores: the device position, the preferred place, the
 * Info string and the refresh flag. fix sets a device location before launch, and tests that skip
 * it start with none.
 */
package com.cylafen.transit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.cylafen.transit.AppTest;
import com.cylafen.transit.activity.prompts.SetAgencyGroupActivity;
import com.cylafen.transit.activity.prompts.SetPreferredLocationActivity;
import com.cylafen.transit.favorites.GetFavoritesActivity;

import org.junit.Test;

public class SplashActivityTest extends AppTest {
    @Test
    public void registersTakesTheFixAndOpensTheAgencyListOnAFirstRun() {
        fix(41.51, -81.70);
        Intent home = launch();
        assertEquals(GetStopsActivity.class.getName(), home.getComponent().getClassName());
        // A first run stores an Info string that begins and ends with a digit.
        assertTrue(prefs.prefs.getString("Info", "").matches("\\d.+\\d"));
        assertEquals("41.51", prefs.getLatitude());
        // -81.70 is stored as "-81.7", the shortest text form of the double.
        assertEquals("-81.7", prefs.getLongitude());
        open(GetStopsActivity.class, home);
        // No agency group is stored yet, so the schedule sends the user on to the agency list.
        assertEquals(SetAgencyGroupActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void withoutAnyFixOpensTheMapPicker() {
        // With no position at all, the map picker opens, and its Action extra tells it to return
        // to the splash flow. The preferred-location flag is switched on.
        Intent picker = launch();
        assertEquals(SetPreferredLocationActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("SplashActivity", picker.getStringExtra("Action"));
        assertTrue(prefs.getUsePreferredLocation());
    }

    @Test
    public void preferredStartupUsesThePreferredPlaceAndOpensTheHomePage() {
        // Startup location 1 uses the stored preferred place over the device position and opens
        // the home page, which is favorites for Home 1.
        prefs.prefs.edit().putInt("StartupLocation", 1).putInt("Home", 1)
                .putString("PreferredLocationLat", "41.5").putString("PreferredLocationLon", "-81.69").commit();
        fix(42.1, -80.1);
        assertEquals(GetFavoritesActivity.class.getName(), launch().getComponent().getClassName());
        assertTrue(prefs.getUsePreferredLocation());
        // The device position is not stored here, so latitude still reads 999.
        assertEquals("999", prefs.getLatitude());
    }

    @Test
    public void aRequestedRefreshTakesANetworkFixWhenGpsHasNone() {
        prefs.prefs.edit().putInt("StartupLocation", 1).commit();
        // A requested refresh overrides the preferred startup setting. GPS has no fix, so the
        // network provider's last known location is taken.
        prefs.setRefreshLocation(true);
        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setLatitude(41.52);
        network.setLongitude(-81.7);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        assertEquals(GetStopsActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals("41.52", prefs.getLatitude());
        assertFalse(prefs.getUsePreferredLocation());
        // The default of true proves the flag was written false, so the next launch won't refresh
        // again.
        assertFalse(prefs.prefs.getBoolean("RefreshLocation", true));
    }
}
