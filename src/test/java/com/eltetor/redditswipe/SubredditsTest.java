/*
 * Drives the subreddits screen of RedditBrowserActivity and compares three views of the list: the
 * server's subscriptions, SubredditStore, and the rows shown on screen and in the drawer. open
 * sets the shared controller and activity fields that every other helper reads, so it must run
 * first. add and remove work the dialog and row buttons the way a user would. names,
 * serverSubscriptions and stored read the server and the store for comparison.
 */
package com.eltetor.redditswipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.eltetor.redditswipe.fragments.SubredditsFragment;
import com.eltetor.redditswipe.utils.SubredditStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The subreddits screen: listing, adding and removing subscriptions, logged in and out. */
public class SubredditsTest extends SiteTestBase {

    /**
     * Kept so tests can pause, stop and destroy the activity themselves.
     */
    ActivityController<RedditBrowserActivity> controller;
    RedditBrowserActivity activity;

    /** Starts the browser, waits for the drawer's subreddits, and opens "subreddits" from the drawer. */
    void open() {
        controller = Robolectric.buildActivity(RedditBrowserActivity.class).setup();
        activity = controller.get();
        // The drawer's first eight rows are fixed entries, so more than eight means the subreddits
        // have arrived.
        waitFor("the drawer's subreddits", () -> BrowserStartTest.drawerRows(activity).size() > 8);
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        waitFor("the subreddits list", () -> list() != null && list().getVisibility() == View.VISIBLE);
    }

    ListView list() {
        return (ListView) activity.findViewById(R.id.subredditsFragmentListView);
    }

    /** The names on the subreddits screen, row by row. */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Reads the adapter rather than laid-out children, so rows out of view are included.
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            rows.add(FrontPageTest.text(list().getAdapter().getView(i, null, list()), R.id.subredditListItemText));
        }
        return rows;
    }

    List<String> drawerSubreddits() {
        List<String> rows = BrowserStartTest.drawerRows(activity);
        // Drops the eight fixed rows, leaving only subreddit names.
        return rows.subList(8, rows.size());
    }

    /** Opens the add dialog from the screen's menu, types the name and presses "add". */
    void add(String name) {
        SubredditsFragment fragment = (SubredditsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("subreddits");
        // True means the fragment handled the menu item.
        assertTrue(fragment.onOptionsItemSelected(new RoboMenuItem(R.id.subreddits_add_menu)));
        waitFor("the add dialog", () -> dialogView() != null);
        View dialog = dialogView();
        ((EditText) dialog.findViewById(R.id.subredditName)).setText(name);
        dialog.findViewById(R.id.add_subreddit).performClick();
        // Idling lets the dismissal and any immediate toast take effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    View dialogView() {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // A fragment being removed counts as gone, so a closing dialog never looks open.
        return dialog == null || dialog.isRemoving() ? null : dialog.getView();
    }

    /** Presses the remove button on the shown row of that name. */
    void remove(String name) {
        waitFor("the row of " + name, () -> {
            for (int i = 0; i < list().getChildCount(); i++) {
                if (FrontPageTest.text(list().getChildAt(i), R.id.subredditListItemText).equals(name)) {
                    // The click's return value ends the wait only once the row has been found and
                    // its listener has run. While rows are still loading, the wait tries again.
                    return list().getChildAt(i).findViewById(R.id.subredditListItemRemove).performClick();
                }
            }
            return false;
        });
    }

    List<String> names(String listingPath, String cookie) throws Exception {
        JSONArray children = ((JSONObject) get(listingPath, cookie)).getJSONObject("data").getJSONArray("children");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < children.length(); i++) {
            names.add(children.getJSONObject(i).getJSONObject("data").getString("display_name"));
        }
        return names;
    }

    List<String> serverSubscriptions() throws Exception {
        // Passes DataFetcher's current session cookie so the server answers with the logged-in
        // user's subscriptions.
        return names("/subreddits/mine/subscriber.json", (String) getField(DataFetcher.getInstance(), "cookie"));
    }

    List<String> stored() {
        List<String> names = new ArrayList<>();
        for (Object s : SubredditStore.getInstance(activity).getSubreddits()) {
            // The store hands back elements that are cast here to Subreddit.
            names.add(((com.eltetor.redditswipe.model.Subreddit) s).getName());
        }
        return names;
    }

    void waitForToast(String text) {
        waitFor("the toast \"" + text + "\"", () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loggedInAddAndRemoveChangeTheServerListTheStoreAndTheDrawer() throws Exception {
        DataFetcher.getInstance().login(RuntimeEnvironment.getApplication(), "alice", "alicepass", false);
        open();
        assertEquals(serverSubscriptions(), rows());
        assertEquals(rows(), drawerSubreddits());

        // "  Funny " ends up as "funny" at the end of the list: the name is trimmed, lower-cased
        // and appended.
        add("  Funny ");
        waitForToast("subscribed to funny");
        assertEquals(Arrays.asList("pics", "askscience", "gadgets", "funny"), rows());
        assertEquals(rows(), serverSubscriptions());
        assertEquals(rows(), stored());
        waitFor("funny in the drawer", () -> drawerSubreddits().equals(rows()));

        remove("pics");
        waitForToast("unsubscribed from pics");
        assertEquals(Arrays.asList("askscience", "gadgets", "funny"), rows());
        assertEquals(rows(), serverSubscriptions());
        assertEquals(rows(), stored());
        waitFor("pics gone from the drawer", () -> drawerSubreddits().equals(rows()));
    }

    @Test
    public void unknownListedAndBlankNamesChangeNothing() throws Exception {
        DataFetcher.getInstance().login(RuntimeEnvironment.getApplication(), "alice", "alicepass", false);
        open();
        List<String> before = rows();

        add("nosuch");
        waitForToast("couldn't find subreddit");
        // The match ignores case and spaces. This toast shows at once, so no wait is needed.
        add("PICS ");
        assertEquals("already subscribed to pics", ShadowToast.getTextOfLatestToast());
        // The count is taken before the blank name because a blank name shows no toast at all.
        int toasts = ShadowToast.shownToastCount();
        add("   ");
        assertEquals(toasts, ShadowToast.shownToastCount());

        assertEquals(before, rows());
        assertEquals(before, serverSubscriptions());
        // After the last add, the dialog has closed.
        assertEquals(null, dialogView());
    }

    @Test
    public void closingTheAppBeforeTheListArrivesKeepsTheFetchedList() {
        controller = Robolectric.buildActivity(RedditBrowserActivity.class).setup();
        // Navigating without waiting leaves the fetch in flight when the activity is destroyed.
        controller.get().navigateTo("subreddits", false);
        controller.get().getSupportFragmentManager().executePendingTransactions();
        Fragment screen = controller.get().getSupportFragmentManager().findFragmentByTag("subreddits");
        controller.pause().stop().destroy();
        // The fragment must still store the fetched list even though its activity is gone.
        waitFor("the fetched list", () -> {
            try {
                return getField(screen, "subreddits") != null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void loggedOutTheListIsLocalStoredAndSurvivesARestart() throws Exception {
        open();
        List<String> defaults = names("/subreddits/default.json", null);
        assertEquals(defaults, rows());
        assertEquals(defaults, drawerSubreddits());

        add("Gadgets");
        // Logged out, the same "subscribing..." and "unsubscribing..." toasts appear, but only the
        // local store changes.
        assertEquals("subscribing...", ShadowToast.getTextOfLatestToast());
        remove("pics");
        assertEquals("unsubscribing...", ShadowToast.getTextOfLatestToast());
        // pics is removed from the defaults and gadgets is appended at the end.
        List<String> expected = Arrays.asList("funny", "askscience", "gadgets");
        assertEquals(expected, rows());
        assertEquals(expected, stored());
        waitFor("the drawer's new list", () -> drawerSubreddits().equals(expected));
        assertFalse(DataFetcher.getInstance().isLoggedIn());

        controller.pause().stop().destroy();
        // Dropping the cached store forces the next open to load the list from persisted storage,
        // which proves it survives a restart.
        java.lang.reflect.Field store = SubredditStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        open();
        assertEquals(expected, drawerSubreddits());
        assertEquals(expected, rows());
    }
}
