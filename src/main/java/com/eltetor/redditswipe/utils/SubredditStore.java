package com.eltetor.redditswipe.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.eltetor.redditswipe.model.Subreddit;

import java.util.ArrayList;
import java.util.List;

public class SubredditStore {
    private static SubredditStore instance;

    private SharedPreferences prefs;

    private SubredditStore(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName() + ".SUBREDDITS_KEY",
                                             Context.MODE_PRIVATE);
    }

    public static SubredditStore getInstance(Context context) {
        if (instance == null) {
            instance = new SubredditStore(context);
        }

        return instance;
    }

    @SuppressWarnings("unchecked")
    public List<Subreddit> getSubreddits() {
        List defaultSubreddits = new ArrayList<>();

        String subredditStr = prefs.getString("SUBREDDITS_KEY", "");
        if (subredditStr.contains(",")) {
            String[] subreddits = subredditStr.split(";");
            for (int i = 0; i < subreddits.length; i++) {
                final String subreddit = subreddits[i].trim();
                String[] subStrParts = subreddit.split(",");
                String display = "";
                if (subStrParts.length > 1) {
                    display = subStrParts[1].trim();
                }
                if (!subStrParts[0].equals("")) {
                    defaultSubreddits.add(new Subreddit(subStrParts[0].trim(), display));
                }
            }
        }

        return defaultSubreddits;
    }

    public void saveSubreddits(List<Subreddit> subreddits) {
        String preference = "";
        for (Subreddit subreddit : subreddits) {
            preference += subreddit.getName() + "," + subreddit.getDisplayName() + ";";
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SUBREDDITS_KEY", preference);
        editor.commit();
    }
}
