// Stand-in for the PayPal payments library's checkout activity: no payment is made. Checkout
// answers unpaid (RESULT_CANCELED) unless a test's own call to setNextResult has set another result.
package com.paypal.android.MEP;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayPalActivity extends Activity {
    /** Set while the library is up. */
    public static PayPal library;

    private static int nextResult = RESULT_CANCELED;
    private static String nextPayKey;

    /** For tests only: the result of the next checkout, consumed by it. */
    public static void setNextResult(int resultCode, String payKey) {
        nextResult = resultCode;
        nextPayKey = payKey;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Shows no checkout and finishes at once with the preset result; PayPal's activity takes
        // the buyer through payment.
        super.onCreate(savedInstanceState);
        setTitle("PayPal");
        Intent data = new Intent();
        if (nextResult == RESULT_OK) {
            data.putExtra("com.paypal.android.PAY_KEY", nextPayKey);
        }
        setResult(nextResult, data);
        nextResult = RESULT_CANCELED;
        nextPayKey = null;
        finish();
    }
}
