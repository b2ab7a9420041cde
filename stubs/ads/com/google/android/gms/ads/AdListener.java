/*
 * Stand-in for Google Mobile Ads' AdListener, which can't be had here: the one callback the app
 * overrides, called by the InterstitialAd stand-in when its placeholder is closed.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
