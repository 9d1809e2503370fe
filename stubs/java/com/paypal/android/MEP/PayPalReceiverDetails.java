// Stand-in for the PayPal payments library's receiver: payee, amount, invoice, type and notes.
package com.paypal.android.MEP;

import java.math.BigDecimal;

public final class PayPalReceiverDetails {
    public String recipient;
    public BigDecimal subtotal;
    public PayPalInvoiceData invoiceData;
    public int paymentType;
    public String paymentSubtype;
    public String description;
    public String customID;
    public String merchantName;
    public boolean isPrimary;
}
