// Stand-in for the PayPal payments library's invoice: its items.
package com.paypal.android.MEP;

import java.util.ArrayList;

public final class PayPalInvoiceData {
    public ArrayList<PayPalInvoiceItem> invoiceItems = new ArrayList<PayPalInvoiceItem>();
}
