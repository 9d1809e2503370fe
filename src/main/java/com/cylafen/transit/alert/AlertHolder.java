/*
 * Bundles a context, a message, the message's integer key and the app preferences into one mutable
 * holder. The constructor sets every field, and nothing here reads or changes them later.
 */
package com.cylafen.transit.alert;

import android.content.Context;

import com.cylafen.transit.message.Message;
import com.cylafen.transit.settings.Preferences;

public final class AlertHolder {

    public AlertHolder(Context context, Message message, Preferences preferences,
            int messageKey) {
        this.context = context;
        this.message = message;
        this.preferences = preferences;
        this.messageKey = messageKey;
    }

    public Context context;
    public Message message;
    public int messageKey;
    Preferences preferences;

}
