// Stand-in for Google Mobile Ads' AdListener. a() is the loaded callback under its other name: by
// default it hands on to onAdLoaded(), so one body serves both.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void a() {
        onAdLoaded();
    }
}
