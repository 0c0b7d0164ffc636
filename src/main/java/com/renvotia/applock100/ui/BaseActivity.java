/*
 * Screens extend it to share ad loading and a one-button message dialog. Nothing here runs in a
 * lifecycle callback, so each screen calls what it needs.
 */
package com.renvotia.applock100.ui;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The screens' common parent: banner and interstitial ads, and a plain message dialog.
 */
public class BaseActivity extends AppCompatActivity {

    private InterstitialAd interstitialAd;

    public void loadBannerAds(AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Each call replaces the interstitial with a new one and requests an ad for it.
     */
    public void initAds() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.loadAd(new AdRequest.Builder().build());
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * The OK button has no listener, so it only dismisses the dialog.
     */
    public void showDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
