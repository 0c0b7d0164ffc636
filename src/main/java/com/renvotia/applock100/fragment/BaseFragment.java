/*
 * Common parent of fragments that show a banner: initBannerAds requests an ad with a default
 * request into the given AdView.
 */
package com.renvotia.applock100.fragment;

import android.support.v4.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class BaseFragment extends Fragment {

    public void initBannerAds(AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
    }
}
