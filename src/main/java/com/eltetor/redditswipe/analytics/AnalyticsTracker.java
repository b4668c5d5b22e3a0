/*
 * Sends screen views and usage events to the app tracker held by RedditApplication. A single
 * instance is created on the first getInstance call and keeps that call's application; arguments
 * to later calls are ignored.
 */
package com.eltetor.redditswipe.analytics;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.Tracker;
import com.eltetor.redditswipe.RedditApplication;

public class AnalyticsTracker {

    private static AnalyticsTracker instance;

    private RedditApplication application;

    private AnalyticsTracker(RedditApplication application) {
        this.application = application;
    }

    public static AnalyticsTracker getInstance(RedditApplication application) {
        if (instance == null) {
            instance = new AnalyticsTracker(application);
        }
        return instance;
    }


    /**
     * The screen name is the activity's simple class name, so all screens of one activity class
     * share a name.
     */
    public void trackScreen(Activity activity) {
        Tracker mTracker = application.getTracker(RedditApplication.TrackerName.APP_TRACKER);
        mTracker.setScreenName(activity.getClass().getSimpleName());
        mTracker.send(new ScreenViewBuilder().build());
    }

    public void trackEvent(Event event) {
        Tracker mTracker = application.getTracker(RedditApplication.TrackerName.APP_TRACKER);
        EventBuilder hit = new EventBuilder()
                .setCategory(event.getCategory())
                .setAction(event.getAction());

        // Label and value are optional in the hit, and a null leaves each one out.
        if (event.getLabel() != null) {
            hit.setLabel(event.getLabel());
        }

        if(event.getValue() != null) {
            hit.setValue(event.getValue().longValue());
        }

        mTracker.send(hit.build());
    }
}
