/*
 * Abstract base for the main screens: it swaps fragments into one container by a string item name,
 * posts comment replies, and logs in at startup from stored credentials. navigateTo maps the item
 * to a login, subreddits, messages, post, account or settings fragment, or otherwise treats it as
 * a subreddit name for MainFragment, and replaceFragment commits it with animations under the item
 * as tag so later calls can find it. onCreate starts MessagesService with a check flag, then calls
 * onReady either directly or after the background login finishes. Subclasses supply onLoggedIn and
 * getTitleText and may override onReady.
 */
package com.eltetor.redditswipe;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.eltetor.redditswipe.fragments.AccountFragment;
import com.eltetor.redditswipe.fragments.LoginFragment;
import com.eltetor.redditswipe.fragments.MainFragment;
import com.eltetor.redditswipe.fragments.MessagesFragment;
import com.eltetor.redditswipe.fragments.OnReplySubmittedListener;
import com.eltetor.redditswipe.fragments.PostFragment;
import com.eltetor.redditswipe.fragments.SettingsFragment;
import com.eltetor.redditswipe.fragments.SubredditsFragment;
import com.eltetor.redditswipe.fragments.TitleProvider;
import com.eltetor.redditswipe.services.MessagesService;
import com.eltetor.redditswipe.utils.ClassNames;
import com.eltetor.redditswipe.utils.CredentialsStore;
import com.eltetor.redditswipe.utils.NotLoggedInException;

public abstract class RedditActivity extends BaseActivity implements OnReplySubmittedListener, TitleProvider {
	private static final String TAG = ClassNames.simpleNameOf(RedditActivity.class);

	/**
	 * Starts true so the first navigation adds no back-stack entry; replaceFragment sets it false
	 * after any suppressed replacement. Example: navigateTo("subreddits") first passes true, so
	 * there is no entry and the flag becomes false; a later navigateTo("messages") passes false
	 * and adds a "mainBackstackLevel" entry.
	 */
	private boolean keepOffBackStack = true;

	/**
	 * tag is what navigateTo later looks up with findFragmentByTag; backstack names the entry
	 * added when the back stack is not suppressed.
	 */
	private void replaceFragment(int containerViewId, Fragment fragment, boolean suppressBackStack, String backstack,
			String tag) {

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// The same enter and exit animations are given for popping, so going back animates as
		// well.
		fragmentTransaction.setCustomAnimations(R.anim.animate_fragment_in, R.anim.animate_fragment_out,
				R.anim.animate_fragment_in, R.anim.animate_fragment_out);
		fragmentTransaction.replace(containerViewId, fragment, tag);
		if (!suppressBackStack) {
			fragmentTransaction.addToBackStack(backstack);
		}

		// The flag is only ever cleared here and is never set back to true, so only the earliest
		// suppressed navigation stays off the back stack.
		if (suppressBackStack) {
			keepOffBackStack = false;
		}

		fragmentTransaction.commit();
	}

	private void showMainFragment(View container, String subredditName, boolean suppressBackStack, String backstack) {

		container.setVisibility(View.VISIBLE);
		// The second argument tells MainFragment whether this activity is a RedditOneActivity.
		replaceFragment(R.id.activity_fragment_container, MainFragment.newInstance(subredditName, this instanceof RedditOneActivity),
				suppressBackStack, backstack, subredditName);
	}

	/**
	 * Called by fragments when a reply is submitted; the comment is posted off the UI thread and
	 * the outcome is reported by toast.
	 */
	@Override
	public void onReplySubmitted(final String parentId, final String replyText) {
		new AsyncTask<Void, Void, Boolean>() {

			private boolean notLoggedIn = false;

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean success;
				try {
					success = DataFetcher.getInstance().postComment(parentId, replyText);
				} catch (NotLoggedInException e) {
					notLoggedIn = true;
					success = false;
				}
				return success;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				super.onPostExecute(success);

				// notLoggedIn is checked first because success is also false in that case.
				if (notLoggedIn) {
					Toast.makeText(RedditActivity.this, "you need to login to reply", Toast.LENGTH_SHORT).show();
				} else if (success) {
					Toast.makeText(
							RedditActivity.this,
							"posted reply, refresh page to see reply (I'll try to fix this next release :))",
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(RedditActivity.this, "error posting comment", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	protected void navigateTo(String item, boolean suppressBackStack) {

		FrameLayout container = (FrameLayout) findViewById(R.id.activity_fragment_container);

		// A fragment already committed under this item's tag, if any.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(item);
		// if fragment isHidden, don't destroy it, just show it again
		if (fragment != null) {
			// A visible existing fragment is re-committed with a back-stack entry, and execution
			// then continues to the item branches below, which commit a new fragment for the same
			// item.
			if (!fragment.isHidden()) {
				replaceFragment(R.id.activity_fragment_container, fragment, false, "mainBackstackLevel", item);
			} else {
				// For a hidden fragment, a new MainFragment is shown only when the back stack is
				// suppressed; either way the method returns without invalidating the menu.
				if (suppressBackStack) {
					showMainFragment(container, item, true, "mainBackstackLevel");
				}
				return;
			}
		}

		if (item.equals(this.getResources().getString(R.string.login))) {
			container.setVisibility(View.VISIBLE);
			replaceFragment(R.id.activity_fragment_container, new LoginFragment(), keepOffBackStack, "mainBackstackLevel",
					item);

		} else if (item.equals(this.getResources().getString(R.string.logout))) {
			// Logout only resets the fetcher and leaves the current fragment in place; the menu is
			// still rebuilt below.
			DataFetcher.getInstance().reset(this);
		} else if (item.equals("subreddits")) {
			container.setVisibility(View.VISIBLE);
			replaceFragment(R.id.activity_fragment_container, new SubredditsFragment(), keepOffBackStack,
					"mainBackstackLevel", item);
		} else if (item.equals("messages")) {
			container.setVisibility(View.VISIBLE);
			replaceFragment(R.id.activity_fragment_container, new MessagesFragment(), keepOffBackStack,
					"mainBackstackLevel", item);
		} else if (item.equals("post")) {
			container.setVisibility(View.VISIBLE);
			replaceFragment(R.id.activity_fragment_container, new PostFragment(), keepOffBackStack, "mainBackstackLevel",
					item);
		} else if (item.equals("account")) {
			container.setVisibility(View.VISIBLE);

			Fragment accountFrag = new AccountFragment();
			String username = CredentialsStore.getStoredUsername(this);
			// An empty stored username is replaced with a fixed string, so AccountFragment
			// receives a non-empty username argument.
			if (username.equals("")) {
				username = "USERNAME_PLACEHOLDER";
			}
			Bundle args = new Bundle();
			args.putString(AccountFragment.AccountMessages.USERNAME.name(), username);
			accountFrag.setArguments(args);

			replaceFragment(R.id.activity_fragment_container, accountFrag, keepOffBackStack, "mainBackstackLevel", item);
		} else if (item.equals(this.getResources().getString(R.string.settings))) {
			container.setVisibility(View.VISIBLE);
			replaceFragment(R.id.activity_fragment_container, new SettingsFragment(), keepOffBackStack,
					"mainBackstackLevel", item);

		} else {
			// Any item matching no known name is treated as a subreddit; for example "pics" shows
			// a MainFragment tagged "pics".
			showMainFragment(container, item, keepOffBackStack, "mainBackstackLevel");
		}

		// Rebuilds the action bar menu, since the shown fragment or the login state may have
		// changed.
		this.invalidateOptionsMenu();
	}

	/**
	 * Hook called once onCreate's setup is done, after the automatic login attempt when one is
	 * made; the default does nothing.
	 */
	protected void onReady() {
		//child should override
	};

	/**
	 * Called on the UI thread only after a successful automatic login, just before onReady.
	 */
	protected abstract void onLoggedIn();

	public abstract String getTitleText();

	@Override
	public String provideTitle() {
		return getTitleText();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final DataFetcher fetcher = DataFetcher.getInstance();

		// MessagesService is started with the check flag on every creation of the activity.
		Intent checkMessageIntent = new Intent(this, MessagesService.class);
		checkMessageIntent.putExtra("CHECK_MESSAGES_MESSAGE", true);
		this.startService(checkMessageIntent);

		setContentView(R.layout.activity_screen_slide);
		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.activity_background));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		//if credentials are stored but not logged in yet, login
		if (CredentialsStore.hasCredentials(this) && !fetcher.isLoggedIn()) {
			// Login runs off the UI thread, and onReady waits for onPostExecute so subclasses see
			// the login outcome; the "" passed to execute is not used by doInBackground.
			new AsyncTask<String, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(String... params) {
					// Stored credentials are read inside the background task, next to the network
					// login that uses them.
					final String un = CredentialsStore.getStoredUsername(RedditActivity.this);
					final String pw = CredentialsStore.getStoredPassword(RedditActivity.this);
					return fetcher.login(RedditActivity.this, un, pw, false);
				}

				@Override
				protected void onPostExecute(Boolean loginSuccess) {
					super.onPostExecute(loginSuccess);

					if (loginSuccess) {
						RedditActivity.this.onLoggedIn();

						Toast.makeText(RedditActivity.this, RedditActivity.this.getString(R.string.login_success),
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(RedditActivity.this, RedditActivity.this.getString(R.string.login_error),
								Toast.LENGTH_LONG).show();
					}

					// onReady runs after both a successful and a failed login.
					RedditActivity.this.onReady();
				}

			}.execute("");
		} else {
			// Either no credentials are stored or the fetcher is already logged in, so the
			// activity is ready at once.
			this.onReady();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	public enum MESSAGES {
		POST_LIST, LAST_SUBREDDIT, QUICK_LOAD_MENU_ITEM, SUBREDDIT_FILTER

	}
}
