/*
 * Drives login, logout, remembered credentials and the account page through the browser's drawer
 * and login fragment, against the test server. The helpers are meant to be used in order.
 * openDrawerEntry swaps the fragment in the container, fill and submit type into the fragment that
 * shown returns, and waitForToast and waitForFirstRow poll until background work reaches the UI.
 * Login state is held by the DataFetcher singleton and CredentialsStore, so the tests read them
 * directly, and they clear the in-memory cookie with setField to model a new start of the app.
 */
package com.eltetor.redditswipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.processbutton.iml.ActionProcessButton;
import com.eltetor.redditswipe.fragments.AccountFragment;
import com.eltetor.redditswipe.fragments.LoginFragment;
import com.eltetor.redditswipe.fragments.MainFragment;
import com.eltetor.redditswipe.utils.CredentialsStore;
import com.iangclifton.android.floatlabel.FloatLabel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Log in, log out, the stored login and the account page, from the launcher activity. */
public class LoginTest extends SiteTestBase {
    /**
     * Application context used for the alarm service, resources and the credentials store.
     */
    final Context app = RuntimeEnvironment.getApplication();

    static void openDrawerEntry(RedditBrowserActivity activity, String title) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // The row is found by its title, not a fixed position; indexOf gives -1 for a title that
        // is not in the drawer.
        int i = BrowserStartTest.drawerRows(activity).indexOf(title);
        // performItemClick needs a row view, so one is built from the adapter rather than taken
        // from the laid-out list.
        drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
        // Idling runs the posted fragment change, so shown sees the new fragment right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment shown(RedditBrowserActivity activity) {
        // Returns whatever fragment sits in the single content container; callers cast it to the
        // type they expect.
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_container);
    }

    /** Types into the login screen's fields (the focused one as a person would) and presses its button. */
    static ActionProcessButton submit(RedditBrowserActivity activity, String user, String password, boolean remember) {
        ActionProcessButton button = fill(activity, user, password, remember);
        button.performClick();
        // Idling lets the toasts from input checks appear before the caller reads them; a network
        // result is waited for separately with waitForToast.
        shadowOf(Looper.getMainLooper()).idle();
        return button;
    }

    /** Types into the login screen's fields and gives its button, not yet pressed. */
    static ActionProcessButton fill(RedditBrowserActivity activity, String user, String password, boolean remember) {
        // Clearing toasts first means a later wait matches only a toast raised by this attempt,
        // not one left from an earlier one.
        ShadowToast.reset();
        View root = shown(activity).getView();
        for (int id : new int[] {R.id.login_username, R.id.login_password}) {
            EditText field = ((FloatLabel) root.findViewById(id)).getEditText();
            // Focus moves to each field before it is typed into, so code that depends on the
            // focused field sees what a person would leave.
            shadowOf(activity).setCurrentFocus(field);
            field.setText(id == R.id.login_username ? user : password);
        }
        ((CheckBox) root.findViewById(R.id.login_remember_password)).setChecked(remember);
        // The button is returned unpressed, so a caller can press it and then recreate the
        // activity before the result arrives.
        return (ActionProcessButton) root.findViewById(R.id.login_dialog_login);
    }

    static void waitForToast(String text) {
        // Only the latest toast is compared, so an earlier matching toast followed by a different
        // one does not count.
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void waitForFirstRow(RedditBrowserActivity activity, String first, String... subreddits) {
        waitFor("drawer " + first + " " + Arrays.toString(subreddits), () -> {
            List<String> rows = BrowserStartTest.drawerRows(activity);
            // Row 0 is the login or logout entry, and the rows from index 8 on must equal the
            // given subreddits exactly and in order.
            return rows.get(0).equals(first) && rows.subList(8, rows.size()).equals(Arrays.asList(subreddits));
        });
    }

    @Test
    public void logInSeeTheAccountAndLogOut() throws Exception {
        RedditBrowserActivity activity = FrontPageTest.startOnFrontPage();
        openDrawerEntry(activity, "login");
        assertTrue(shown(activity) instanceof LoginFragment);
        submit(activity, "alice", "alicepass", true);
        waitForToast("logged in");
        // The subreddit rows differ after login and after logout, which shows the drawer was
        // rebuilt from each state.
        waitForFirstRow(activity, "logout", "pics", "askscience", "gadgets");
        waitFor("the front page", () -> shown(activity) instanceof MainFragment);
        // The tag is checked as well, so the fragment must be the front page itself and not just
        // any MainFragment.
        assertEquals("front page", shown(activity).getTag());

        openDrawerEntry(activity, "account");
        View page = shown(activity).getView();
        // The expected values come from the server's own about JSON, fetched without a cookie.
        JSONObject about = ((JSONObject) get("/user/alice/about.json", null)).getJSONObject("data");
        waitFor("alice's account", () -> FrontPageTest.text(page, R.id.account_username).equals("alice"));
        assertEquals("created 2 years ago", FrontPageTest.text(page, R.id.account_account_age));
        TextView linkKarma = (TextView) page.findViewById(R.id.account_link_karma);
        assertEquals(about.getString("link_karma"), linkKarma.getText().toString());
        assertEquals(about.getString("comment_karma"), FrontPageTest.text(page, R.id.account_comment_karma));
        // Link karma is drawn in holo_orange_light.
        assertEquals(app.getResources().getColor(android.R.color.holo_orange_light), linkKarma.getCurrentTextColor());
        AccountFragment account = (AccountFragment) shown(activity);
        account.onOptionsItemSelected(new RoboMenuItem(R.id.account_message));
        Intent message = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewMessageActivity.class.getName(), message.getComponent().getClassName());
        assertEquals("alice", message.getStringExtra(NewMessageActivity.Messages.USERNAME.name()));
        account.onOptionsItemSelected(new RoboMenuItem(R.id.account_browser));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("/u/alice"));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // A remembered login has scheduled at least one alarm, and logout must leave none
        // scheduled.
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());
        ShadowToast.reset();
        openDrawerEntry(activity, "logout");
        waitForToast("logged out");
        // Logout clears both the in-memory session and the stored credentials.
        assertFalse(DataFetcher.getInstance().isLoggedIn());
        assertFalse(CredentialsStore.hasCredentials(app));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        waitForFirstRow(activity, "login", "pics", "funny", "askscience");
        waitFor("the front page", () -> shown(activity) instanceof MainFragment);
    }

    @Test
    public void emptyFieldsSendNothingAndAWrongPasswordCanBeRetried() throws Exception {
        RedditBrowserActivity activity = FrontPageTest.startOnFrontPage();
        openDrawerEntry(activity, "login");
        // A username of only a space is treated as empty.
        ActionProcessButton button = submit(activity, " ", "alicepass", false);
        assertEquals("enter a username", ShadowToast.getTextOfLatestToast());
        // A refused input leaves the button enabled at progress 0, meaning no request was made.
        assertTrue(button.isEnabled() && button.getProgress() == 0);
        submit(activity, "alice", "", false);
        assertEquals("enter a password", ShadowToast.getTextOfLatestToast());
        assertTrue(button.isEnabled() && button.getProgress() == 0);

        submit(activity, "alice", "bobpass", false);
        waitForToast("login failed");
        // A refused password sets progress to -1 but leaves the button enabled, so the same screen
        // can retry.
        assertTrue(button.isEnabled() && button.getProgress() == -1);
        assertFalse(DataFetcher.getInstance().isLoggedIn());
        assertEquals("login", BrowserStartTest.drawerRows(activity).get(0));
        submit(activity, "alice", "alicepass", false);
        waitForToast("logged in");
        waitForFirstRow(activity, "logout", "pics", "askscience", "gadgets");
    }

    @Test
    public void turningTheScreenWhileLoggingInStillSaysLoggedIn() {
        ActivityController<RedditBrowserActivity> controller = Robolectric.buildActivity(RedditBrowserActivity.class).setup();
        waitForTitleCard(controller.get());
        openDrawerEntry(controller.get(), "login");
        // The click comes before recreate, so the login result arrives after the first activity is
        // gone; the toast and DataFetcher must still report success.
        fill(controller.get(), "alice", "alicepass", false).performClick();
        controller.recreate();
        waitForToast("logged in");
        assertTrue(DataFetcher.getInstance().isLoggedIn());
    }

    @Test
    public void onlyARememberedLoginLogsInAtTheNextStartAndARefusedOneGoesOnLoggedOut() throws Exception {
        RedditBrowserActivity activity = FrontPageTest.startOnFrontPage();
        openDrawerEntry(activity, "login");
        submit(activity, "bob", "bobpass", false);
        waitForToast("logged in");
        // Without remember, nothing is stored.
        assertFalse(CredentialsStore.hasCredentials(app));
        // A new start of the app: the session held in memory is gone.
        setField(DataFetcher.getInstance(), "cookie", null);
        // With no cookie and nothing stored, a new start stays logged out.
        RedditBrowserActivity next = FrontPageTest.startOnFrontPage();
        assertFalse(DataFetcher.getInstance().isLoggedIn());
        assertEquals("login", BrowserStartTest.drawerRows(next).get(0));

        openDrawerEntry(next, "login");
        submit(next, "bob", "bobpass", true);
        waitForToast("logged in");
        assertEquals("bob", CredentialsStore.getStoredUsername(app));
        setField(DataFetcher.getInstance(), "cookie", null);
        ShadowToast.reset();
        // Toasts were reset just before, so the awaited toast can only come from this start's
        // automatic login with the stored credentials.
        RedditBrowserActivity third = Robolectric.buildActivity(RedditBrowserActivity.class).setup().get();
        waitForToast("logged in");
        assertTrue(DataFetcher.getInstance().isLoggedIn());
        waitForFirstRow(third, "logout", "funny", "pics");

        // Stored credentials the site refuses: the error toast, and the start goes on logged out.
        CredentialsStore.saveCredentials(app, "bob", "oldpass");
        // The stored password is one the server refuses, so this start's automatic login fails.
        setField(DataFetcher.getInstance(), "cookie", null);
        ShadowToast.reset();
        RedditBrowserActivity fourth = Robolectric.buildActivity(RedditBrowserActivity.class).setup().get();
        waitForToast("login failed");
        assertFalse(DataFetcher.getInstance().isLoggedIn());
        // After the refusal the drawer shows the logged-out rows.
        waitForFirstRow(fourth, "login", "pics", "funny", "askscience");
    }

    @Test
    public void loggedOutTheAccountPageSaysToLogInAlsoWhenTurned() {
        ActivityController<RedditBrowserActivity> controller = Robolectric.buildActivity(RedditBrowserActivity.class).setup();
        RedditBrowserActivity activity = controller.get();
        waitForTitleCard(activity);
        openDrawerEntry(activity, "account");
        View page = shown(activity).getView();
        assertEquals("Login to see your account", FrontPageTest.text(page, R.id.account_username));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.account_link_karma).getVisibility());
        AccountFragment account = (AccountFragment) shown(activity);
        account.onOptionsItemSelected(new RoboMenuItem(R.id.account_browser));
        // Logged out, the browser item starts nothing and explains why in a toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("login first to open your account page in a browser", ShadowToast.getTextOfLatestToast());

        // Recreating builds a new fragment; idling lets it settle before its text is read from the
        // new activity.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Login to see your account", FrontPageTest.text(shown(controller.get()).getView(), R.id.account_username));
    }
}
