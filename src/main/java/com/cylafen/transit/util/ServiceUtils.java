package com.cylafen.transit.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

    public static double formatDistance(double distance, String format, Preferences pref) {
        DecimalFormat decimalformat = new DecimalFormat(format, new DecimalFormatSymbols(Locale.US));
        if(pref.getMeasurement() == 1)
            distance *= 1.6100000000000001D;
        double value;
        try {
            value = Double.valueOf(decimalformat.format(distance)).doubleValue();
        }
        catch(Exception exception) {
            value = Double.valueOf(decimalformat.format(distance).replace(',', '.')).doubleValue();
        }
        return value;
    }

    public static AdRequest buildAdRequest(Preferences pref) {
        AdRequest.Builder builder = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        Location location = new Location("gps");
        location.setLatitude(Double.parseDouble(!pref.getUsePreferredLocation() ? pref.getLatitude() : pref.getPreferredLatitude()));
        location.setLongitude(Double.parseDouble(!pref.getUsePreferredLocation() ? pref.getLongitude() : pref.getPreferredLongitude()));
        return builder.setLocation(location).build();
    }

    public static String formatTwoDecimals(double amount) {
        return String.format("%.2f", new Object[] {
            Double.valueOf(amount)
        });
    }

    public static String formatNumber(int number) {
        return NumberFormat.getNumberInstance(Locale.US).format(number);
    }

    // Shifts the value back 1969 years and adds an hour when daylight saving time is in effect at
    // that time.
    public static String formatTime(long ticks, String format) {
        String dateString = "N/A";
        if(ticks != 0L) {
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            calendar.setTimeInMillis(ticks);
            calendar.add(1, -1969);
            if(TimeZone.getDefault().inDaylightTime(calendar.getTime()))
                calendar.add(10, 1);
            SimpleDateFormat simpledateformat = new SimpleDateFormat(format, Locale.US);
            dateString = simpledateformat.format(calendar.getTime());
        }
        return dateString;
    }

    public static String getAndroidId(Context context) {
        return android.provider.Settings.Secure.getString(context.getContentResolver(), "android_id");
    }

    public static String createTransaction(String device, Preferences pref, String items, String paymentId, String paymentMethod, String note)
        throws IOException
    {
        String rtn = null;
        try {
            String url = "http://api.example/svc/TransactionRest.svc/createTransaction";
            System.out.println((new StringBuilder()).append("create transaction service call: ").append(url).toString());
            DefaultHttpClient defaulthttpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(url);
            httpget.addHeader("Device", device);
            buildAuthHeader(pref);
            httpget.addHeader(authHeader);
            httpget.addHeader("Items", items);
            httpget.addHeader("PaymentId", paymentId);
            httpget.addHeader("PaymentMethod", paymentMethod);
            httpget.addHeader("Note", note);
            HttpResponse httpresponse = defaulthttpclient.execute(httpget);
            BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(httpresponse.getEntity().getContent(), "UTF-8"));
            rtn = bufferedreader.readLine();
            System.out.println((new StringBuilder()).append("create transaction response: ").append(rtn).toString());
            return rtn;
        }
        catch(Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public static String convertDate(String date, String format1, String format2)
        throws ParseException
    {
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
        String rtn = null;
        try {
            System.out.println((new StringBuilder()).append("service call: ").append(url).toString());
            DefaultHttpClient defaulthttpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(url);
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
            rtn = bufferedreader.readLine();
            System.out.println((new StringBuilder()).append("get response: ").append(rtn).toString());
            return rtn;
        }
        catch(Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public static org.json.JSONArray parseJsonArray(String result)
        throws JSONException, ParseException
    {
        return new JSONArray(result);
    }

    public static void showRouteAlerts(final Context context, List<TripStop> stops, int selectedStop) {
        AlertMessageBuilder alertmessagebuilder = new AlertMessageBuilder(context);
        TripStop stop;
        for(int i = 0; i < stops.size(); i++) {
            stop = stops.get(i);
            if(stop.stopKey == selectedStop) {
                StringBuilder stringbuilder = (new StringBuilder()).append("<font color=\"#ffffff\"><b>").append(stop.stopName).append("<br>").append(stop.arrivalTime).append("</b></font>");
                String s;
                if(i != stops.size() - 1)
                    s = "<br><br>";
                else
                    s = "";
                alertmessagebuilder.append(stringbuilder.append(s).toString());
            } else {
                StringBuilder stringbuilder1 = (new StringBuilder()).append(stop.stopName).append("<br>").append(stop.arrivalTime);
                String s1;
                if(i != stops.size() - 1)
                    s1 = "<br><br>";
                else
                    s1 = "";
                alertmessagebuilder.append(stringbuilder1.append(s1).toString());
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(alertmessagebuilder.context);
        LayoutInflater inflater = (LayoutInflater)alertmessagebuilder.context.getSystemService("layout_inflater");
        View plainalertlayout = inflater.inflate(R.layout.plain_alert_layout, null);
        TextView textview = (TextView)plainalertlayout.findViewById(R.id.PlainAlertText);
        textview.setText(Html.fromHtml(alertmessagebuilder.text));
        builder.setView(plainalertlayout).setNegativeButton("Close", new android.content.DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int arg1)
            {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    public static boolean waitForInternet(final Context context, boolean showToast) {
        boolean hasConnectivity = false;
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService("connectivity");
        if(connectivity != null) {
            NetworkInfo info[] = connectivity.getAllNetworkInfo();
            if(info != null) {
                for(int i = 0; i < info.length; i++)
                    if(info[i].getState() == android.net.NetworkInfo.State.CONNECTED)
                        hasConnectivity = true;

            }
        }
        if(!hasConnectivity && showToast) {
            Activity activity = (Activity)context;
            activity.runOnUiThread(new Runnable() {

                @Override
                public final void run() {
                    Toast.makeText(context, "Waiting for internet connection...", 0).show();
                }

            });
        }
        return hasConnectivity;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static String formatMinutes(int mins) {
        System.out.println((new StringBuilder()).append("mins is ").append(mins).toString());
        int hours = mins / 60;
        mins = mins % 60;
        String value = String.format("%d:%02d:%02d", new Object[] {
            Integer.valueOf(hours), Integer.valueOf(mins), Integer.valueOf(0)
        });
        System.out.println((new StringBuilder()).append("formatted mins is ").append(value).toString());
        return value;
    }

    public static String currentDate(String format) {
        SimpleDateFormat simpledateformat = new SimpleDateFormat(format, Locale.US);
        return simpledateformat.format(new Date(System.currentTimeMillis()));
    }

    // Builds the auth header value by rearranging parts of the stored "Info" string around a random number.
    private static void buildAuthHeader(com.cylafen.transit.settings.Preferences pref) {
        authHeader = null;
        Random rand = new Random();
        String info = pref.prefs.getString("Info", "");
        String nibble1 = info.substring(info.length() - 1) + info.substring(0, 1);
        nibble1 = nibble1 + info.substring(info.length() - Integer.parseInt(info.substring(info.length() - 1)) - 1, info.length() - 1);
        String value = nibble1 + (new StringBuilder()).append(rand.nextDouble() * 99999D).append("").toString();
        value = value + info.substring(1, Integer.parseInt(info.substring(0, 1)) + 1);
        authHeader = new BasicHeader(headerKey, value);
    }

    public static String futureDate(String format) {
        SimpleDateFormat simpledateformat = new SimpleDateFormat(format, Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        calendar.add(5, 1);
        return simpledateformat.format(calendar.getTime());
    }

    public static boolean checkInternet(Context context) {
        return waitForInternet(context, true);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String headerKey = "U2hpdEJhbGxz";
    private static BasicHeader authHeader;

}
