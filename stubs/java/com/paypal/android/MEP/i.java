// Stand-in for the PayPal payments library's payment: currency, payee, amount, invoice, type and notes.
package com.paypal.android.MEP;

import java.math.BigDecimal;

public final class i {
    public String a;
    public String b;
    public BigDecimal c;
    public g d;
    public int e;
    public String f;
    public String g;
    public String h;
    public String i;
    public String j;
}
