// Stand-in for the PayPal payments library's payment: currency, payee, amount, invoice, type and notes.
package com.paypal.android.MEP;

import java.math.BigDecimal;

public final class PayPalPayment {
    public String currencyType;
    public String recipient;
    public BigDecimal subtotal;
    public PayPalInvoiceData invoiceData;
    public int paymentType;
    public String paymentSubtype;
    public String customID;
    public String merchantName;
    public String ipnUrl;
    public String memo;
}
