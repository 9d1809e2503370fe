package com.cylafen.transit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cylafen.transit.AppTest;
import com.cylafen.transit.activity.prompts.SetAgencyGroupActivity;
import com.cylafen.transit.activity.prompts.SetPreferredLocationActivity;
import com.cylafen.transit.favorites.GetFavoritesActivity;
import com.cylafen.transit.util.ServiceUtils;

import org.junit.Test;

public class SplashActivityTest extends AppTest {
    @Test
    public void registersTakesTheFixAndOpensTheAgencyListOnAFirstRun() {
        fix(41.51, -81.70);
        Intent home = launch();
        assertEquals(GetStopsActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(prefs.prefs.getString("Info", "").matches("\\d.+\\d"));
        assertEquals("41.51", prefs.getLatitude());
        assertEquals("-81.7", prefs.getLongitude());
        System.out.println("now is " + ServiceUtils.currentDate("yyyy-MM-dd HH:mm:ss"));
        open(GetStopsActivity.class, home);
        assertEquals(SetAgencyGroupActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
