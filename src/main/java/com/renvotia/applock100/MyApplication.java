/*
 * Holds one Google Analytics Tracker for the process, built on the first getDefaultTracker call.
 * The method is synchronized, so concurrent first calls still create only one.
 */
package com.renvotia.applock100;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MyApplication extends Application {

    private Tracker mTracker;

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("UA-applock100");
        }
        return mTracker;
    }
}
