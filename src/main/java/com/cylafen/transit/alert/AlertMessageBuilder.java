/*
 * Accumulates alert text by repeated string concatenation, starting from an empty string, and
 * keeps the context the finished dialog is built from.
 */
package com.cylafen.transit.alert;

import android.content.Context;

public final class AlertMessageBuilder {

    public AlertMessageBuilder(Context context) {
        text = "";
        this.context = context;
    }

    public final void append(String text) {
        this.text = this.text + text;
    }

    public String text;
    public Context context;

}
