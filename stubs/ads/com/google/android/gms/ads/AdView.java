/*
 * Stand-in for Google Mobile Ads' banner view, which can't be had here. It works offline: loading
 * a request shows a plain placeholder where the banner goes.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setText("Publicidad");
    }
}
