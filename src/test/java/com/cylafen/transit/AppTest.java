/*
 * Base class for the app's Robolectric tests. The transit service starts once before the class,
 * and before each test the app gets a random ANDROID_ID and location permission. The helpers drive
 * the app as a user would: setting a GPS fix, launching from SplashActivity, following each
 * started activity, and pressing menu items, keys and dialog buttons. They read back what is shown
 * as text. Everything asynchronous waits through await, which idles the main looper between short
 * sleeps so the app's threads can post their results.
 */
package com.cylafen.transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.FragmentActivity;
import android.widget.AutoCompleteTextView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cylafen.transit.activity.GetStopsActivity;
import com.cylafen.transit.activity.SplashActivity;
import com.cylafen.transit.goog.R;
import com.cylafen.transit.settings.Preferences;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import transit.standin.TransitServiceStandIn;

/**
 * Runs the app in Robolectric against the transit service stand-in, each test as a new device.
 */
@RunWith(TransitTestRunner.class)
public abstract class AppTest {
    /** Central Station of the stand-in's first agency group. */
    protected static final double LAT = 41.5, LON = -81.69;

    protected Application app;
    protected Preferences prefs;

    @BeforeClass
    public static void startService() throws Exception {
        TransitServiceStandIn.start();
    }

    @Before
    public void newDevice() {
        app = RuntimeEnvironment.getApplication();
        // The id is test- and a new UUID each time, so no two tests share one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-" + UUID.randomUUID());
        // With these granted, getLastKnownLocation returns the fix instead of throwing
        // SecurityException, which SplashActivity would treat as no fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        prefs = new Preferences(app);
        // Tasks that an earlier test left under way don't hold this test's tasks back.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        // A message check has just been made, so no pop-up comes up unless a test asks for one.
        prefs.prefs.edit().putLong("LastMessageCheck", System.currentTimeMillis()).commit();
    }

    /** Gives the device a GPS fix, as its receiver would. */
    protected void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Only GPS gets a fix, and it is the provider SplashActivity reads first.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Starts the app from its launcher and returns the screen it opens. */
    protected Intent launch() {
        // setup() takes the splash through create, start and resume. Its next screen only appears
        // after the registration thread and task end, which is why nextStarted waits.
        Robolectric.buildActivity(SplashActivity.class).setup();
        return nextStarted();
    }

    /** Starts the app at a fix with an agency group chosen, as a user who has picked one. */
    protected Intent launchWithGroup(int group) {
        fix(LAT, LON);
        // Both are set before launch, since the splash reads the fix as soon as registration ends.
        prefs.setAgencyGroup(group);
        return launch();
    }

    protected Intent nextStarted() {
        // A one-slot array carries the intent out of the lambda, which can only capture
        // effectively final locals.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the screen that the app started next, which must be of the given type. */
    protected <T extends Activity> T follow(Class<T> type) {
        Intent intent = nextStarted();
        // A mismatch fails with both class names shown, before the wrong screen is built.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** Runs the main looper until the condition holds, as the app's threads and tasks finish. */
    protected static void await(BooleanSupplier condition) {
        // Up to 2000 rounds of idle, check, then a 10 ms sleep, so a condition gets about 20
        // seconds of sleeping before the test fails.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /**
     * The schedule at Central Station for the first agency group on Monday 2026-12-14 at 08:00 (a
     * date chosen in the date prompt), once its stops are shown.
     */
    protected GetStopsActivity schedule() {
        prefs.setTodayTomorrow(2);
        prefs.setTodayTomorrowDate("2026-12-14 08:00:00");
        GetStopsActivity stops = open(GetStopsActivity.class, launchWithGroup(1));
        awaitRows(stops);
        return stops;
    }

    /** Waits until the list of stops has rows, or the app has said there are none. */
    protected static void awaitRows(Activity activity) {
        TableLayout table = activity.findViewById(R.id.Stops);
        // A toast also ends the wait, so a schedule with no stops does not run into the timeout.
        await(() -> table.getChildCount() > 0 || ShadowToast.getLatestToast() != null);
    }

    protected static void menu(Activity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
    }

    protected static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Down and up are both sent, as in a real press. TripPointsActivity finishes on the down
        // event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The text a view shows, one shown TextView a line. */
    public static String screenText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A hidden view hides its whole subtree, so none of its children are read.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become " / " so each TextView stays on one line: Arrives and 8:05 on two
            // lines read Arrives / 8:05.
            text.append(((TextView) view).getText().toString().replace("\n", " / ")).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    protected static String screenText(Activity activity) {
        return screenText(activity.getWindow().getDecorView());
    }

    /** The text of the dialog shown last, once it is showing. */
    protected static String dialogText() {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * button is one of AlertDialog's BUTTON_ constants and acts on the latest dialog.
     */
    protected static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /** The first shown view whose text holds the given text. */
    protected static View find(View view, String text) {
        // A matching TextView is returned before its children are searched. contains allows
        // partial text, so Central finds Central Station.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view of the given id around the first shown text that holds the given text. */
    protected static View row(Activity activity, String text, int id) {
        View view = find(activity.getWindow().getDecorView(), text);
        // Climbs parents until one has the id, such as the row holding the matched text.
        while (view.getId() != id) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Types into a search field and waits for its suggestions, which come after the field's delay. */
    protected static void type(AutoCompleteTextView field, String text) {
        field.setText(text);
        // Moves the looper clock 800 ms ahead so the field's delayed filtering runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        await(() -> field.getAdapter().getCount() > 0);
    }

    /** Picks a suggestion as a tap on it in the drop-down does. */
    protected static void pick(AutoCompleteTextView field, int position) {
        // The listener is called directly with a null parent and the position used as id.
        field.getOnItemClickListener().onItemClick(null, field.getAdapter().getView(position, null, null), position, position);
    }

    /** The map of a map fragment, once it has one. */
    protected static GoogleMap map(FragmentActivity activity, int fragment) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(fragment)).getMapAsync(ready -> map[0] = ready);
        // The callback may come on a later looper turn, so the map is waited for.
        await(() -> map[0] != null);
        return map[0];
    }

    protected static String toast() {
        // Any toast ends the wait, including one shown before this call.
        await(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
