/*
 * Callback receiving the subreddit name typed into the dialog.
 */
package com.eltetor.redditswipe.fragments;

public interface OnSubredditAddedListener {
    void onSubredditAdded(String subredditName);
}
