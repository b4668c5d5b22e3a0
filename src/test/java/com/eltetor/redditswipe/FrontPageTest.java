/*
 * Checks that the browser opens on the first post of the server's hot listing, comparing the
 * filled title card with that post's JSON fields. Its text helper and startOnFrontPage are reused
 * by the other test classes.
 */
package com.eltetor.redditswipe;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class FrontPageTest extends SiteTestBase {

    static String text(View root, int id) {
        // The id must name a TextView under root; otherwise the cast or the null view throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Starts the browser and waits until the shown page's title card is filled. */
    static RedditBrowserActivity startOnFrontPage() {
        final RedditBrowserActivity activity = Robolectric.buildActivity(RedditBrowserActivity.class).setup().get();
        waitForTitleCard(activity);
        return activity;
    }

    @Test
    public void opensOnTheFirstPostOfTheFrontPageInHotOrder() throws Exception {
        RedditBrowserActivity activity = startOnFrontPage();
        JSONObject first = firstLink("/hot.json");
        // Fields are looked up from the root view, so any matching view in the window is found.
        View card = activity.findViewById(R.id.titleTextView).getRootView();
        assertEquals("front page", activity.getSupportActionBar().getTitle());
        assertEquals(first.getString("title"), text(card, R.id.titleTextView));
        // Author, subreddit, score and comment count are checked with contains, because the shown
        // text may carry words around the value.
        assertEquals(true, text(card, R.id.authornameTextView).contains(first.getString("author")));
        assertEquals(true, text(card, R.id.subredditTextView).contains(first.getString("subreddit")));
        assertEquals(true, text(card, R.id.upTextView).contains(String.valueOf(first.getInt("ups"))));
        assertEquals(true, text(card, R.id.numCommentsTextView).contains(String.valueOf(first.getInt("num_comments"))));
    }
}
