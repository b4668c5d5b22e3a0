/*
 * Keeps one Google Analytics tracker per TrackerName, creating the APP_TRACKER from the
 * global_tracker XML on first request; getTracker is synchronized so concurrent first calls build
 * it only once, and names without a tracker return null.
 */
package com.eltetor.redditswipe;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class RedditApplication extends Application {

	public enum TrackerName {
		APP_TRACKER,
	}

	HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

	public synchronized Tracker getTracker(TrackerName trackerId) {
	    if (!trackers.containsKey(trackerId) && trackerId == TrackerName.APP_TRACKER) {
	      Tracker t = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
	      trackers.put(trackerId, t);
	    }
	    return trackers.get(trackerId);
	  }
}
