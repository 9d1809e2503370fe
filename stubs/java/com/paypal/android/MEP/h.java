// Stand-in for the PayPal payments library's invoice item: name, id, unit price, total, quantity.
package com.paypal.android.MEP;

import java.math.BigDecimal;

public final class h {
    public String a;
    public String b;
    public BigDecimal c;
    public BigDecimal d;
    public int e;
}
