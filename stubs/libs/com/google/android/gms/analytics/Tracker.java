/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), written for this app's calls
 * only. The real service sends hits to an outside server; this one only logs them.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Logs each hit with the current screen name (tag "Tracker", debug level) and sends nothing.
 */
public class Tracker {

    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d("Tracker", "screen " + screenName + ": " + hit);
    }
}
