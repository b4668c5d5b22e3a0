/*
 * Shows a user's name, account age and link and comment karma. loadData reads the saved state
 * captured in onCreate, falling back to the fragment arguments. A parcelled Account is shown
 * directly. A username is fetched in the background through DataFetcher and shown when the task
 * finishes, while the placeholder username instead shows a login prompt and hides the stats. The
 * options menu opens NewMessageActivity or the stored user's page in a browser, and
 * onSaveInstanceState writes back the keys that loadData reads.
 */
package com.eltetor.redditswipe.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.eltetor.redditswipe.DataFetcher;
import com.eltetor.redditswipe.NewMessageActivity;
import com.eltetor.redditswipe.R;
import com.eltetor.redditswipe.RedditApplication;
import com.eltetor.redditswipe.analytics.AnalyticsTracker;
import com.eltetor.redditswipe.analytics.Event;
import com.eltetor.redditswipe.model.Account;
import com.eltetor.redditswipe.utils.AppUtils;
import com.eltetor.redditswipe.utils.ClassNames;
import com.eltetor.redditswipe.utils.CredentialsStore;
import com.eltetor.redditswipe.utils.Logger;

import org.ocpsoft.prettytime.PrettyTime;

public class AccountFragment extends BaseFragment
{
    // Static Data
    public static final String TAG = ClassNames.simpleNameOf(AccountFragment.class);
    // Views
    private TextView usernameView, accountAgeView, linkKarmaView, commentKarmaView;

    // State
    Account account;
    String username;
    private String createdText;
    /**
     * Holds the bundle given to onCreate until the next loadData call consumes it; null means the
     * arguments are read instead.
     */
    private Bundle savedState = null;

    /**
     * Must run before showAccountInfo, which copies createdText into the age view; a missing
     * account or missing creation date gives "created ?".
     */
    final void formatAccountAge()
    {
        PrettyTime prettyTime = new PrettyTime();
        if (null == account || null == account.getCreated())
            createdText = "created ?";
        else
            createdText = "created " + prettyTime.format(account.getCreated());
    }

    /**
     * Reads account without a null check, so it is only called after account has been assigned.
     * Karma of 0 is colored orange like positive values, and negative values are blue.
     */
    final void showAccountInfo()
    {
        usernameView.setText(account.getName());
        accountAgeView.setText(createdText);

        long linkKarma = account.getLinkKarma();
        linkKarmaView.setText(String.valueOf(linkKarma));
        if (linkKarma >= 0)
            linkKarmaView.setTextColor(getResources().getColor(android.R.color.holo_orange_light));
        else
            linkKarmaView.setTextColor(getResources().getColor(android.R.color.holo_blue_light));

        long commentKarma = account.getCommentKarma();
        commentKarmaView.setText(String.valueOf(commentKarma));
        if (commentKarma >= 0)
            commentKarmaView.setTextColor(getResources().getColor(android.R.color.holo_orange_light));
        else
            commentKarmaView.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.account_fragment, container, false
        );

        // One typeface from AppUtils is applied to all four text views found below.
        Typeface typeface = AppUtils.getTypeface(rootView.getContext());

        usernameView = (TextView) rootView.findViewById(R.id.account_username);
        usernameView.setTypeface(typeface);

        accountAgeView = (TextView) rootView.findViewById(R.id.account_account_age);
        accountAgeView.setTypeface(typeface);

        linkKarmaView = (TextView) rootView.findViewById(R.id.account_link_karma);
        linkKarmaView.setTypeface(typeface);

        commentKarmaView = (TextView) rootView.findViewById(R.id.account_comment_karma);
        commentKarmaView.setTypeface(typeface);

        return rootView;
    }

    @Override
    public String getTitle()
    {
        return "account";
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Event accountFragmentAnalytics = new Event(Event.ANALYTICS_EVENTS.ACCOUNT);
        AnalyticsTracker.getInstance((RedditApplication) activity.getApplication())
                        .trackEvent(accountFragmentAnalytics);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        // Required for onCreateOptionsMenu to be called, so that the account menu gets added.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.account_fragment_menu, menu);
    }

    @Override
    protected void loadData(final View rootView)
    {
        // Saved state, if any, takes precedence over the fragment arguments
        Bundle args = getArguments();
        if (savedState != null)
            args = savedState;
        // Clearing it means the saved bundle is used only once; any later loadData call falls back
        // to the arguments.
        savedState = null;

        // ACCOUNT is checked before USERNAME, so a bundle holding both shows the stored account
        // with no fetch.
        if (args.containsKey(AccountMessages.ACCOUNT.name())) {
            this.account = args.getParcelable(AccountMessages.ACCOUNT.name());
            formatAccountAge();
            showAccountInfo();
        } else if (args.containsKey(AccountMessages.USERNAME.name())) {
            this.username = args.getString(AccountMessages.USERNAME.name());
            if (!username.equals("USERNAME_PLACEHOLDER")) {
                // The fetch runs off the main thread in doInBackground, and onPostExecute runs
                // back on the main thread, where it may update the views.
                new AsyncTask<String, Void, Account>() {
                    @Override
                    protected Account doInBackground(String... urls) {
                        DataFetcher dataFetcher = DataFetcher.getInstance();
                        return dataFetcher.fetchAccount(username);
                    }

                    @Override
                    protected void onPostExecute(Account account) {
                        super.onPostExecute(account);
                        // The field is reached through AccountFragment.this because the parameter
                        // of the same name shadows it.
                        AccountFragment.this.account = account;
                        formatAccountAge();
                        showAccountInfo();
                    }
                }.execute();
            } else {
                // For the placeholder, only the username view stays visible and shows a prompt.
                // The age, both karma values and their labels become INVISIBLE, keeping their
                // space in the layout.
                usernameView.setText("Login to see your account");
                accountAgeView.setVisibility(View.INVISIBLE);
                linkKarmaView.setVisibility(View.INVISIBLE);
                commentKarmaView.setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.account_comment_karma_label).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.account_link_karma_label).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        FragmentActivity activity = getActivity();
        if (null != activity) {
            // The username comes from CredentialsStore, not from the username field, so both menu
            // actions refer to the stored login.
            String username = CredentialsStore.getStoredUsername(activity);

            switch (item.getItemId()) {
                case R.id.account_message:
                    Intent intent = new Intent(activity, NewMessageActivity.class);

                    intent.putExtra(NewMessageActivity.Messages.USERNAME.name(), username);
                    startActivity(intent);

                    return true;
                case R.id.account_browser:
                    // An empty stored username is treated as not logged in: a toast is shown and
                    // the item still counts as handled.
                    if (username.equals("")) {
                        Toast.makeText(activity, "login first to open your account page in a browser", Toast.LENGTH_LONG)
                         .show();
                        return true;
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW);
                        // Appends the stored name to the site's user page path and hands the
                        // address to whatever app handles ACTION_VIEW.
                        intent.setData(Uri.parse("http://www.reddit.com/u/" + username));
                        startActivity(intent);

                        return true;
                    }
            }
        } else {
            Logger.logError(TAG, "Error selecting item in options menu, activity is null");
        }

        // Reached when the activity is null or the item id matches neither case, leaving the item
        // to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // ACCOUNT is written only once an account is loaded; on restore loadData checks it first.
        outState.putString(AccountMessages.USERNAME.name(), username);
        if (account != null)
            outState.putParcelable(AccountMessages.ACCOUNT.name(), account);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The constant names serve as the bundle keys shared by the arguments, the saved state and
     * loadData.
     */
    public enum AccountMessages
    {
        ACCOUNT,
        USERNAME
    }
}
