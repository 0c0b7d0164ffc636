/*
 * Stand-in for Google Mobile Ads' AdView (com.google.android.gms.ads), which no open registry
 * serves. Inflatable from a layout; loadAd does nothing and no ad is shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
