package com.eltetor.redditswipe.analytics;

import android.app.Activity;

import com.google.android.gms.b.g;
import com.google.android.gms.b.h;
import com.google.android.gms.b.m;
import com.eltetor.redditswipe.RedditApplication;

/**
 * Single instance per process. The application from the first getInstance call is kept and later
 * arguments are ignored.
 */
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


    public void trackScreen(Activity activity) {
        m mTracker = application.getTracker(RedditApplication.TrackerName.APP_TRACKER);
        mTracker.a(activity.getClass().getSimpleName());
        mTracker.a(new g().a());
    }

    public void trackEvent(Event event) {
        m mTracker = application.getTracker(RedditApplication.TrackerName.APP_TRACKER);
        h hit = new h()
                .a(event.getCategory())
                .b(event.getAction());

        // Label and value are added only when set; a null field leaves them out of the hit.
        if (event.getLabel() != null) {
            hit.c(event.getLabel());
        }

        if(event.getValue() != null) {
            hit.a(event.getValue().longValue());
        }

        mTracker.a(hit.a());
    }
}
