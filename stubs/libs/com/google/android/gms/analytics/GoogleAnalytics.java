/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), written for this app's calls
 * only. The real service sends hits to an outside server; this one sends nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Gives out trackers. One instance per process.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * configResId names the tracker's configuration; it is not read.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
