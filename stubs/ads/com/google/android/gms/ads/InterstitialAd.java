/*
 * Stand-in for Google Mobile Ads' full-screen interstitial, which can't be had here. It works
 * offline: a request loads at once, and show() puts up a plain placeholder dialog; closing it
 * calls the listener's onAdClosed().
 */
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class InterstitialAd {

    private final Context context;
    private AdListener adListener = new AdListener() {
    };
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        // Offline: no ad unit is asked for.
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** An ad shows once; the next one has to be loaded. */
    public void show() {
        // This shows a dialog even when nothing is loaded. The real ad shows nothing then.
        loaded = false;
        new AlertDialog.Builder(context)
                .setMessage("Publicidad")
                .setPositiveButton("Cerrar", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        adListener.onAdClosed();
                    }
                })
                .show();
    }
}
