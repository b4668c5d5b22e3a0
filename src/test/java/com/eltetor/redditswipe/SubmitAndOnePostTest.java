/*
 * Tests posting through the drawer's "post" form and opening a single post in RedditOneActivity.
 * openPostForm and submit drive the form and return the answering toast as the result. openAndWait
 * starts RedditOneActivity for an intent and waits for its title card. Outcomes are checked
 * against the server's own "new" and "hot" listings through firstLink, so the app's claims are
 * compared with real server state.
 */
package com.eltetor.redditswipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class SubmitAndOnePostTest extends SiteTestBase {

    /** Opens "post" from the browser's drawer. */
    static RedditBrowserActivity openPostForm(RedditBrowserActivity activity) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Clicked with a null view; the position comes from the drawer's row titles.
        drawer.performItemClick(null, BrowserStartTest.drawerRows(activity).indexOf("post"), 0);
        waitFor("the post form", () -> activity.findViewById(R.id.post_submit) != null);
        return activity;
    }

    /** Fills the form, clicks submit and returns the toast that answers. */
    static String submit(RedditBrowserActivity activity, String subreddit, String title, String text) {
        ((EditText) activity.findViewById(R.id.post_subreddit)).setText(subreddit);
        ((EditText) activity.findViewById(R.id.post_title)).setText(title);
        ((EditText) activity.findViewById(R.id.post_text)).setText(text);
        // The reset keeps a toast from an earlier step from satisfying the wait below.
        ShadowToast.reset();
        activity.findViewById(R.id.post_submit).performClick();
        // The toast is the only sign that the submit request has finished.
        waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    static RedditOneActivity openAndWait(Intent intent) {
        RedditOneActivity activity = Robolectric.buildActivity(RedditOneActivity.class, intent).setup().get();
        waitForTitleCard(activity);
        return activity;
    }

    @Test
    public void submitsATextPostThatLeadsTheSubredditsNewOrder() throws Exception {
        DataFetcher.getInstance().login(RuntimeEnvironment.getApplication(), "alice", "alicepass", false);
        RedditBrowserActivity activity = openPostForm(FrontPageTest.startOnFrontPage());
        assertEquals("post", activity.getSupportActionBar().getTitle());
        // The subreddit is typed with spaces around it, and the toast names plain "pics", so the
        // form trims its input.
        assertEquals("posted to /r/pics", submit(activity, " pics ", "A new harbour photo", "taken this morning"));
        // A new post must head the subreddit's "new" listing.
        JSONObject first = firstLink("/r/pics/new.json");
        assertEquals("A new harbour photo", first.getString("title"));
        assertEquals("taken this morning", first.getString("selftext"));
        assertEquals("alice", first.getString("author"));
    }

    @Test
    public void submittingLoggedOutOrRefusedSaysSoAndAddsNothing() throws Exception {
        // The newest id before the attempts; it must still be the newest at the end.
        String before = firstLink("/r/pics/new.json").getString("id");
        RedditBrowserActivity activity = openPostForm(FrontPageTest.startOnFrontPage());
        assertEquals("login to post", submit(activity, "pics", "A title", "text"));
        DataFetcher.getInstance().login(activity, "bob", "bobpass", false);
        // Logging in returns the browser to the front page, which removes the form, so it is
        // opened again.
        waitFor("the front page after login", () -> activity.findViewById(R.id.post_submit) == null);
        openPostForm(activity);
        assertEquals("error posting", submit(activity, "nosuchsubreddit", "A title", "text"));
        assertEquals(before, firstLink("/r/pics/new.json").getString("id"));
    }

    @Test
    public void aLinkToAPostOpensJustThatPostAndUpClosesIt() throws Exception {
        JSONObject post = firstLink("/r/pics/hot.json");
        Intent view = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.reddit.com/r/pics/comments/" + post.getString("id") + "/some_slug/"));
        // The manifest resolves a post link to RedditOneActivity, not to the browser.
        assertEquals(RedditOneActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        RedditOneActivity activity = openAndWait(view);
        assertEquals(post.getString("title"), activity.getSupportActionBar().getTitle());
        assertEquals(post.getString("title"), FrontPageTest.text(activity.findViewById(R.id.titleTextView).getRootView(), R.id.titleTextView));
        // The up button finishes the activity instead of opening another screen.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPostIdOrALinkWithoutTrailingSlashOpensThatPost() throws Exception {
        JSONObject post = firstLink("/r/funny/new.json");
        Intent byId = new Intent(RuntimeEnvironment.getApplication(), RedditOneActivity.class)
                .putExtra("POST_ID", post.getString("id"));
        assertEquals(post.getString("title"), openAndWait(byId).getSupportActionBar().getTitle());
        // Plain http, no "www" and no trailing slash must still resolve to the same post.
        Intent bare = new Intent(Intent.ACTION_VIEW, Uri.parse("http://reddit.com/r/funny/comments/" + post.getString("id")));
        assertEquals(post.getString("title"), openAndWait(bare).getSupportActionBar().getTitle());
    }
}
