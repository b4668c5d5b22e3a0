/*
 * Shows a subreddit's posts, or a single post, as a horizontally swiped pager of per-post
 * fragments, with a spinner shown until they are ready. onAttach takes the title source from the
 * activity. onCreate reads the subreddit, the onePage flag and any saved post list, and loadData
 * either builds the pager from that list or starts a fetch task. The options menu acts on the post
 * at the pager's current position: it can open, share, reply, vote or refresh. When a page is
 * selected, the listener records analytics, starts auto-refresh on the new page, stops it on the
 * one before, and marks that earlier post as seen.
 */
package com.eltetor.redditswipe.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.eltetor.redditswipe.DataFetcher;
import com.eltetor.redditswipe.R;
import com.eltetor.redditswipe.RedditApplication;
import com.eltetor.redditswipe.RedditBrowserActivity;
import com.eltetor.redditswipe.RedditOneActivity;
import com.eltetor.redditswipe.analytics.AnalyticsTracker;
import com.eltetor.redditswipe.analytics.Event;
import com.eltetor.redditswipe.jazzyviewpager.JazzyViewPager;
import com.eltetor.redditswipe.model.Post;
import com.eltetor.redditswipe.utils.ClassNames;
import com.eltetor.redditswipe.utils.FirstTimeLaunchUtils;
import com.eltetor.redditswipe.utils.Logger;
import com.eltetor.redditswipe.utils.NotLoggedInException;
import com.eltetor.redditswipe.utils.SeenPostsTracker;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends BaseFragment {

    private static final String TAG = ClassNames.simpleNameOf(MainFragment.class);
    /**
     * Set in onAttach only when the activity implements TitleProvider; it is used only when a post
     * list is fetched.
     */
    private TitleProvider subredditSource;
    /**
     * Raw list of Post objects, null until it is restored or set; onSaveInstanceState casts it to
     * ArrayList, so it must be one.
     */
    protected List posts;
    PostPagerAdapter pagerAdapter;
    JazzyViewPager horizontalPager;
    private String subreddit;
    /**
     * True when the fragment shows a single post: loadPosts then uses the single-post task, and
     * getTitle uses that post's title.
     */
    private boolean onePage = false;

    /**
     * Create a new instance for the given subreddit; onePage loads a single post instead.
     */
    public static final MainFragment newInstance(String subreddit, boolean onePage) {
        // The literal key "MAIN_FRAGMENT_SUBREDDIT" must match the one read in onCreate and
        // written in onSaveInstanceState.
        MainFragment f = new MainFragment();

        Bundle b = new Bundle();
        b.putString("MAIN_FRAGMENT_SUBREDDIT", subreddit);
        b.putBoolean(MainFragment.MESSAGES.ONE_PAGE.name(), onePage);

        f.setArguments(b);

        return f;
    }


    /**
     * In single-post mode the task gets only the url. Otherwise it also gets the title from
     * subredditSource, so the list case needs onAttach to have found a TitleProvider. loadData
     * passes the subreddit value as the url.
     */
    private void loadPosts(View root, String url) {
        if (onePage) {
            new FetchSinglePostTask(this).execute(new String[]{url});
        } else {
            new FetchPostsTask(this, root).execute(new String[]{url, subredditSource.provideTitle()});
        }
    }

    /**
     * The spinner card stays visible until setupHorizontalPager hides it.
     */
    private void showSpinner(View root) {
        CardViewNative cardView = (CardViewNative) root.findViewById(R.id.main_spinnerCardView);
        cardView.setCard(new Card(getActivity(), R.layout.progress_bar_view));
        cardView.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout resource that'll be returned
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.main_page, container, false);

        // The pager is kept from view creation so the menu handler can read its current item
        // before setupHorizontalPager assigns the same view again.
        horizontalPager = (JazzyViewPager) rootView.findViewById(R.id.main_horizontal_pager);
        showSpinner(rootView);
        return rootView;
    }

    @Override
    public String getTitle() {
        // In single-post mode this returns the first post's title, or the app name while nothing
        // is loaded or that entry is null. Otherwise it returns the subreddit string.
        if (onePage) {
            if (posts != null && posts.size() > 0) {
                Post p = (Post) posts.get(0);
                if (p != null) {
                    return p.getMetadata().getTitle();
                }
            }
            return getResources().getString(R.string.app_name);
        } else {
            return subreddit;
        }
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // If the activity is not a TitleProvider the error is only logged, and subredditSource
        // stays null.
        if (a instanceof TitleProvider) {
            subredditSource = (TitleProvider) a;
        } else {
            Logger.logError(TAG, MainFragment.class.getCanonicalName()
                    + " launched from activity that wasn't an instance of "
                    + TitleProvider.class.getCanonicalName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Saved state wins over the arguments, so the subreddit, the flag and the post list
        // survive recreation.
        Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
        subreddit = args.getString("MAIN_FRAGMENT_SUBREDDIT");
        // A saved post list lets loadData build the pager straight away without fetching again.
        if (args.containsKey(MainFragment.MESSAGES.POST_LIST.name())) {
            posts = savedInstanceState.getParcelableArrayList(MainFragment.MESSAGES.POST_LIST.name());
        }
        onePage = args.getBoolean(MESSAGES.ONE_PAGE.name());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main_fragment_screen_slide_menu, menu);

    }

    /**
     * Posts already held go straight to the pager; otherwise a fetch starts and the spinner from
     * onCreateView stays up.
     */
    @Override
    protected void loadData(View root) {
        if (posts != null) {
            setupHorizontalPager(root);
        } else {
            loadPosts(root, subreddit);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Post selectedPost;

        // The post is picked only when the pager exists, posts are loaded and the current index is
        // inside the list. If any check fails, selectedPost stays null and every menu action is
        // skipped.
        if (horizontalPager != null
                && posts != null
                && horizontalPager.getCurrentItem() < posts.size()) {
            selectedPost = (Post) posts.get(horizontalPager.getCurrentItem());
        } else {
            selectedPost = null;
        }

        final FragmentActivity activity = getActivity();

        if (selectedPost != null) {
            // The post's content text serves as the url for both the browser and the share
            // actions.
            String url = selectedPost.getContent().getText();
            switch (item.getItemId()) {
                case R.id.menu_browser:
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(url));
                    startActivity(browserIntent);
                    break;
                case R.id.menu_share:
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    String subject = "Check it out ";
                    // The shared text is the fixed prefix followed directly by the url, sent as
                    // plain text.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, subject + url);
                    shareIntent.setType("text/plain");
                    startActivity(shareIntent);
                    break;
                case R.id.menu_comment:
                    // Any reply dialog already tagged "commentReply" is removed in the same
                    // transaction, so at most one is shown. The transaction goes on the back stack
                    // so Back dismisses it.
                    final FragmentManager fm = getChildFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    DialogFragment prev = (DialogFragment) fm.findFragmentByTag("commentReply");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    DialogFragment df = CommentReplyFragment.newInstanceForPost(selectedPost);
                    df.show(ft, "commentReply");
                    break;
                case R.id.menu_downvote:
                    // Voting runs off the main thread. A NotLoggedInException sets loginRequired,
                    // so the toast can tell a missing login apart from other failures. The toasts
                    // use the activity captured before the task started.
                    new AsyncTask() {
                        private boolean loginRequired = false;

                        protected Boolean vote(Void... args) {
                            try {
                                DataFetcher fetcher = DataFetcher.getInstance();
                                // false requests a downvote; prefixId turns the post id into a
                                // link-type id for the vote call.
                                return fetcher.vote(false,
                                        fetcher.prefixId(DataFetcher.ThingType.LINK, selectedPost.getMetadata().getId()));
                            } catch (NotLoggedInException e) {
                                loginRequired = true;
                                return false;
                            }
                        }

                        protected void showVoteResult(Boolean success) {
                            super.onPostExecute(success);
                            if (success) {
                                Toast.makeText(activity, "downvoted", Toast.LENGTH_SHORT).show();
                            } else if (loginRequired) {
                                Toast.makeText(activity, "login to downvote", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(activity, "error downvoting", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        protected Object doInBackground(Object[] objects) {
                            // The raw AsyncTask passes its arguments through to vote, and its
                            // Boolean result reaches showVoteResult via onPostExecute.
                            return vote((Void[]) objects);
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            showVoteResult((Boolean) o);
                        }
                    }.execute(new Void[0]);
                    break;
                case R.id.menu_upvote:
                    // Mirrors the downvote task, with true passed to vote and upvote messages in
                    // the toasts.
                    new AsyncTask() {
                        private boolean loginRequired = false;

                        protected Boolean vote(Void... args) {
                            try {
                                DataFetcher fetcher = DataFetcher.getInstance();
                                return fetcher.vote(true,
                                        fetcher.prefixId(DataFetcher.ThingType.LINK, selectedPost.getMetadata().getId()));
                            } catch (NotLoggedInException e) {
                                loginRequired = true;
                                return false;
                            }
                        }

                        protected void showVoteResult(Boolean success) {
                            super.onPostExecute(success);
                            if (success) {
                                Toast.makeText(activity, "upvoted", Toast.LENGTH_SHORT).show();
                            } else if (loginRequired) {
                                Toast.makeText(activity, "login to upvote", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(activity, "error upvoting", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        protected Object doInBackground(Object[] objects) {
                            return vote((Void[]) objects);
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            showVoteResult((Boolean) o);
                        }
                    }.execute(new Void[0]);
                    break;
                case R.id.menu_refresh:
                    // If the current page is a LoadingFragment, the post page it has loaded sits
                    // in its child container, so that child is used instead.
                    int currentFrame = horizontalPager.getCurrentItem();
                    Fragment page = (Fragment) pagerAdapter.instantiateItem(horizontalPager, currentFrame);
                    // A loading page shows the post it loaded in a page of its own, held as its child.
                    if (page instanceof LoadingFragment) {
                        page = page.getChildFragmentManager().findFragmentById(R.id.loadedFragmentContainer);
                    }
                    // Every page reached here must be a HorizontalScreenSlidePageFragment once any
                    // loading wrapper is unwrapped.
                    HorizontalScreenSlidePageFragment hFragment = (HorizontalScreenSlidePageFragment) page;
                    // With the title on top the whole list is reloaded, but only inside
                    // RedditBrowserActivity. Any other vertical page refreshes just that page.
                    if (hFragment.getVerticalPage().equals(HorizontalScreenSlidePageFragment.VerticalPageDescriptor.TITLE_PAGE)) {
                        // on the title page, reload the whole data set
                        if(getActivity() != null && getActivity() instanceof RedditBrowserActivity) {
                            ((RedditBrowserActivity) getActivity()).reloadCurrent();
                        }
                    } else {
                        hFragment.refreshCurrentPage();
                    }

                    break;

            }
        }
        // The superclass result is returned for every item, whether or not the switch handled it.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called with posts already set. It hides the spinner, shows the pager and its containers, and
     * builds the adapter over posts and the subreddit, passing onePage to setAllLoaded.
     */
    protected void setupHorizontalPager(View root) {
        root.findViewById(R.id.main_spinnerCardView).setVisibility(View.INVISIBLE);
        JazzyViewPager mPager = (JazzyViewPager) root.findViewById(R.id.main_horizontal_pager);
        mPager.setVisibility(View.VISIBLE);
        root.setVisibility(View.VISIBLE);
        root.findViewById(R.id.main_container_horizontal).setVisibility(View.VISIBLE);
        // A null activity is only logged; setup carries on.
        if (getActivity() == null) {
            Logger.logError(TAG, "Error setting up main fragment's UI, activity is null");
        }
        horizontalPager = mPager;
        horizontalPager.setVisibility(View.VISIBLE);
        horizontalPager.setTransitionEffect(JazzyViewPager.TransitionEffect.ZoomIn);
        // Keeps five posts on each side of the current one alive.
        horizontalPager.setOffscreenPageLimit(5);
        pagerAdapter = new PostPagerAdapter(root.getContext(), horizontalPager, getChildFragmentManager(), posts, subreddit);
        pagerAdapter.setAllLoaded(onePage);
        horizontalPager.setAdapter(pagerAdapter);
        pagerAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
            }
        });
        // Watch for page changes, so we mark posts as seen.
        final int earlyPosition = 0;
        horizontalPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Track what pages get used for analytics
                if (getActivity() != null) {
                    // Each selection is sent to analytics as a NEXT_PAGE event carrying the new
                    // position.
                    Event trackPage = new Event(Event.ANALYTICS_EVENTS.NEXT_PAGE,
                            position);
                    AnalyticsTracker mTracker = AnalyticsTracker
                            .getInstance((RedditApplication) getActivity().getApplication());
                    mTracker.trackEvent(trackPage);
                }

                // Start auto scrolling on the page that just became visible
                Fragment fragment = (Fragment) pagerAdapter.instantiateItem(horizontalPager, position);
                if (fragment != null && fragment instanceof HorizontalScreenSlidePageFragment) {
                    HorizontalScreenSlidePageFragment hFragment = (HorizontalScreenSlidePageFragment) fragment;
                    hFragment.startAutoScroll();
                }

                // Mark the previous post as seen
                int markPostSeen = position - 1;
                if (markPostSeen >= earlyPosition) {
                    final Post post = pagerAdapter.getPost(markPostSeen);
                    if (post != null) {
                        final FragmentActivity activity = getActivity();
                        SeenPostsTracker tracker = SeenPostsTracker.getInstance(activity);
                        tracker.markSeen(activity, post.getMetadata().getId());
                    }

                    // stop auto scrolling on the previous page
                    fragment = (Fragment) pagerAdapter.instantiateItem(horizontalPager, markPostSeen);
                    if (fragment != null && fragment instanceof HorizontalScreenSlidePageFragment) {
                        HorizontalScreenSlidePageFragment hFragment = (HorizontalScreenSlidePageFragment) fragment;
                        hFragment.stopAutoScroll();
                    }
                }

                // Outside RedditOneActivity the drawer hint is requested on every page change.
                if(!(getActivity() instanceof RedditOneActivity)) {
                    // so long as we're not in RedditOneActivity
                    FirstTimeLaunchUtils.getInstance()
                            .showFirstLaunchHint(getActivity(), FirstTimeLaunchUtils.FirstLaunchScreen.DRAWER);
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("MAIN_FRAGMENT_SUBREDDIT", subreddit);
        if (posts != null) {
            outState.putParcelableArrayList(MESSAGES.POST_LIST.name(), (ArrayList) posts);
        }
        outState.putBoolean(MESSAGES.ONE_PAGE.name(), onePage);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getView() != null) {
            getView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        // The view is hidden while the fragment is paused and shown again in onResume.
        if(getView() != null) {
            getView().setVisibility(View.INVISIBLE);
        }
        super.onPause();
    }

    /**
     * Only POST_LIST and ONE_PAGE are used as bundle keys in this class.
     */
    public enum MESSAGES {
        POST_LIST, LAST_SUBREDDIT, QUICK_LOAD_MENU_ITEM, SUBREDDIT_FILTER,
        ONE_PAGE;
    }
}
