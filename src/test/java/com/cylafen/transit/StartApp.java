/*
 * Plays the app by hand. start() prepares the device, puts SplashActivity on a stack of the
 * activities taken as open, then alternates settle() and act(). settle lets the app run and keeps
 * the stack in step with the intents it starts and the activities that finish. act performs one
 * step on the top activity, or on its dialog while one shows. The top of the stack is always the
 * screen that steps go to and that is printed and drawn. AppTest's helpers find text and read
 * screens, so both share one idea of what is shown.
 */
package com.cylafen.transit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.cylafen.transit.activity.SplashActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import com.android.internal.view.menu.MenuBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import transit.standin.TransitServiceStandIn;

/**
 * The app's start, not a test: Robolectric as the host. It starts the transit service stand-in (or
 * finds it up), gives the device the fix named by -Dlocation=LAT,LON (none: no fix), launches
 * SplashActivity, and starts each activity the app starts, as Android would. -Dsteps="a;b;..."
 * plays a user's actions: tap:TEXT, hold:TEXT, menu:TITLE, button:TEXT (of a dialog), back,
 * type:FIELD=TEXT (a field by its id name), pick:FIELD=N (its Nth suggestion), pan:LAT,LON (the shown map's camera), nav:POSITION (the action bar's list), wait:SECONDS. Each screen's title and shown text is
 * printed, and the last screen is written to -Dpng (target/screen.png).
 */
@RunWith(TransitTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Activity> stack = new ArrayList<>();

    @Test
    public void start() throws Exception {
        TransitServiceStandIn.start();
        // Without -Ddevice every run uses the id device-1.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("device", "device-1"));
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        String fix = System.getProperty("location", "");
        // 41.5, -81.69 splits at the comma and is trimmed to two numbers; a value with no comma
        // leaves the device with no fix.
        if (fix.contains(",")) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(fix.split(",")[0].trim()));
            location.setLongitude(Double.parseDouble(fix.split(",")[1].trim()));
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        }
        stack.add(Robolectric.buildActivity(SplashActivity.class).setup().get());
        settle();
        // An absent steps property splits to one empty string, which is skipped. tap:Central;back
        // runs two steps.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                System.out.println("\n>>> " + step.trim());
                act(top(), step.trim());
                settle();
            }
        }
        View root = top().getWindow().getDecorView();
        // The decor view's laid-out size sets the image size. PNG is lossless, so the quality of
        // 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1);
    }

    private void act(Activity activity, String step) throws Exception {
        // Everything after the first colon is the argument, so tap:8:05 keeps 8:05 whole. back has
        // no colon and gets an empty one.
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean dialogShown = dialog != null && dialog.isShowing();
        // While a dialog shows, text is searched in the dialog rather than the screen behind it.
        View root = dialogShown ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        // A step whose target is not shown is reported and skipped, so the rest of the steps still
        // run.
        if ((step.startsWith("tap:") || step.startsWith("hold:")) && AppTest.find(root, arg) == null || step.startsWith("button:") && !dialogShown
                || step.startsWith("pan:") && AppTest.find(root, "Map centre") == null) {
            System.out.println("--- nothing shown to " + step);
            return;
        }
        if (step.startsWith("tap:")) {
            // The matched text is often inside a clickable row, so the click goes to the nearest
            // ancestor that takes it.
            clickable(AppTest.find(root, arg), false).performClick();
        } else if (step.startsWith("hold:")) {
            clickable(AppTest.find(root, arg), true).performLongClick();
        } else if (step.startsWith("menu:")) {
            activity.onOptionsItemSelected(menuItem(activity, arg));
        } else if (step.startsWith("button:")) {
            // Only a button whose label equals the argument exactly is clicked.
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                if (((AlertDialog) dialog).getButton(which).getText().toString().equals(arg)) {
                    ((AlertDialog) dialog).getButton(which).performClick();
                }
            }
        } else if (step.equals("back")) {
            // Back closes a showing dialog first and leaves the screen as it is.
            if (dialogShown) {
                dialog.cancel();
            } else {
                AppTest.back(activity);
            }
        } else if (step.startsWith("type:")) {
            String[] field = arg.split("=", 2);
            // FIELD is the id's resource name, looked up at run time in the app's package.
            EditText text = activity.findViewById(activity.getResources().getIdentifier(field[0], "id", activity.getPackageName()));
            text.setText(field[1]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        } else if (step.startsWith("pick:")) {
            String[] field = arg.split("=", 2);
            AutoCompleteTextView text = activity.findViewById(activity.getResources().getIdentifier(field[0], "id", activity.getPackageName()));
            // N counts from 1, so pick:FIELD=1 picks position 0.
            AppTest.pick(text, Integer.parseInt(field[1]) - 1);
        } else if (step.startsWith("nav:")) {
            // The position counts from 0 and goes to the action bar as given.
            activity.getActionBar().setSelectedNavigationItem(Integer.parseInt(arg));
        } else if (step.startsWith("pan:")) {
            String[] to = arg.split(",");
            View map = AppTest.find(root, "Map centre");
            // Climbs from the Map centre text until the view's id is a fragment's, which is the
            // map fragment's container.
            while (((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(map.getId()) == null) {
                map = (View) map.getParent();
            }
            AppTest.map((FragmentActivity) activity, map.getId())
                    .moveCamera(CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(to[0].trim()), Double.parseDouble(to[1].trim()))));
        } else if (step.startsWith("wait:")) {
            // Real sleep lets background threads finish; idleFor then advances the looper clock by
            // the same seconds so delayed posts run too.
            Thread.sleep(Long.parseLong(arg) * 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(arg)));
        }
    }

    /** The options menu as the app builds and prepares it, and its item of that title. */
    private static MenuItem menuItem(Activity activity, String title) {
        Menu menu = new MenuBuilder(activity);
        // The app's own callbacks fill and prepare the menu, so items hidden there stay hidden in
        // the search below.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                return item;
            }
            // Submenu items must be visible to match, while top-level items match by title alone.
            for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++) {
                if (item.getSubMenu().getItem(j).isVisible() && item.getSubMenu().getItem(j).getTitle().toString().equals(title)) {
                    return item.getSubMenu().getItem(j);
                }
            }
        }
        throw new IllegalArgumentException("no menu item " + title);
    }

    private static View clickable(View view, boolean longClick) {
        // Stops at the root, whose parent is not a View, and returns the root when nothing
        // clickable is found.
        while (!(longClick ? view.isLongClickable() : view.isClickable()) && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Lets the app's threads and tasks run, opens what it starts, and prints each screen. */
    private void settle() throws Exception {
        // The loop ends after 150 rounds with nothing new, about three seconds at 20 ms each;
        // anything started or closed resets the count.
        for (int quiet = 0; quiet < 150; quiet++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> started = new ArrayList<>();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                // getNextStartedActivity gives the latest start first, so inserting at the front
                // replays the starts in order.
                started.add(0, next);
            }
            for (Intent next : started) {
                if (next.getComponent() == null) {
                    System.out.println("--- opens outside the app: " + next.getAction() + " " + next.getData());
                    continue;
                }
                Activity caller = top();
                // Finished activities are dropped before the new one is built, so the stack holds
                // only open screens.
                stack.removeIf(Activity::isFinishing);
                Activity opened = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                // An activity that finishes during its own setup while its caller is open acts
                // like one started for a result. Its result goes to the caller and it never joins
                // the stack.
                if (opened.isFinishing() && stack.contains(caller)) {
                    shadowOf(caller).receiveResult(next, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
                } else {
                    stack.add(opened);
                }
                quiet = 0;
            }
            // Newly opened screens get another idle right away, without the sleep.
            if (!started.isEmpty()) {
                continue;
            } else if (top().isFinishing() && stack.size() > 1) {
                stack.remove(stack.size() - 1);
                quiet = 0;
            }
            Thread.sleep(20);
        }
        print(top());
    }

    private static void print(Activity activity) {
        System.out.println("\n=== " + activity.getClass().getSimpleName() + ": " + activity.getTitle() + " ===");
        System.out.print(AppTest.screenText(activity.getWindow().getDecorView()));
        // Every dialog still showing is printed, not only the latest.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.print("--- dialog ---\n" + AppTest.screenText(dialog.getWindow().getDecorView()));
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("--- toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
