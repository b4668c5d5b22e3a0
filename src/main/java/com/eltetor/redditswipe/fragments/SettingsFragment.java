package com.eltetor.redditswipe.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.eltetor.redditswipe.R;
import com.eltetor.redditswipe.RedditApplication;
import com.eltetor.redditswipe.analytics.AnalyticsTracker;
import com.eltetor.redditswipe.analytics.Event;
import com.eltetor.redditswipe.services.MessagesService;

public class SettingsFragment extends android.support.v4.e.a implements SharedPreferences.OnSharedPreferenceChangeListener {

    private boolean listening = false;

    @Override
    public void a(Activity activity) {
        super.a(activity);

        // Log to analytics
        Event event = new Event(Event.ANALYTICS_EVENTS.SETTINGS);
        // Tracked every time the fragment is attached, before the settings are loaded.
        AnalyticsTracker.getInstance((RedditApplication) activity.getApplication()).trackEvent(event);
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        c(true);
        a(R.xml.settings);
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        super.a(menu, inflater);
    }

    /**
     * Acts only while listening is true, which is set in s() and cleared in t().
     */
    protected void trackScreen(String screenName) {
        if (listening && j() != null && j() instanceof android.support.v7.app.e
                && ((android.support.v7.app.e) j()).g() != null) {
            ((android.support.v7.app.e) j()).g().a(screenName);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Reset the notifications alarm
        if (key.equals("check_messages_frequency")) {
            // Just call into the messages service to start again
            android.support.v4.app.j activity = j();
            // Only a change to check_messages_frequency restarts the messages alarm, and the
            // restart is skipped when j() returns null.
            if (activity != null) {
                MessagesService.startAlarm(activity);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void s() {
        super.s();

        listening = true;

        trackScreen("settings");

        // Registered here and unregistered in t(), so preference changes are handled only between
        // the two calls.
        a().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void t() {
        super.t();

        listening = false;

        a().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

}
