// Stand-in for the PayPal payments library's entry object: it starts up locally, gives a plain
// checkout button and the Intent of the checkout activity stand-in.
package com.paypal.android.MEP;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class PayPal {
    private static PayPal instance;

    /** Whether the library is up. */
    public Boolean libraryInitialized = Boolean.FALSE;
    private final Context context;
    private String language;

    private PayPal(Context context) {
        this.context = context;
    }

    public static PayPal getInstance() {
        return instance;
    }

    public static PayPal initWithAppID(Context context, String appId) {
        instance = new PayPal(context.getApplicationContext());
        instance.libraryInitialized = Boolean.TRUE;
        PayPalActivity.library = instance;
        return instance;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void q() {
    }

    public void r() {
    }

    public void s() {
    }

    public CheckoutButton getCheckoutButton(Activity activity) {
        return new CheckoutButton(activity);
    }

    public Intent checkout(PayPalAdvancedPayment payment, Context context) {
        Intent intent = new Intent(context, PayPalActivity.class);
        intent.putExtra("Amount", payment.receivers.isEmpty() ? "0.00" : payment.receivers.get(0).subtotal.toPlainString());
        intent.putExtra("Currency", payment.currencyType);
        return intent;
    }
}
