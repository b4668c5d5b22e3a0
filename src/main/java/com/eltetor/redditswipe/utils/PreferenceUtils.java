package com.eltetor.redditswipe.utils;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtils {
    public static boolean shouldHideAlreadyViewed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                                .getBoolean("hide_already_viewed", true);
    }

    // Returns the previous value of the flag and marks it as set
    public static boolean getAndSetFlag(Context context, String name) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean value = prefs.getBoolean(name, false);
        prefs.edit().putBoolean(name, true).commit();

        return value;
    }

    public static boolean shouldHideNsfwPosts(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                                .getBoolean("hide_nsfw_posts", false);
    }

    public static int getCheckMessagesFrequency(Context context) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                                                 .getString("check_messages_frequency",
                                                            String.valueOf(AlarmManager.INTERVAL_HOUR)));
    }

    public static boolean shouldPreFetchWebPages(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                                .getBoolean("pre_fetch_web_pages", true);
    }

    public static boolean shouldPreFetchComments(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                                .getBoolean("pre_fetch_comments", true);
    }
}
