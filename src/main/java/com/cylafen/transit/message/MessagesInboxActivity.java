/*
 * Shows an inbox screen that lists every message returned by the service. onCreate works out the
 * effective latitude and longitude; if either is "999" it shows a notice whose only button
 * restarts the app at SplashActivity, and otherwise it shows a progress dialog and starts a thread
 * that waits for connectivity before running LoadMessagesTask. The task calls fetchInbox off the
 * UI thread, parses the reply into Message objects while dropping OLDKEYSTORE ones, dismisses the
 * progress dialog and passes the list to displayMessages, which adds one inflated row per message
 * to the Messages table. progressDialog is shared between onCreate and the task and must be set
 * before the task runs.
 */
package com.cylafen.transit.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylafen.transit.activity.SplashActivity;
import com.cylafen.transit.goog.R;
import com.cylafen.transit.settings.Preferences;
import com.cylafen.transit.util.ServiceUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesInboxActivity extends Activity {

    /**
     * Assigned only on the normal path of onCreate, which is also the only path that starts the
     * task that dismisses it.
     */
    private ProgressDialog progressDialog = null;

    private Preferences settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // set content view from XML resource
        setContentView(R.layout.messages_layout);
        setTitle("Inbox");

        getActionBar().setDisplayHomeAsUpEnabled(true);

        ImageView imageView = (ImageView) findViewById(android.R.id.home);
        // Sets only the right padding of the Up icon to 8 pixels and keeps the other three sides.
        imageView.setPadding(imageView.getPaddingLeft(), imageView.getPaddingTop(), 8, imageView.getPaddingBottom());

        // get settings
        settings = new Preferences(this);

        // "999" marks missing location data
        if((!settings.getUsePreferredLocation() ? settings.getLatitude() : settings.getPreferredLatitude()).equals("999")
                || (!settings.getUsePreferredLocation() ? settings.getLongitude() : settings.getPreferredLongitude()).equals("999")) {

            // show info message
            System.out.println("The lat or lon is returning 999");

            // Preferred coordinates are used when getUsePreferredLocation is true, otherwise the
            // current ones; both are compared as strings.
            final AlertDialog.Builder builder = new AlertDialog.Builder(MessagesInboxActivity.this);

            LayoutInflater messageLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View messageLayout = messageLayoutInflater.inflate(R.layout.message_layout, null);

            TextView headerText = (TextView) messageLayout.findViewById(R.id.AlertMessageHeaderText);
            headerText.setVisibility(View.VISIBLE);
            headerText.setText("Notice");
            // "WHITE" is one of the colour names Color.parseColor accepts.
            headerText.setTextColor(Color.parseColor("WHITE"));
            headerText.setBackgroundColor(Color.parseColor("#ff7e00"));

            // Written as HTML so that Html.fromHtml below renders the line breaks, bold text, font
            // colour and mail link.
            String contentString = "A problem has been detected:<br><br>";
            contentString += "1. You have tried to apply a filter without valid location data.<br><br>";
            contentString += "2. You have cleared the Transit! data.<br><br>";
            contentString += "3. The Transit! data has been cleared by an external application.<br><br>";
            contentString += "This application cannot function correctly without this information, so this data will need to be refreshed.<br><br>";
            contentString += "<font color=\"WHITE\"><b>You must press the Refresh Now button below to refresh this information to continue using this application.</b></font><br><br>";
            contentString += "If you know the cause of this, please keep this in mind for future reference. If this is a concern for you, " +
                    "<a href=\"mailto:developer@app.example?subject=Transit! Data Being Cleared\">contact the developer</a>.";

            TextView messageText = (TextView) messageLayout.findViewById(R.id.AlertMessageText);
            messageText.setText(Html.fromHtml(contentString));
            messageText.setMovementMethod(LinkMovementMethod.getInstance());

            // Only a "Refresh Now" button is added and cancelable is left at its default, so the
            // notice can also be dismissed without restarting.
            builder.setView(messageLayout)
                    .setNegativeButton("Refresh Now", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Need to restart entire app in this case
                            Intent i = new Intent(getApplicationContext(), SplashActivity.class);
                            // CLEAR_TOP with NEW_TASK starts SplashActivity afresh, and finish
                            // removes this inbox so that Back does not return to it.
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            finish();
                        }
                    });


            builder.create().show();
        }
        else {

            // Indeterminate spinner with an empty title, shown before the thread starts and closed
            // in LoadMessagesTask.onPostExecute.
            progressDialog = ProgressDialog.show(this,"","Retrieving Messages",true);
            Thread messageThread = new Thread() {
                public void run() {

                    try {
                        // Polls ServiceUtils.checkInternet every 10 seconds; an exception, such as
                        // an interrupted sleep, ends the thread silently and the spinner stays up.
                        while(!ServiceUtils.checkInternet(MessagesInboxActivity.this)) {
                            sleep(10000);
                        }
                        new LoadMessagesTask().execute();
                    }
                    catch(Exception e) {}

                }
            };
            messageThread.start();

        }

	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.messages_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the Up button acts, by closing the screen; true is returned for every item, whether
        // handled or not.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return true;

    }

    /**
     * Runs on the task's background thread and returns an empty string when callService throws
     * IOException; unlike the next-message query, it sends no _notype flag.
     */
    private String fetchInbox() {

        String result = "";

        try {
            String svcUrl = "";
            svcUrl += "http://service.example/svc/MessageRest.svc/getInboxMessages?";
            svcUrl += "_lat=" + (!settings.getUsePreferredLocation() ? settings.getLatitude() : settings.getPreferredLatitude());
            svcUrl += "&_long=" + (!settings.getUsePreferredLocation() ? settings.getLongitude() : settings.getPreferredLongitude());
            svcUrl += "&_agencygroup=" + settings.getAgencyGroup();

            result = ServiceUtils.callService(svcUrl, "getInboxMessages", ServiceUtils.getAndroidId(this), settings);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Declared with a raw AsyncTask, so the argument and result are plain Objects and the result
     * is cast back to String in onPostExecute.
     */
    final class LoadMessagesTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] voids) {
            return fetchInbox();
        }

        @Override
        protected void onPostExecute(Object param) {

            String messagesJson = (String) param;

            // Messages parsed before a JSONException or ParseException stay in the list, so a
            // reply that fails partway through still shows its earlier entries.
            JSONArray messagesArray = new JSONArray();

            List<Message> messages = new ArrayList<Message>();

            try {
                messagesArray = ServiceUtils.parseJsonArray(messagesJson);

                for (int i = 0; i < messagesArray.length(); i++) {
                    JSONObject messageObj = messagesArray.getJSONObject(i);

                    Message message = Message.fromJson(messageObj);

                    if (!message.type.equalsIgnoreCase("OLDKEYSTORE")) {
                        messages.add(message);
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            catch (ParseException e) {
                e.printStackTrace();
            }

            // Reached whether or not parsing succeeded, because both checked exceptions are caught
            // above.
            progressDialog.dismiss();

            // show all messages
            displayMessages(messages);
        }

    }
	
	/**
	 * Appends rows to the Messages table without clearing it first; the list is expected to have
	 * been filtered already.
	 */
	public final void displayMessages(List<Message> messages) {

	    TableLayout messagesLayout = (TableLayout) findViewById(R.id.Messages);

        for(int i = 0; i < messages.size(); i++) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View outerView = inflater.inflate(R.layout.message, null);

            Message message = messages.get(i);
            TextView messageKey = (TextView) outerView.findViewById(R.id.MessageKey);
            // The key is written as text into the row, so key 42 appears as "42".
            messageKey.setText(Integer.toString(message.messageKey));

            // The header view is made visible and coloured only for a header that is not blank;
            // otherwise its visibility stays as the layout defines it.
            if(!message.header.trim().equals("")) {
                TextView headerText = (TextView) outerView.findViewById(R.id.MessageHeaderText);
                headerText.setVisibility(View.VISIBLE);
                headerText.setText(message.header);
                headerText.setTextColor(Color.parseColor(message.headerTextColor));
                headerText.setBackgroundColor(Color.parseColor(message.headerBackgroundColor));
            }

            TextView messageText = (TextView) outerView.findViewById(R.id.MessageText);
            // Newlines are turned into <br> before HTML rendering so that line breaks survive;
            // "A\nB" becomes "A<br>B".
            messageText.setText(Html.fromHtml(message.message.trim().replace("\n", "<br>")));
            messageText.setMovementMethod(LinkMovementMethod.getInstance());

            TextView messageDateText = (TextView) outerView.findViewById(R.id.MessageDateText);
            // The pattern produces the full month name, day, year, 12-hour time with AM/PM and the
            // time zone name.
            messageDateText.setText(ServiceUtils.formatTime(message.timeCreated, "MMMM d, yyyy h:mm a zzz"));

            TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            messagesLayout.addView(outerView, layoutParams);
        }

        // Also reached when the fetch or parse failed and left the list empty.
        if(messages.size() == 0) {
            Toast.makeText(this, "No messages.", Toast.LENGTH_LONG).show();
        }

	}

}
