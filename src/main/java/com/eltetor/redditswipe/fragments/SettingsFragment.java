package com.eltetor.redditswipe.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.Menu;
import android.view.MenuInflater;

import com.eltetor.redditswipe.R;
import com.eltetor.redditswipe.RedditApplication;
import com.eltetor.redditswipe.analytics.AnalyticsTracker;
import com.eltetor.redditswipe.analytics.Event;
import com.eltetor.redditswipe.services.MessagesService;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private boolean listening = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Log to analytics
        Event event = new Event(Event.ANALYTICS_EVENTS.SETTINGS);
        // Tracked every time the fragment is attached, before the settings are loaded.
        AnalyticsTracker.getInstance((RedditApplication) activity.getApplication()).trackEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Acts only while listening is true, which is set in onResume() and cleared in onPause().
     */
    protected void setTitle(String title) {
        if (listening && getActivity() != null && getActivity() instanceof AppCompatActivity
                && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Reset the notifications alarm
        if (key.equals("check_messages_frequency")) {
            // Just call into the messages service to start again
            FragmentActivity activity = getActivity();
            // Only a change to check_messages_frequency restarts the messages alarm, and the
            // restart is skipped when getActivity() returns null.
            if (activity != null) {
                MessagesService.startAlarm(activity);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        super.onResume();

        listening = true;

        setTitle("settings");

        // Registered here and unregistered in onPause(), so preference changes are handled only between
        // the two calls.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPause() {
        super.onPause();

        listening = false;

        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

}
