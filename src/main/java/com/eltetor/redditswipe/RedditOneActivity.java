/*
 * Shows a single post whose id comes from saved state, the launching extras or a reddit link in
 * the intent data, in that order of priority. onReady navigates to that id, and the home button
 * finishes the activity.
 */
package com.eltetor.redditswipe;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import com.eltetor.redditswipe.utils.ClassNames;

/**
 * Activity that opens a single post
 */
public class RedditOneActivity extends RedditActivity {
    private static final String TAG = ClassNames.simpleNameOf(RedditOneActivity.class);
    private String postId;

    public static String getPostIdFromUrl(String url, boolean shouldContainReddit) {

        String id = "";
        if (url != null && url.contains("/r/")) {
            if (shouldContainReddit && url.contains("reddit") || !shouldContainReddit) {
                int prefix = url.lastIndexOf("/r/");
                int suffix = url.indexOf("/", "/r/".length() + prefix);
                String subreddit = url.substring((prefix + "/r/".length()), suffix < 0 ? url.length() : suffix);

                prefix = url.lastIndexOf("/comments/");
                // The subreddit and the id each end at the next "/", or at the end of a link that has
                // none after it.
                suffix = url.indexOf("/", "/comments/".length() + prefix);
                id = url.substring((prefix + "/comments/".length()), suffix < 0 ? url.length() : suffix);
            }
        }

        return id;
    }

    @Override
    protected void onReady() {
        navigateTo(postId, true);

    }

    @Override
    protected void onLoggedIn() {

    }

    @Override
    public String getTitleText() {
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Uri deepLink = getIntent().getData();
        if (deepLink != null) {
            postId = getPostIdFromUrl(deepLink.toString(), true);
        }
        Bundle bundle = getIntent().getExtras();

        // Saved state replaces the extras, and a stored POST_ID overrides the id read from the
        // link.
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        }
        if (bundle != null && bundle.containsKey("POST_ID")) {
            postId = bundle.getString("POST_ID");
        }

        super.onCreate(savedInstanceState);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so a recreated activity reopens the same post.
        outState.putString("POST_ID", postId);
    }

}
