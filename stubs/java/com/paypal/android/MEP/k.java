// Stand-in for the PayPal payments library's receiver: payee, amount, invoice, type and notes.
package com.paypal.android.MEP;

import java.math.BigDecimal;

public final class k {
    public String a;
    public BigDecimal b;
    public g c;
    public int d;
    public String e;
    public String f;
    public String g;
    public String h;
    public boolean i;
}
