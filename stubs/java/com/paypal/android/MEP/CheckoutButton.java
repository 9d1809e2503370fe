// Stand-in for the PayPal payments library's checkout button: a plain blue button.
package com.paypal.android.MEP;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;

public final class CheckoutButton extends Button {
    public CheckoutButton(Context context) {
        super(context);
        setText("Pay with PayPal");
        setBackgroundColor(Color.rgb(0, 48, 135));
        setTextColor(Color.WHITE);
    }
}
