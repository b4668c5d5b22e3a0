/*
 * Drives the app under Robolectric against the site server: it logs in through DataFetcher, opens
 * the front page, votes and replies from the post's options menu and from a comment card's
 * buttons, and then checks what get returns from the server. Each action goes through toastAfter,
 * so every helper gives back the text of the toast the app showed, and the tests compare those
 * strings. Views are found with shown, which picks only what is really on screen. The pagers keep
 * neighbouring pages attached, so a plain id lookup could return a hidden copy. waitFor, get,
 * getField and setField are inherited from SiteTestBase. The expected counts and names assume the
 * server's seed data.
 */
package com.eltetor.redditswipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.eltetor.redditswipe.cards.CommentCard;
import com.eltetor.redditswipe.fragments.MainFragment;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;
import it.gmariotti.cardslib.library.view.CardView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Votes and replies from the post menu and from a comment's action row, against the server. */
public class VotesAndRepliesTest extends SiteTestBase {
    /**
     * The start of that comment's JSON in server field order (body, then subreddit, then ups and
     * downs). Appending the vote counts therefore pins the counts of this one comment within the
     * whole page text.
     */
    private static final String CATS = "\"body\":\"Cats always do.\",\"subreddit\":\"pics\",";

    /**
     * Resetting first keeps a toast from an earlier step from ending the wait. The toast may come
     * after a server round trip, so the latest toast is polled rather than read at once.
     */
    private static String toastAfter(Runnable action) {
        ShadowToast.reset();
        action.run();
        waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The view with that id on screen (the pagers keep their other pages beside it). */
    private static View shown(View root, int id) {
        // isShown alone is true for a pager's off-screen page. getGlobalVisibleRect is false
        // there, so only the current page matches.
        if (root.getId() == id && root.isShown() && root.getGlobalVisibleRect(new Rect())) {
            return root;
        }
        // Depth first, and the first match wins. The loop condition also ends at once when root is
        // not a ViewGroup.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = shown(((ViewGroup) root).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Swipes the post shown in root to that vertical page; for the comments page, waits for its cards. */
    private static ListView toPage(View root, int page) {
        ((VerticalViewPager) shown(root, R.id.vertical_pager)).setCurrentItem(page, false);
        // Page 0 has no list to wait for. Other pages wait until a comments list is on screen and
        // has bound at least one row.
        waitFor("the page", () -> page == 0 || shown(root, R.id.commentsList) != null
                && ((ListView) shown(root, R.id.commentsList)).getChildCount() > 0);
        return (ListView) shown(root, R.id.commentsList);
    }

    /** The shown card of that comment, expanded by a tap. */
    private static View tapComment(ListView list, String body) {
        // Only rows currently laid out are searched, not the whole adapter, so the comment must be
        // visible without scrolling.
        for (int i = 0; i < list.getChildCount(); i++) {
            CardView row = (CardView) list.getChildAt(i);
            if (row.getCard() instanceof CommentCard && ((CommentCard) row.getCard()).getComment().getBody().equals(body)) {
                // The tapped row is returned because callers look for the vote and reply buttons
                // inside it.
                row.performClick();
                return row;
            }
        }
        throw new AssertionError("no card for " + body);
    }

    /** Types the text into the open reply dialog and sends it: the toast. */
    private static String reply(FragmentManager fm, String text) {
        // The post's reply dialog lives in the fragment's child manager and a comment's reply
        // dialog in the activity's, so callers pass the matching manager. getDialog stays null
        // until the fragment has built its dialog, hence the second check.
        waitFor("the reply dialog", () -> fm.findFragmentByTag("commentReply") != null
                && ((DialogFragment) fm.findFragmentByTag("commentReply")).getDialog() != null);
        // getRootView climbs from the text field to the dialog's root, where the send button is
        // found too.
        View dialog = ((DialogFragment) fm.findFragmentByTag("commentReply")).getDialog().findViewById(R.id.commentBody).getRootView();
        ((EditText) dialog.findViewById(R.id.commentBody)).setText(text);
        return toastAfter(() -> dialog.findViewById(R.id.reply_to_comment).performClick());
    }

    private static String menu(MainFragment main, int id) {
        return toastAfter(() -> main.onOptionsItemSelected(new RoboMenuItem(id)));
    }

    private static String tap(View card, int button) {
        return toastAfter(() -> card.findViewById(button).performClick());
    }

    /**
     * by_id answers with a one-item Listing. likes in that data reflects the user of the cookie
     * passed, so reads are made as whoever logged in last.
     */
    private JSONObject link(String id) throws Exception {
        return ((JSONObject) get("/by_id/t3_" + id + ".json", cookie())).getJSONObject("data")
                .getJSONArray("children").getJSONObject(0).getJSONObject("data");
    }

    private static String cookie() throws Exception {
        // Reads DataFetcher's private session cookie by reflection.
        return (String) getField(DataFetcher.getInstance(), "cookie");
    }

    private static MainFragment main(RedditBrowserActivity activity, String tag) {
        return (MainFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The view of the subreddit's page once its posts show, else null. */
    private static View posts(RedditBrowserActivity activity, String tag) {
        // Null until the fragment under that tag exists, has a view, and shows its vertical pager.
        View root = main(activity, tag) == null ? null : main(activity, tag).getView();
        return root == null || shown(root, R.id.vertical_pager) == null ? null : root;
    }

    private static void login(String user) {
        // Fails the test at once if the server rejects the user name plus "pass".
        assertTrue(DataFetcher.getInstance().login(RuntimeEnvironment.getApplication(), user, user + "pass", false));
    }

    @Test
    public void votesAndRepliesReachTheServerTheTreeAndTheParentsAuthor() throws Exception {
        // alice's own upvote is already counted in the shown score of 410.
        login("alice");
        RedditBrowserActivity activity = FrontPageTest.startOnFrontPage();
        MainFragment main = main(activity, "front page");
        // the shown post, "My cat found the warm spot" by bob, score 410 with alice's upvote
        assertEquals("downvoted", menu(main, R.id.menu_downvote));
        // Her old +1 is taken back (ups down one) and a -1 added (downs up one), so 410 becomes
        // 408. The upvote below reverses both and returns to 410 with likes true.
        assertEquals(408, link("aa002").getInt("score"));
        assertEquals("upvoted", menu(main, R.id.menu_upvote));
        assertEquals(true, link("aa002").get("likes"));
        assertEquals(410, link("aa002").getInt("score"));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_comment));
        // The menu opened the post's reply dialog, which sits in the fragment's child manager.
        assertTrue(reply(main.getChildFragmentManager(), "Warm spots are the best").startsWith("posted reply"));

        View card = tapComment(toPage(main.getView(), 2), "Cats always do.");
        assertEquals("downvoted", tap(card, R.id.downvote_comment_view));
        card.findViewById(R.id.reply_comment_view).performClick();
        assertTrue(reply(activity.getSupportFragmentManager(), "Not mine.").startsWith("posted reply"));
        // The comment's downs rose from 0 to 1 while ups stayed at 20; the second test shows 20
        // and 0 untouched. Reading with a null cookie keeps likes out of the text.
        assertTrue(get("/comments/aa002.json", null).toString().contains(CATS + "\"ups\":20,\"downs\":1,"));

        toPage(main.getView(), 0);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        // Refresh puts a new fragment under the same tag, so the wait is for a different instance
        // whose posts show.
        waitFor("the reloaded page", () -> main(activity, "front page") != main && posts(activity, "front page") != null);
        ListView list = toPage(posts(activity, "front page"), 2);
        StringBuilder bodies = new StringBuilder();
        // The adapter is read instead of the rows so that cards scrolled off screen are counted.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            bodies.append(item instanceof CommentCard ? ((CommentCard) item).getComment().getBody() + "|" : "");
        }
        // The new reply must follow "Cats always do." and that comment's existing reply, and the
        // reply to the post must end the list.
        assertTrue(bodies.toString(), bodies.indexOf("Cats always do.|Every single one of them.|Not mine.|") >= 0);
        assertTrue(bodies.toString(), bodies.toString().endsWith("|Warm spots are the best|"));

        // Each reply reaches the inbox of the author of what it answers: bob wrote the post and
        // carol "Cats always do.".
        login("bob");
        assertTrue(get("/message/comments.json", cookie()).toString().contains("Warm spots are the best"));
        login("carol");
        assertTrue(get("/message/comments.json", cookie()).toString().contains("Not mine."));
    }

    @Test
    public void loggedOutOrRefusedSaysSoAndTheServerIsUnchanged() throws Exception {
        RedditBrowserActivity activity = FrontPageTest.startOnFrontPage();
        MainFragment main = main(activity, "front page");
        View card = tapComment(toPage(main.getView(), 2), "Cats always do.");
        // Round 0 runs logged out; round 1 runs with a session the server does not know. Both must
        // show their own message for every action and change nothing.
        String[] said = new String[2];
        for (int i = 0; i < 2; i++) {
            if (i == 1) { // a session the server does not know: it refuses the writes
                setField(DataFetcher.getInstance(), "cookie", "stale");
                setField(DataFetcher.getInstance(), "modhash", "stale");
            }
            // Opens the post's reply dialog, which the reply call in the string below fills and
            // sends.
            main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_comment));
            // String concatenation runs left to right, so the actions happen in the same order as
            // the expected messages.
            said[i] = menu(main, R.id.menu_upvote) + "," + menu(main, R.id.menu_downvote) + ","
                    + reply(main.getChildFragmentManager(), "Hi") + ","
                    + tap(card, R.id.upvote_comment_view) + ","
                    + tap(card, R.id.downvote_comment_view) + ",";
            card.findViewById(R.id.reply_comment_view).performClick();
            said[i] += reply(activity.getSupportFragmentManager(), "Hi");
        }
        assertEquals("login to upvote,login to downvote,you need to login to reply,login to upvote,login to downvote,"
                + "you need to login to reply", said[0]);
        assertEquals("error upvoting,error downvoting,error posting comment,error upvoting,error downvoting,"
                + "error posting comment", said[1]);
        String page = get("/comments/aa002.json", null).toString();
        // 410 and 11 are the seeded score and comment count, so neither round's votes or "Hi"
        // replies reached the post.
        assertTrue(page.contains("\"score\":410,") && page.contains("\"num_comments\":11,") && !page.contains("\"Hi\""));
        assertTrue(page.contains(CATS + "\"ups\":20,\"downs\":0,"));
    }

    @Test
    public void aSelfPostsTextCardVotesAndRepliesOnThePost() throws Exception {
        login("alice");
        RedditBrowserActivity activity = FrontPageTest.startOnFrontPage();
        // The drawer fills from the subscriptions asynchronously, so the row index is read only
        // after askscience appears.
        waitFor("the subscriptions", () -> BrowserStartTest.drawerRows(activity).contains("askscience"));
        int row = BrowserStartTest.drawerRows(activity).indexOf("askscience");
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, row, row);
        waitFor("askscience", () -> posts(activity, "askscience") != null);
        // its first post, "How do bees find their way home?", has no comments: its text is the only card
        View card = tapComment(toPage(posts(activity, "askscience"), 1), "They fly kilometres away and still come back to the same hive.");
        // Tapping the text card's downvote votes on the post itself, as the likes check below
        // confirms.
        assertEquals("downvoted", tap(card, R.id.downvote_comment_view));
        assertEquals(false, link("aa008").get("likes"));
        card.findViewById(R.id.reply_comment_view).performClick();
        assertTrue(reply(activity.getSupportFragmentManager(), "They dance.").startsWith("posted reply"));
        String page = get("/comments/aa008.json", null).toString();
        // parent_id t3_aa008 shows that the reply answers the post rather than a comment.
        assertTrue(page, page.contains("\"body\":\"They dance.\"") && page.contains("\"parent_id\":\"t3_aa008\""));
    }
}
