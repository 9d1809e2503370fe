// Stand-in for the PayPal payments library's invoice item: name, id, unit price, total, quantity.
package com.paypal.android.MEP;

import java.math.BigDecimal;

public final class PayPalInvoiceItem {
    public String name;
    public String id;
    public BigDecimal unitPrice;
    public BigDecimal totalPrice;
    public int quantity;
}
