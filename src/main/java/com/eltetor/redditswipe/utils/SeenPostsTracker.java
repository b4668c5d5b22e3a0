package com.eltetor.redditswipe.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.eltetor.redditswipe.model.Post;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SeenPostsTracker {
    private static SeenPostsTracker instance;

    private Set seenIds;
    private String previouslySeen;
    private static final String TAG = ClassNames.simpleNameOf(SeenPostsTracker.class);

    private SeenPostsTracker(Context context) {
        seenIds = new HashSet();
        previouslySeen = PreferenceManager.getDefaultSharedPreferences(context)
                                          .getString("PREVIOUSLY_SEEN", "");

        if (!previouslySeen.equals("")) {
            final String[] idArray = previouslySeen.split(";");

            // Keep only the most recent 500 ids
            int start = idArray.length - 500;
            if (start < 0) {
                start = 0;
            }
            previouslySeen = "";

            for (int i = start; i < idArray.length; i++) {
                seenIds.add(idArray[i]);

                if (!previouslySeen.equals("")) {
                    previouslySeen += ";";
                }

                previouslySeen += idArray[i];
            }
        }
    }

    public static SeenPostsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new SeenPostsTracker(context);
        }

        return instance;
    }

    public synchronized void markSeen(Context context, String id) {
        if (!seenIds.contains(id)) {
            Logger.logInfo(TAG, "Saw: " + id);
            seenIds.add(id);

            if (!previouslySeen.equals("")) {
                previouslySeen += ";";
            }

            previouslySeen += id;

            PreferenceManager.getDefaultSharedPreferences(context)
                             .edit()
                             .putString("PREVIOUSLY_SEEN", previouslySeen)
                             .commit();
        }
    }

    public void removeSeenPosts(Context context, List<Post> postList) {
        List<Post> toRemove = new ArrayList<>();

        for (Post post : postList) {
            boolean shouldRemove = false;

            if (PreferenceUtils.shouldHideAlreadyViewed(context)) {
                shouldRemove = post.getMetadata().isVisited() ||
                        getInstance(context).isSeen(post.getMetadata().getId());
            }

            if (!shouldRemove && PreferenceUtils.shouldHideNsfwPosts(context)) {
                shouldRemove = post.getMetadata().isNsfw();
            }

            if (shouldRemove) {
                Logger.logVerbose(TAG, "Removing post...");
                toRemove.add(post);
            } else {
                Logger.logVerbose(TAG, "Keeping post...");
            }
        }

        for (Post post : toRemove) {
            postList.remove(post);
        }
    }

    public boolean isSeen(final String id) {
        return seenIds.contains(id);
    }
}
