/*
 * Robolectric tests of browsing against the test server from SiteTestBase. Each test starts on the
 * front page, drives the drawer, the order spinner, the pager or the refresh menu item, and
 * compares the titles shown with those in the server's JSON listings. The static helpers find the
 * main fragment's horizontal pager and read the title on a page by having the adapter instantiate
 * it. They poll with waitFor until a pager other than the old one is ready, because a reload puts
 * a new pager in place.
 */
package com.eltetor.redditswipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DataSetObserver;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

public class BrowsingTest extends SiteTestBase {

    static ViewPager pager(RedditBrowserActivity activity) {
        // Null while the main fragment or its view is absent, for example between fragment swaps;
        // callers poll through that.
        Fragment main = activity.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_container);
        View root = main == null ? null : main.getView();
        return root == null ? null : (ViewPager) root.findViewById(R.id.main_horizontal_pager);
    }

    /** The title on the pager's page at that position (one the pager has made), or null while it shows none. */
    static String shown(RedditBrowserActivity activity, int page) {
        ViewPager pager = pager(activity);
        // instantiateItem gives the pager's fragment for that position, making one if needed;
        // until that fragment has a view the title is null, which callers wait out.
        View view = ((Fragment) pager.getAdapter().instantiateItem(pager, page)).getView();
        View title = view == null ? null : view.findViewById(R.id.titleTextView);
        return title == null ? null : ((TextView) title).getText().toString();
    }

    /** Waits for a pager other than the old one, then gives the titles of its first pages (up to six). */
    static List<String> reloadedTitles(RedditBrowserActivity activity, ViewPager old) {
        List<String> titles = new ArrayList<>();
        waitFor("the reloaded posts", () -> {
            ViewPager pager = pager(activity);
            if (pager == null || pager == old || pager.getAdapter() == null) {
                return false;
            }
            titles.clear();
            // Stops before the adapter's last page, which these tests treat as the loading page,
            // and after six pages: a count of 26 reads pages 0 to 5, and a count of 3 reads 0 and
            // 1.
            for (int i = 0; i < Math.min(6, pager.getAdapter().getCount() - 1); i++) {
                titles.add(shown(activity, i));
            }
            // An empty list or a page not drawn yet means keep polling; a pager whose count is 0
            // or 1 never yields titles here.
            return !titles.isEmpty() && !titles.contains(null);
        });
        return titles;
    }

    List<String> titles(String listingPath) throws Exception {
        // Expected titles come from the listing JSON itself, each child's data.title in listing
        // order, rather than from fixed strings.
        JSONArray children = ((JSONObject) get(listingPath, null)).getJSONObject("data").getJSONArray("children");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < children.length(); i++) {
            titles.add(children.getJSONObject(i).getJSONObject("data").getString("title"));
        }
        return titles;
    }

    static void refresh(RedditBrowserActivity activity) {
        // The fragment's menu handler is called directly with a RoboMenuItem carrying
        // menu_refresh, without going through the action bar.
        activity.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_container)
                .onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
    }

    @Test
    public void drawerOpensASubredditAsSwipeablePostsInTheChosenOrder() throws Exception {
        RedditBrowserActivity activity = FrontPageTest.startOnFrontPage();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // The subreddit rows are waited for because, unlike the fixed rows, they show up only
        // after the activity starts.
        waitFor("the subreddits in the drawer", () -> BrowserStartTest.drawerRows(activity).contains("pics"));
        int row = BrowserStartTest.drawerRows(activity).indexOf("pics");
        ViewPager front = pager(activity);
        // getChildAt counts visible children only, so the adapter row is shifted by the first
        // visible position.
        drawer.performItemClick(drawer.getChildAt(row - drawer.getFirstVisiblePosition()), row, row);

        assertEquals(titles("/r/pics/hot.json"), reloadedTitles(activity, front));
        assertEquals("pics", activity.getSupportActionBar().getTitle());
        ViewPager pics = pager(activity);
        pics.setCurrentItem(1);
        assertEquals(titles("/r/pics/hot.json").get(1), shown(activity, pics.getCurrentItem()));
        // Visiting page 1 passes post 0; post 1 is shown but never passed, which is why only post
        // 0 is removed from the later expectations.
        pics.setCurrentItem(0);
        String swipedPast = titles("/r/pics/hot.json").get(0);
        assertEquals(swipedPast, shown(activity, pics.getCurrentItem()));

        // the order spinner in the drawer reloads pics in that order, without the post swiped past
        Spinner order = (Spinner) drawer.getChildAt(6 - drawer.getFirstVisiblePosition()).findViewById(R.id.subredditFilter);
        order.setSelection(1);
        assertEquals("new", order.getSelectedItem());
        List<String> expected = titles("/r/pics/new.json");
        // Post 0 of hot pics was swiped past, so it is expected to be missing from the new listing
        // too, wherever it sits there.
        expected.remove(swipedPast);
        assertEquals(expected, reloadedTitles(activity, pics));
        assertEquals("pics", activity.getSupportActionBar().getTitle());

        // and "front page" in the drawer goes back to the front page, in the order chosen
        ViewPager newPics = pager(activity);
        // Row 7 is the front page entry.
        drawer.performItemClick(drawer.getChildAt(7 - drawer.getFirstVisiblePosition()), 7, 7);
        expected = titles("/new.json");
        expected.remove(swipedPast);
        // Only six titles are compared, the most reloadedTitles reads; the new order chosen in the
        // spinner carries over to the front page.
        assertEquals(expected.subList(0, 6), reloadedTitles(activity, newPics));
        assertEquals("front page", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void afterBackANewOrderReloadsTheSubredditShown() throws Exception {
        RedditBrowserActivity activity = FrontPageTest.startOnFrontPage();
        waitFor("the subreddits in the drawer", () -> BrowserStartTest.drawerRows(activity).contains("funny"));
        // A null old pager lets any ready pager count as the pics one.
        LoginTest.openDrawerEntry(activity, "pics");
        reloadedTitles(activity, null);
        ViewPager pics = pager(activity);
        LoginTest.openDrawerEntry(activity, "funny");
        assertEquals(titles("/r/funny/hot.json"), reloadedTitles(activity, pics));
        ViewPager funny = pager(activity);
        // Back returns to pics and reloads its posts rather than reusing an old pager.
        activity.onBackPressed();
        assertEquals(titles("/r/pics/hot.json"), reloadedTitles(activity, funny));
        assertEquals("pics", activity.getSupportActionBar().getTitle());

        ViewPager back = pager(activity);
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        ((Spinner) drawer.getChildAt(6 - drawer.getFirstVisiblePosition()).findViewById(R.id.subredditFilter)).setSelection(1);
        assertEquals(titles("/r/pics/new.json"), reloadedTitles(activity, back));
        assertEquals("pics", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void aNextPageThatFailsToDownloadSaysSoAndShowsNoPost() throws Exception {
        RedditBrowserActivity activity = FrontPageTest.startOnFrontPage();
        // The last page is the loading page, at count minus one.
        int loading = pager(activity).getAdapter().getCount() - 1;
        // With the server stopped, the loading page's fetch fails.
        server.stop();
        pager(activity).setCurrentItem(loading);
        LoginTest.waitForToast("sorry, couldn't download posts :(");
        // The loading page shows no post after the failure.
        assertNull(shown(activity, loading));
    }

    @Test
    public void theLoadingPageShowsTheNextPagesFirstPostThenSwipingGoesOnToTheEnd() throws Exception {
        DataFetcher fetcher = DataFetcher.getInstance();
        // Logs in to add 25 posts, then clears the cookie and modhash so the browsing that follows
        // sends no session.
        fetcher.login(RuntimeEnvironment.getApplication(), "bob", "bobpass", false);
        for (int i = 0; i < 25; i++) {
            assertTrue(fetcher.submitPost("pics", "Extra post " + i, "more"));
        }
        setField(fetcher, "cookie", null);
        setField(fetcher, "modhash", null);
        List<String> all = titles("/hot.json?limit=100");
        // The nine posts already there plus the 25 added; limit=100 fetches them all in one
        // listing.
        assertEquals(34, all.size());

        // seen posts are kept here, so that a reload starts from the first page again
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("hide_already_viewed", false).commit();
        RedditBrowserActivity activity = FrontPageTest.startOnFrontPage();
        // The first fetch's 25 posts plus the loading page.
        assertEquals(26, pager(activity).getAdapter().getCount());
        // the loading page, dropped and made again before its fetch ends, shows that fetch's posts
        pager(activity).setCurrentItem(24);
        pager(activity).setCurrentItem(19);
        // Runs twice: first on the list as loaded at start, then on the list after the refresh,
        // which must again end in a loading page that brings in post 25 onward.
        for (boolean refreshed : new boolean[] {false, true}) {
            pager(activity).setCurrentItem(24);
            pager(activity).setCurrentItem(25);
            waitFor("the loading page's post", () -> shown(activity, 25) != null);
            assertEquals(all.get(25), shown(activity, 25));
            // 35 after the load: all 34 posts, with the second fetch bringing the last nine, plus
            // a new loading page.
            assertEquals(35, pager(activity).getAdapter().getCount());
            if (!refreshed) {
                // the post menu's refresh on the loaded post's title page reloads the list
                ViewPager before = pager(activity);
                refresh(activity);
                assertEquals(all.subList(0, 6), reloadedTitles(activity, before));
            }
        }

        ViewPager pager = pager(activity);
        // An array so the anonymous observer can set it; any data-set change from here on flags
        // it, including the load set off when the last post's loading page is reached.
        final boolean[] lastLoad = {false};
        pager.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                lastLoad[0] = true;
            }
        });
        for (int i = 26; i < 34; i++) {
            // Pages 26 to 33 hold the second fetch's posts; each is waited for until it is drawn.
            pager.setCurrentItem(i);
            final int page = i;
            waitFor("page " + i, () -> shown(activity, page) != null);
            assertEquals(all.get(i), shown(activity, i));
        }
        // past the listing's end the loading page finds no posts: nothing more is added or shown
        waitFor("the load after the last post", () -> lastLoad[0]);
        // Still 35: the last fetch added nothing, so page 34 stays an empty loading page.
        assertEquals(35, pager.getAdapter().getCount());
        assertNull(shown(activity, 34));
        assertEquals(all.get(33), shown(activity, 33));
    }

    @Test
    public void aSubredditWhosePostsWereAllSwipedPastOpensWithNoPages() throws Exception {
        RedditBrowserActivity activity = FrontPageTest.startOnFrontPage();
        ViewPager front = pager(activity);
        // the front page's first, second and fourth posts are all of pics' posts
        for (int i = 1; i <= 4; i++) {
            // Reaching page 4 passes posts 0 to 3, so every pics post counts as viewed before pics
            // is opened.
            front.setCurrentItem(i);
        }
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        waitFor("the subreddits in the drawer", () -> BrowserStartTest.drawerRows(activity).contains("pics"));
        int row = BrowserStartTest.drawerRows(activity).indexOf("pics");
        drawer.performItemClick(drawer.getChildAt(row - drawer.getFirstVisiblePosition()), row, row);
        waitFor("the pics pager", () -> pager(activity) != null && pager(activity) != front
                && pager(activity).getAdapter() != null);
        // Zero pages: no post pages and no loading page either.
        assertEquals(0, pager(activity).getAdapter().getCount());
        assertEquals("pics", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void refreshLeavesOutSwipedPastPostsAndNsfwPostsAsTheSettingsSay() throws Exception {
        List<String> all = titles("/hot.json");
        RedditBrowserActivity activity = FrontPageTest.startOnFrontPage();
        ViewPager front = pager(activity);
        for (int i = 1; i <= 3; i++) {
            // Stepping to pages 1, 2 and 3 passes posts 0, 1 and 2; post 3 is shown but not
            // passed, so it stays in the reload.
            front.setCurrentItem(i);
        }
        refresh(activity);
        List<String> shown = reloadedTitles(activity, front);
        assertFalse(shown.toString(), shown.contains(all.get(0)) || shown.contains(all.get(1))
                || shown.contains(all.get(2)));
        assertTrue(shown.contains(all.get(3)));

        // with "hide already viewed" off they come back; with "hide NSFW posts" on the NSFW one goes
        assertTrue(all.get(5).contains("NSFW"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("hide_already_viewed", false).putBoolean("hide_nsfw_posts", true).commit();
        ViewPager before = pager(activity);
        refresh(activity);
        shown = reloadedTitles(activity, before);
        // Posts 0 to 4 come back in order and the NSFW post 5 is skipped, so post 6 follows them.
        assertEquals(all.subList(0, 5), shown.subList(0, 5));
        assertEquals(all.get(6), shown.get(5));
    }
}
