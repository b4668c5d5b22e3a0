/*
 * Hosts the main browsing screen behind a navigation drawer whose rows name the pages to show. The
 * drawer list starts with eight fixed entries, login or logout first and front page eighth, and
 * loadSubreddits appends one row per subreddit from the local store or DataFetcher. A tapped row's
 * title goes through navigateTo, which records it in lastSubreddit, and updateDrawer later uses
 * that name to highlight the matching row. An AuthListener registered in onReady swaps the first
 * entry and reloads the list on login and logout, while lastSubreddit and subredditFilter are kept
 * across recreation.
 */
package com.eltetor.redditswipe;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.eltetor.redditswipe.adapters.ItemListAdapter;
import com.eltetor.redditswipe.adapters.OnFilterSelectedListener;
import com.eltetor.redditswipe.analytics.AnalyticsTracker;
import com.eltetor.redditswipe.analytics.Event;
import com.eltetor.redditswipe.fragments.BaseFragment;
import com.eltetor.redditswipe.fragments.OnSubredditAddedListener;
import com.eltetor.redditswipe.fragments.SubredditsChangeListener;
import com.eltetor.redditswipe.fragments.SubredditsFragment;
import com.eltetor.redditswipe.model.Subreddit;
import com.eltetor.redditswipe.services.MessagesService;
import com.eltetor.redditswipe.utils.ClassNames;
import com.eltetor.redditswipe.utils.FirstTimeLaunchUtils;
import com.eltetor.redditswipe.utils.Logger;
import com.eltetor.redditswipe.utils.SubredditStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reddit activity containing the navigation drawer
 */
public class RedditBrowserActivity extends RedditActivity implements OnFilterSelectedListener, OnSubredditAddedListener, SubredditsChangeListener {
    static final String TAG = ClassNames.simpleNameOf(RedditBrowserActivity.class);
    DrawerLayout drawerLayout;
    ListView drawerList;
    /**
     * Raw list of DrawerItem rows: indices 0 to 7 are the fixed entries from buildDrawerItems, so
     * index 0 is the login or logout row and index 7 is front page, with subreddit rows after
     * them.
     */
    List drawerItems;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Title of the page last navigated to; it may be a menu entry such as settings rather than a
     * subreddit, and it is also the tag used to find the subreddits fragment.
     */
    String lastSubreddit = "";
    /**
     * Listing filter handed to each drawer adapter and returned as the title text; it stays hot
     * until the user or saved state picks another.
     */
    String subredditFilter = "hot";


    /**
     * Builds a fresh list of the eight fixed entries and reads the login state at call time, so
     * the first row reads logout when logged in and login otherwise. Only settings starts checked,
     * and the two rows with icon -1 are the placeholder row and front page.
     */
    final List buildDrawerItems() {
        List items = new ArrayList<>();

        String loginLinkText = "";
        if (DataFetcher.getInstance().isLoggedIn()) {
            loginLinkText = "logout";
        } else {
            loginLinkText = "login";
        }
        DrawerItem login = new DrawerItem(R.drawable.ic_action_accounts, loginLinkText, false);
        DrawerItem subreddits = new DrawerItem(R.drawable.ic_submarine, "subreddits", false);
        DrawerItem messages = new DrawerItem(R.drawable.ic_action_email, "messages", false);
        DrawerItem post = new DrawerItem(R.drawable.ic_action_new, "post", false);
        DrawerItem account = new DrawerItem(R.drawable.ic_action_person, "account", false);
        DrawerItem settings = new DrawerItem(R.drawable.ic_action_settings, "settings", true);


        DrawerItem filterItem = new DrawerItem(-1, "placeholder_image", false);
        DrawerItem frontPage = new DrawerItem(-1, "front page", false);

        items.add(login);
        items.add(subreddits);
        items.add(messages);
        items.add(post);
        items.add(account);
        items.add(settings);
        items.add(filterItem);
        items.add(frontPage);
        return items;

    }

    private void setupDrawerAdapter() {
        ItemListAdapter adapter = new ItemListAdapter(this, R.layout.list_item, (ArrayList) drawerItems, subredditFilter);
        adapter.setListener(this);
        drawerList.setAdapter(adapter);
        drawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View itemView, int position, long id) {
                // The row's title is the navigation target itself, so a tap on settings navigates
                // to "settings" and a subreddit row navigates to that subreddit's name.
                String subreddit = ((DrawerItem) drawerItems.get(position)).getTitle();

                navigateTo(subreddit, false);
                drawerLayout.closeDrawer(drawerList);

            }
        });
    }


    /**
     * Rebuilds the adapter from the current drawerItems and filter on the UI thread, then checks
     * the row for lastSubreddit. It does nothing until setupDrawerAdapter has installed a first
     * adapter.
     */
    final void updateDrawer() {
        Logger.logInfo(TAG, "Update drawer called");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (drawerList != null && drawerList.getAdapter() != null) {
                    ItemListAdapter adapter = new ItemListAdapter(RedditBrowserActivity.this, R.layout.list_item, (ArrayList) drawerItems, subredditFilter);
                    adapter.setListener(RedditBrowserActivity.this);
                    drawerList.setAdapter(adapter);
                    drawerList.deferNotifyDataSetChanged();
                    // Defaults to front page, the eighth fixed row, when no title matches.
                    int checkedItem = 7;

                    // The loop has no break, so if two rows share the title the later one wins;
                    // with lastSubreddit "settings" the loop ends with 5.
                    for (int i = 0; i < drawerItems.size(); i++) {
                        String title = ((DrawerItem) drawerItems.get(i)).getTitle();
                        if (title.equals(lastSubreddit)) {
                            checkedItem = i;
                        }
                    }
                    // The first row's title flips between login and logout, so a page named after
                    // either maps to row 0 even when the current title no longer matches.
                    if (lastSubreddit.equals("login") || lastSubreddit.equals("logout")) {  // will lightup username other way
                        checkedItem = 0;
                    }

                    // Guards against an adapter list shorter than the chosen index; front page
                    // also scrolls the list back to its top.
                    if (drawerList.getAdapter().getCount() > checkedItem) {
                        drawerList.setItemChecked(checkedItem, true);
                        if (checkedItem == 7) {
                            drawerList.setSelectionAfterHeaderView();
                        }
                    }
                }
            }
        });
    }


    /**
     * Runs the subreddit lookup off the UI thread. The stored list is used only when logged out
     * and non-empty; otherwise DataFetcher is asked. The result is appended after fresh fixed
     * entries, and onPostExecute swaps the whole list in on the UI thread, so when several loads
     * overlap the last one to finish decides the drawer.
     */
    private void loadSubreddits() {
        new AsyncTask<String, Void, List>() {
            @Override
            protected List doInBackground(String... noParams) {
                List list = SubredditStore.getInstance(RedditBrowserActivity.this).getSubreddits();
                if (DataFetcher.getInstance().isLoggedIn() || (list == null || list.size() <= 0)) {
                    list = DataFetcher.getInstance().fetchSubreddits();
                }
                List newItems = buildDrawerItems();
                // A null result leaves just the eight fixed entries.
                if (list != null) {
                    Iterator<Subreddit> it = list.iterator();
                    while (it.hasNext()) {
                        Subreddit cur = it.next();
                        Logger.logInfo(TAG, "Found subreddit " + cur.getName());
                        newItems.add(new DrawerItem(-1, cur, false));
                    }
                }
                return newItems;
            }

            @Override
            protected void onPostExecute(List newItems) {
                super.onPostExecute(newItems);
                drawerItems = newItems;
                updateDrawer();
            }
        }.execute();
    }

    /**
     * Shows login in the first row at once, then reloads the full list in the background.
     */
    final void showLoggedOutItem() {
        drawerItems.remove(0);
        drawerItems.add(0, new DrawerItem(R.drawable.ic_action_accounts, "login", false));
        updateDrawer();
        loadSubreddits();
    }


    /**
     * Called after both login and logout, so the user lands on the front page with the new login
     * state.
     */
    final void showFrontPageAfterLogin() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An activity stopped or turned meanwhile can't change its fragments; the one that
                // replaces it starts on its own page in the new login state.
                if (!getSupportFragmentManager().isStateSaved()) {
                    navigateTo("front page", true);
                }
            }
        });
    }


    @Override
    protected void navigateTo(String subreddit, boolean suppressBackStack) {
        // Recorded before the superclass navigates, so the drawer highlight, saved state and later
        // filter changes all refer to this page.
        lastSubreddit = subreddit;
        super.navigateTo(subreddit, suppressBackStack);
    }

    @Override
    public void onFilterSelected(String filter) {
        // Reloads the current page with the new filter without adding a back stack entry.
        subredditFilter = filter;
        navigateTo(lastSubreddit, true);
        drawerLayout.closeDrawers();
    }

    @Override
    public void onSubredditAdded(String newSubredditName) {
        // Blank names are ignored; others are trimmed and lowercased, so "  AskScience " becomes
        // "askscience". Subscribing works only while the subreddits page is current, because the
        // fragment is looked up by that tag.
        if (!newSubredditName.trim().equals("")) {
            newSubredditName = newSubredditName.toLowerCase().trim();
            if (lastSubreddit.equals("subreddits")) {
                ((SubredditsFragment) getSupportFragmentManager().findFragmentByTag(lastSubreddit)).subscribeTo(newSubredditName);
            } else {
                Toast.makeText(RedditBrowserActivity.this, "Error adding subreddit " + newSubredditName, Toast.LENGTH_SHORT).show();
            }
        }


    }

    @Override
    protected void onReady() {
        // Registered here and removed again in onDestroy.
        DataFetcher.getInstance().addListener(authListener);
        onLoggedIn();
        MessagesService.startAlarm(this);
        loadSubreddits();
        // lastSubreddit can be null when the restored state or the launching extras held no value
        // under its key; the fallback is row 7, front page.
        if (lastSubreddit != null) {
            navigateTo(lastSubreddit, true);
        } else {
            DrawerItem item = (DrawerItem) drawerItems.get(7);
            navigateTo(item.getTitle(), true);
        }
    }

    @Override
    protected void onLoggedIn() {
        // Swaps only the first row to logout and redraws, then reloads the list so the subscribed
        // subreddits are fetched.
        drawerItems.remove(0);
        drawerItems.add(0, new DrawerItem(R.drawable.ic_action_accounts, "logout", false));
        updateDrawer();
        loadSubreddits();

    }

    @Override
    public String getTitleText() {
        return subredditFilter;
    }

    public void reloadCurrent() {
        // Reloads the current page without a new back stack entry.
        navigateTo(lastSubreddit, true);
    }


    /**
     * Reacts to login state changes reported by DataFetcher. A login shows logout, starts the
     * message alarm and goes to the front page. A logout does the reverse, shows a toast and
     * records an analytics event.
     */
    private AuthListener authListener = new AuthListener() {

        @Override
        public void onLogin() {
            Logger.logInfo(TAG, "onLogin called");
            onLoggedIn();

            MessagesService.startAlarm(RedditBrowserActivity.this);
            showFrontPageAfterLogin();
        }

        @Override
        public void onLogout() {
            Logger.logInfo(TAG, "onLogout called...");
            showLoggedOutItem();
            Toast.makeText(RedditBrowserActivity.this, getResources().getString(R.string.logout_success), Toast.LENGTH_SHORT).show();
            MessagesService.stopAlarm(RedditBrowserActivity.this);

            showFrontPageAfterLogin();
            Event analyticsEvent = new Event(Event.ANALYTICS_EVENTS.LOGOUT);
            AnalyticsTracker.getInstance((RedditApplication) getApplication()).trackEvent(analyticsEvent);
        }
    };

    @Override
    public void onBackPressed() {
        // Close the nav drawer if it's open, otherwise return with normal behavior
        if (drawerLayout != null && drawerLayout.isDrawerOpen(drawerList)) {
            drawerLayout.closeDrawer(drawerList);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the drawer toggle can update for the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DataFetcher dataFetcher = DataFetcher.getInstance();

        // Saved state takes priority over the launching intent's extras, and with neither the
        // activity opens the front page with the hot filter. Extras that name a page but no filter
        // leave subredditFilter null.
        drawerItems = buildDrawerItems();
        if (savedInstanceState != null) {
            lastSubreddit = savedInstanceState.getString(MESSAGES.LAST_SUBREDDIT.name());
            subredditFilter = savedInstanceState.getString(MESSAGES.SUBREDDIT_FILTER.name());
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras == null || !extras.containsKey(MESSAGES.LAST_SUBREDDIT.name())) {
                lastSubreddit = "front page";
                subredditFilter = "hot";
            } else {
                lastSubreddit = extras.getString(MESSAGES.LAST_SUBREDDIT.name());
                subredditFilter = extras.getString(MESSAGES.SUBREDDIT_FILTER.name());
            }
        }
        super.onCreate(savedInstanceState);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        // Must run before updateDrawer can act, since updateDrawer returns early until an adapter
        // is set.
        setupDrawerAdapter();

        // Both callbacks only defer to the base toggle.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_drawer, R.string.closed_drawer) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

        // Sets the first row for the current login state; either branch also starts a subreddit
        // load.
        if (dataFetcher.isLoggedIn()) {
            onLoggedIn();

        } else {
            showLoggedOutItem();
        }
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The shown fragment's title, its tag, becomes lastSubreddit, so Back leaves it
                // current; the first drawer entry with that title is highlighted. With no match, the
                // selection is left alone.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.activity_fragment_container);
                if (fragment != null) {
                    if (fragment instanceof BaseFragment) {
                        String title = ((BaseFragment) fragment).getTitle();
                        lastSubreddit = title;
                        int index = 0;
                        for (DrawerItem item : (List<DrawerItem>) drawerItems) {
                            if (item.getTitle().equals(title)) {
                                drawerList.setSelection(index);
                                drawerList.setItemChecked(index, true);
                                break;
                            }
                            index++;
                        }
                    } else {
                        Logger.logError(TAG, "Back stack changed to a fragment that ");
                    }

                }

            }
        });

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener added in onReady, so DataFetcher no longer calls back into this
        // activity.
        DataFetcher.getInstance().removeListener(authListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to the drawer toggle first
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Requests the MORE_CONTENT first-launch hint on every resume.
        FirstTimeLaunchUtils.getInstance().showFirstLaunchHint(this, FirstTimeLaunchUtils.FirstLaunchScreen.MORE_CONTENT);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(MESSAGES.LAST_SUBREDDIT.name(), lastSubreddit);
        // The filter is written only when set, while the page name is written even when null.
        if (subredditFilter != null) {
            outState.putString(MESSAGES.SUBREDDIT_FILTER.name(), subredditFilter);
        }
    }

    @Override
    public void onSubredditsChanged() {
        // A changed subscription list rebuilds the drawer rows.
        loadSubreddits();
    }
}
