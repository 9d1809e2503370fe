/*
 * Delays autocomplete filtering so that quick typing triggers one lookup instead of one per
 * keystroke. Each filtering request replaces the pending message in a Handler, and when the delay
 * runs out the stored text and key code go to the base class's filtering.
 */
package com.cylafen.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class DelayedAutoCompleteTextView extends AutoCompleteTextView {
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            // Calls the base class directly, because calling this class's own performFiltering
            // would queue the message again and never filter.
            DelayedAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    public DelayedAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Debounces filtering: only the last request within 750 ms is run.
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        this.handler.removeMessages(0);
        // The key code travels in arg1 and the text in obj, the same slots handleMessage reads
        // back.
        this.handler.sendMessageDelayed(this.handler.obtainMessage(0, keyCode, 0, text), 750L);
    }
}
