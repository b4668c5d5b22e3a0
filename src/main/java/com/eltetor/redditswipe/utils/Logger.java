package com.eltetor.redditswipe.utils;

import android.util.Log;

import com.eltetor.redditswipe.RedditBrowserActivity;
import com.eltetor.redditswipe.fragments.CommentsFragment;
import com.eltetor.redditswipe.fragments.ContentFragment;
import com.eltetor.redditswipe.fragments.HorizontalScreenSlidePageFragment;
import com.eltetor.redditswipe.fragments.VerticalScreenSlidePageFragment;

public class Logger {
    // Hashes of tags whose log output is suppressed
    private static int[] excludedTagHashes =
            {ClassNames.simpleNameOf(VerticalScreenSlidePageFragment.class).hashCode(),
                    ClassNames.simpleNameOf(HorizontalScreenSlidePageFragment.class).hashCode(),
                    ClassNames.simpleNameOf(CommentsFragment.class).hashCode(),
                    ClassNames.simpleNameOf(SeenPostsTracker.class).hashCode(),
                    ClassNames.simpleNameOf(RedditBrowserActivity.class).hashCode(),
                    ClassNames.simpleNameOf(ContentFragment.class).hashCode()};

    public static boolean isExcludedTag(String tag) {
        boolean exclude = false;

        final int tagHash = tag.hashCode();

        for (int i = 0; i < excludedTagHashes.length; i++) {
            if (tagHash == excludedTagHashes[i]) {
                exclude = true;
                break;
            }
        }

        return exclude;
    }

    public static void logError(String tag, String msg) {
        if (!isExcludedTag(tag)) {
            Log.e(tag, msg);
        }
    }

    public static void logVerbose(String tag, String msg) {
        if (!isExcludedTag(tag)) {
            Log.v(tag, msg);
        }
    }

    public static void logInfo(String tag, String msg) {
        if (!isExcludedTag(tag)) {
            Log.i(tag, msg);
        }
    }

    public static void logWarning(String tag, String msg) {
        if (!isExcludedTag(tag)) {
            Log.w(tag, msg);
        }
    }
}
