// Stand-in for the PayPal payments library's entry object: it starts up locally, gives a plain
// checkout button and the Intent of the checkout activity stand-in.
package com.paypal.android.MEP;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class e {
    private static e instance;

    /** Whether the library is up. */
    public Boolean a = Boolean.FALSE;
    private final Context context;
    private String locale;

    private e(Context context) {
        this.context = context;
    }

    public static e a() {
        return instance;
    }

    public static e a(Context context, String appId) {
        instance = new e(context.getApplicationContext());
        instance.a = Boolean.TRUE;
        PayPalActivity.c = instance;
        return instance;
    }

    public void a(String locale) {
        this.locale = locale;
    }

    public void q() {
    }

    public void r() {
    }

    public void s() {
    }

    public a_2 a(Activity activity) {
        return new a_2(activity);
    }

    public Intent a(f checkout, Context context) {
        Intent intent = new Intent(context, PayPalActivity.class);
        intent.putExtra("Amount", checkout.b.isEmpty() ? "0.00" : checkout.b.get(0).b.toPlainString());
        intent.putExtra("Currency", checkout.a);
        return intent;
    }
}
