// Stand-in for the PayPal payments library's checkout data: currency, receivers, and two notes.
package com.paypal.android.MEP;

import java.util.ArrayList;

public final class f {
    public String a;
    public ArrayList<k> b = new ArrayList<k>();
    public String c;
    public String d;
}
