// Stand-in for the PayPal payments library's checkout data: currency, receivers, and two notes.
package com.paypal.android.MEP;

import java.util.ArrayList;

public final class PayPalAdvancedPayment {
    public String currencyType;
    public ArrayList<PayPalReceiverDetails> receivers = new ArrayList<PayPalReceiverDetails>();
    public String ipnUrl;
    public String memo;
}
