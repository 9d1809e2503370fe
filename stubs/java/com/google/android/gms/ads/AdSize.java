// Stand-in for Google Mobile Ads' AdSize: g is the banner size the app asks for.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize g = new AdSize(320, 50);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
