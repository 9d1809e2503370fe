/*
 * Polls a remote message service and pops up at most one dialog for the next message. checkIfDue
 * compares the "LastMessageCheck" time stored in preferences with now and calls fetchNextMessage
 * once two or more minutes have passed. fetchNextMessage waits on a plain thread until
 * connectivity is reported, then runs FetchNextMessageTask, which builds a query from the location
 * and agency settings, calls the service and records the check time. The JSON reply becomes a
 * Message on the UI thread, and a dialog is shown only when its key is positive and its type is
 * not OLDKEYSTORE.
 */
package com.cylafen.transit.message;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cylafen.transit.alert.AlertHolder;
import com.cylafen.transit.alert.NegativeDismissListener;
import com.cylafen.transit.alert.PositiveDismissListener;
import com.cylafen.transit.goog.R;
import com.cylafen.transit.settings.Preferences;
import com.cylafen.transit.transaction.DeviceLevelChecker;
import com.cylafen.transit.util.ServiceUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public final class MessagePoller {

    Context context;
    Preferences settings;

    public MessagePoller(Context context, Preferences settings) {

        this.context = context;
        this.settings = settings;

    }

    public void checkIfDue() {

        // checks for the next message at most every two minutes

        long now = GregorianCalendar.getInstance().getTimeInMillis();

        // Fallback for a missing preference, set far in the past so the minute count comes out
        // huge and the first call always fetches.
        Calendar neverChecked = GregorianCalendar.getInstance();
        neverChecked.set(2000, Calendar.FEBRUARY, 1);

        // check the last time messages were checked
        long lastMessageCheck = settings.prefs.getLong("LastMessageCheck", neverChecked.getTimeInMillis());

        // returns minutes between now and lastMessageCheck
        long minutes = (now - lastMessageCheck) / 1000 / 60;

        System.out.println("Last message check was " + minutes + " minutes ago.");

        // Integer division truncates: a gap of 150,000 ms gives 2 minutes and fetches, while
        // 119,999 ms gives 1 and skips.
        if(minutes >= 2) {
            fetchNextMessage();
        }

    }
	
	public void fetchNextMessage() {
        new Thread() {
            public void run() {

                try {
                    // Retries every 10 seconds until ServiceUtils.waitForInternet returns true;
                    // any exception, including an interrupted sleep, is swallowed and ends the
                    // thread without fetching.
                    while(!ServiceUtils.waitForInternet(context, false)) {
                        sleep(10000);
                    }

                    // DeviceLevelChecker is built right after the task is started, not after it
                    // finishes, so the two run independently.
                    new FetchNextMessageTask().execute();

                    // now check levels after Transit!!
                    new DeviceLevelChecker(context, settings);

                }
                catch(Exception e) {}

            }
        }.start();
	}

    private final class FetchNextMessageTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... args) {

            // Stays empty when callService throws, so onPostExecute fails to parse it and falls
            // back to a default Message.
            String result = "";
            try {

                String svcUrl = "";
                svcUrl += "http://service.example/svc/MessageRest.svc/getNextMessage?";
                // The preferred coordinates replace the current ones whenever
                // getUsePreferredLocation is true; the same choice is made for longitude.
                svcUrl += "_lat=" + (!settings.getUsePreferredLocation() ? settings.getLatitude() : settings.getPreferredLatitude());
                svcUrl += "&_long=" + (!settings.getUsePreferredLocation() ? settings.getLongitude() : settings.getPreferredLongitude());
                svcUrl += "&_agencygroup=" + settings.getAgencyGroup();

                // _notype is 1 when agency alerts are not shown, else 0
                svcUrl += "&_notype=" + (!settings.getShowAgencyAlerts() ? 1 : 0);

                result = ServiceUtils.callService(svcUrl, "getNextMessage", ServiceUtils.getAndroidId(context), settings);

                // Inside the try and after callService, so the time is saved only on a successful
                // call; after a failure the old time stays and the next checkIfDue call retries.
                settings.prefs.edit().putLong("LastMessageCheck", GregorianCalendar.getInstance().getTimeInMillis()).commit();

            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;

        }

        @Override
        protected void onPostExecute(String result) {

            // Kept as is when the JSON is missing or malformed; its messageKey then decides
            // whether anything is shown.
            Message nextMessage = new Message();

            try {
                JSONObject messageObj = new JSONObject(result);
                nextMessage = Message.fromJson(messageObj);
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            // show latest message
            this.displayMessage(nextMessage);

        }

        private void displayMessage(Message message) {
            // Only a positive key leads to a dialog; anything else just logs.
            if(message.messageKey > 0) {
                try {
                    // OLDKEYSTORE messages are not shown
                    if(!message.type.equalsIgnoreCase("OLDKEYSTORE")) {
                        AlertHolder holder = new AlertHolder(context, message, settings, message.messageKey);

                        AlertDialog.Builder builder = new AlertDialog.Builder(holder.context);
                        View messageLayout = ((LayoutInflater) holder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                .inflate(R.layout.message_layout, null);

                        if(!holder.message.header.trim().equals("")) {
                            TextView headerText = (TextView) messageLayout.findViewById(R.id.AlertMessageHeaderText);
                            headerText.setVisibility(View.VISIBLE);
                            headerText.setText(holder.message.header);
                            // Color.parseColor throws on an unrecognised colour string, which the
                            // catch below absorbs, so no dialog appears.
                            headerText.setTextColor(Color.parseColor(holder.message.headerTextColor));
                            headerText.setBackgroundColor(Color.parseColor(holder.message.headerBackgroundColor));
                        }

                        TextView messageText = (TextView) messageLayout.findViewById(R.id.AlertMessageText);
                        // Newlines become <br> because Html.fromHtml treats a raw newline as
                        // ordinary whitespace; "A\nB" becomes "A<br>B".
                        messageText.setText(Html.fromHtml(holder.message.message.trim().replace("\n", "<br>")));
                        messageText.setMovementMethod(LinkMovementMethod.getInstance());

                        TextView dateText = (TextView) messageLayout.findViewById(R.id.AlertMessageDateText);
                        dateText.setText(holder.message.timeText);

                        builder.setView(messageLayout);

                        // The dialog cannot be cancelled, so the chosen Dismiss listener is the
                        // only way to close it.
                        if(holder.messageKey > 0) {
                            builder.setCancelable(false).setNegativeButton("Dismiss", new NegativeDismissListener(holder));
                        } else {
                            builder.setCancelable(false).setPositiveButton("Dismiss", new PositiveDismissListener(holder));
                        }

                        builder.create().show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                System.out.println("No message. No popup.");
            }
        }
    }

}
