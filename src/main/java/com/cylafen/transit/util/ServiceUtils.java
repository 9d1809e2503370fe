/*
 * Static helpers for number, date and distance formatting, connectivity checks, a route dialog
 * built from HTML, ad requests, and blocking HTTP GET calls to a REST service. The service calls
 * take a Preferences instance because their authenticated requests carry a header that
 * buildAuthHeader writes into the static authHeader field just before it is added. That field is
 * shared by all callers and rebuilt on every call. The network methods are synchronous and throw
 * IOException, so on Android they must run off the UI thread.
 */
package com.cylafen.transit.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cylafen.transit.alert.AlertMessageBuilder;
import com.cylafen.transit.goog.R;
import com.cylafen.transit.mapping.TripStop;
import com.cylafen.transit.settings.Preferences;
import com.google.android.gms.ads.AdRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;

public final class ServiceUtils {

    /**
     * When the stored measurement is 1, the distance is multiplied by 1.61. It is then rounded
     * with the given DecimalFormat pattern using US symbols and parsed back to a double. For
     * example, 2.0 in metric with the pattern "#.#" becomes 3.22, then "3.2", then 3.2. The catch
     * retries once with every comma replaced by a dot; a second failure propagates.
     */
    public static double formatDistance(double distance, String format, Preferences pref) {
        DecimalFormat decimalformat = new DecimalFormat(format, new DecimalFormatSymbols(Locale.US));
        if(pref.getMeasurement() == 1)
            distance *= 1.61D;
        double value;
        try {
            value = Double.parseDouble(decimalformat.format(distance));
        }
        catch(Exception exception) {
            value = Double.parseDouble(decimalformat.format(distance).replace(',', '.'));
        }
        return value;
    }

    /**
     * Test ads are requested on the emulator. The coordinates come from the preferred pair when
     * UsePreferredLocation is set, otherwise from the stored pair. Either may be the default
     * "999", which is passed through as 999, and a non-numeric stored string makes parseDouble
     * throw NumberFormatException.
     */
    public static AdRequest buildAdRequest(Preferences pref) {
        AdRequest.Builder builder = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        Location location = new Location("gps");
        location.setLatitude(Double.parseDouble(!pref.getUsePreferredLocation() ? pref.getLatitude() : pref.getPreferredLatitude()));
        location.setLongitude(Double.parseDouble(!pref.getUsePreferredLocation() ? pref.getLongitude() : pref.getPreferredLongitude()));
        return builder.setLocation(location).build();
    }

    public static String formatTwoDecimals(double amount) {
        // Uses the default locale, so the decimal separator may be a comma. formatNumber, by
        // contrast, fixes US grouping, turning 1234567 into "1,234,567".
        return String.format("%.2f", amount);
    }

    public static String formatNumber(int number) {
        return NumberFormat.getNumberInstance(Locale.US).format(number);
    }

    // Shifts the value back 1969 years and adds an hour when daylight saving time is in effect at
    // that time.
    public static String formatTime(long ticks, String format) {
        String dateString = "N/A";
        // Zero is treated as no value and yields "N/A" without touching the calendar.
        if(ticks != 0L) {
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            calendar.setTimeInMillis(ticks);
            calendar.add(Calendar.YEAR, -1969);
            if(TimeZone.getDefault().inDaylightTime(calendar.getTime()))
                calendar.add(Calendar.HOUR, 1);
            SimpleDateFormat simpledateformat = new SimpleDateFormat(format, Locale.US);
            dateString = simpledateformat.format(calendar.getTime());
        }
        return dateString;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Sends the device, the generated auth header and the transaction details as headers on a GET.
     * It returns only the first line of the UTF-8 response body, or null when the body is empty.
     */
    public static String createTransaction(String device, Preferences pref, String items, String paymentId, String paymentMethod, String note)
        throws IOException
    {
        String url = "http://api.example/svc/TransactionRest.svc/createTransaction";
        System.out.println("create transaction service call: " + url);
        DefaultHttpClient defaulthttpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(url);
        httpget.addHeader("Device", device);
        // Must run before the next line, because it replaces the shared static authHeader that the
        // next line adds.
        buildAuthHeader(pref);
        httpget.addHeader(authHeader);
        httpget.addHeader("Items", items);
        httpget.addHeader("PaymentId", paymentId);
        httpget.addHeader("PaymentMethod", paymentMethod);
        httpget.addHeader("Note", note);
        HttpResponse httpresponse = defaulthttpclient.execute(httpget);
        BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(httpresponse.getEntity().getContent(), "UTF-8"));
        String rtn = bufferedreader.readLine();
        System.out.println("create transaction response: " + rtn);
        return rtn;
    }

    public static String convertDate(String date, String format1, String format2)
        throws ParseException
    {
        // A null date or the literal text "null" returns an empty string instead of reaching the
        // parser. Both formatters use the default locale, and unparsable input throws
        // ParseException.
        if(date == null || date.compareTo("null") == 0)
            return "";
        SimpleDateFormat simpledateformat = new SimpleDateFormat(format1);
        Date parsed = simpledateformat.parse(date);
        simpledateformat = new SimpleDateFormat(format2);
        return simpledateformat.format(parsed);
    }

    public static String callService(String url, String requestMode, String device, Preferences pref)
        throws IOException
    {
        System.out.println("service call: " + url);
        DefaultHttpClient defaulthttpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(url);
        // An "id" request identifies the caller with fixed headers and sends no auth header. Any
        // other mode sends the device plus a freshly built auth header. A null requestMode throws
        // NullPointerException here.
        if(requestMode.equals("id")) {
            httpget.addHeader("Device", device);
            httpget.addHeader("Dev", "com.example");
            httpget.addHeader("App", "Transit!");
            httpget.addHeader("Version", "3.10.0");
        } else {
            httpget.addHeader("Device", device);
            buildAuthHeader(pref);
            httpget.addHeader(authHeader);
        }
        HttpResponse httpresponse = defaulthttpclient.execute(httpget);
        BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(httpresponse.getEntity().getContent(), "UTF-8"));
        // Only the first line of the body is returned, and null means the body was empty.
        String rtn = bufferedreader.readLine();
        System.out.println("get response: " + rtn);
        return rtn;
    }

    public static JSONArray parseJsonArray(String result)
        throws JSONException, ParseException
    {
        return new JSONArray(result);
    }

    /**
     * Builds one HTML string for all stops in list order, each as its name and arrival time on two
     * lines. Stops are separated by a blank line, with none after the last. The stop whose stopKey
     * equals selectedStop is wrapped in bold white font. For example, three stops with the second
     * selected give plain, bold and plain entries joined by two "<br><br>" pairs.
     */
    public static void showRouteAlerts(final Context context, List<TripStop> stops, int selectedStop) {
        AlertMessageBuilder alertmessagebuilder = new AlertMessageBuilder(context);
        TripStop stop;
        for(int i = 0; i < stops.size(); i++) {
            stop = stops.get(i);
            if(stop.stopKey == selectedStop) {
                StringBuilder stringbuilder = new StringBuilder().append("<font color=\"#ffffff\"><b>").append(stop.stopName).append("<br>").append(stop.arrivalTime).append("</b></font>");
                String s;
                if(i != stops.size() - 1)
                    s = "<br><br>";
                else
                    s = "";
                alertmessagebuilder.append(stringbuilder.append(s).toString());
            } else {
                StringBuilder stringbuilder = new StringBuilder().append(stop.stopName).append("<br>").append(stop.arrivalTime);
                String s;
                if(i != stops.size() - 1)
                    s = "<br><br>";
                else
                    s = "";
                alertmessagebuilder.append(stringbuilder.append(s).toString());
            }
        }

        // The dialog uses the builder's context, which is the context passed in, so it must be
        // able to show a dialog, such as an Activity. The Close button just cancels the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(alertmessagebuilder.context);
        LayoutInflater inflater = (LayoutInflater)alertmessagebuilder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View plainalertlayout = inflater.inflate(R.layout.plain_alert_layout, null);
        TextView textview = (TextView)plainalertlayout.findViewById(R.id.PlainAlertText);
        textview.setText(Html.fromHtml(alertmessagebuilder.text));
        builder.setView(plainalertlayout).setNegativeButton("Close", new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int arg1)
            {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    public static boolean waitForInternet(final Context context, boolean showToast) {
        // Returns true if any network reported by ConnectivityManager is CONNECTED; a missing
        // manager or network list counts as offline. When offline with showToast set, the context
        // is cast to Activity to post the toast on the UI thread, so a non-Activity context throws
        // ClassCastException.
        boolean hasConnectivity = false;
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivity != null) {
            NetworkInfo info[] = connectivity.getAllNetworkInfo();
            if(info != null) {
                for(int i = 0; i < info.length; i++)
                    if(info[i].getState() == NetworkInfo.State.CONNECTED)
                        hasConnectivity = true;

            }
        }
        if(!hasConnectivity && showToast) {
            Activity activity = (Activity)context;
            activity.runOnUiThread(new Runnable() {

                @Override
                public final void run() {
                    Toast.makeText(context, "Waiting for internet connection...", Toast.LENGTH_SHORT).show();
                }

            });
        }
        return hasConnectivity;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Splits the minutes into hours and remaining minutes, with seconds fixed at zero. For
     * example, 135 becomes "2:15:00", and 1500 becomes "25:00:00" because hours do not wrap at 24.
     */
    public static String formatMinutes(int mins) {
        System.out.println("mins is " + mins);
        int hours = mins / 60;
        mins = mins % 60;
        String value = String.format("%d:%02d:%02d", hours, mins, 0);
        System.out.println("formatted mins is " + value);
        return value;
    }

    public static String currentDate(String format) {
        SimpleDateFormat simpledateformat = new SimpleDateFormat(format, Locale.US);
        return simpledateformat.format(new Date(System.currentTimeMillis()));
    }

    // Builds the auth header value by rearranging parts of the stored "Info" string around a random number.
    private static void buildAuthHeader(Preferences pref) {
        // The first and last characters of Info must be digits, and the string must be long enough
        // for both slices; otherwise parseInt or substring throws and authHeader stays null.
        // Example: Info "3abcdefgh2" gives "2" then "3", then "gh" (the two characters before the
        // last), then a random number below 99999, then "abc" (the three after the first).
        authHeader = null;
        Random rand = new Random();
        String info = pref.prefs.getString("Info", "");
        String nibble1 = info.substring(info.length() - 1) + info.substring(0, 1);
        nibble1 = nibble1 + info.substring(info.length() - Integer.parseInt(info.substring(info.length() - 1)) - 1, info.length() - 1);
        String value = nibble1 + rand.nextDouble() * 99999D;
        value = value + info.substring(1, Integer.parseInt(info.substring(0, 1)) + 1);
        // The header name is the fixed headerKey string, and the value gets a new random part on
        // every call.
        authHeader = new BasicHeader(headerKey, value);
    }

    /**
     * Adds one calendar day to now in the default time zone. Across a daylight saving change, the
     * result keeps the same wall-clock time.
     */
    public static String futureDate(String format) {
        SimpleDateFormat simpledateformat = new SimpleDateFormat(format, Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        calendar.add(Calendar.DATE, 1);
        return simpledateformat.format(calendar.getTime());
    }

    public static boolean checkInternet(Context context) {
        // Always shows the waiting toast when offline, so the context must be an Activity in that
        // case.
        return waitForInternet(context, true);
    }

    private static String headerKey = "U2hpdEJhbGxz";
    private static BasicHeader authHeader;

}
