/*
 * Root of the app's screens: every start, including returns from the background, passes the
 * activity to the analytics tracker.
 */
package com.eltetor.redditswipe;

import android.support.v7.app.AppCompatActivity;

import com.eltetor.redditswipe.analytics.AnalyticsTracker;

/**
 * The AppCompatActivity every screen of the app extends. Each start of a screen is reported to
 * analytics under the activity's class name.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();
        // The cast requires the application object to be a RedditApplication.
        AnalyticsTracker.getInstance((RedditApplication) getApplication()).trackScreen(this);
    }
}
