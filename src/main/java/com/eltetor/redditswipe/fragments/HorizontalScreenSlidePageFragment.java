/*
 * Shows one post as a vertical pager of child fragments and tracks which of them is on top:
 * position 0 is the title, 1 the content and 2 the comments. newInstance stores the horizontal
 * index and the post in the arguments. onCreate restores both from saved state or from those
 * arguments, and onCreateView builds the pager only when a post came back. The page-change
 * listener updates verticalPage, notifies the selected child and shows first-launch hints.
 * startAutoScroll and stopAutoScroll manage one delayed refresh task for the content child, and
 * they rely on setupPager having run.
 */
package com.eltetor.redditswipe.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltetor.redditswipe.R;
import com.eltetor.redditswipe.RedditOneActivity;
import com.eltetor.redditswipe.model.Post;
import com.eltetor.redditswipe.utils.ClassNames;
import com.eltetor.redditswipe.utils.FirstTimeLaunchUtils;
import com.eltetor.redditswipe.utils.Logger;
import com.eltetor.redditswipe.utils.PreferenceUtils;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import java.util.Timer;

public class HorizontalScreenSlidePageFragment extends Fragment {

    static final String TAG = ClassNames.simpleNameOf(HorizontalScreenSlidePageFragment.class);
    /**
     * The adapter and viewPager are set only by setupPager, so they stay null when no post was
     * restored; refreshCurrentPage and startAutoScroll depend on them.
     */
    VerticalPagerAdapter adapter;
    VerticalViewPager viewPager;
    Post post;

    /**
     * The following define which vertical "page" is currently at the top of the vertical stack of fragments
     */
    VerticalPageDescriptor verticalPage = VerticalPageDescriptor.TITLE_PAGE;

    /**
     * Index of this fragment in the horizontal pager, taken from the arguments or saved state;
     * here it is only logged and returned by the getter.
     */
    private int horizontalPage;

    /**
     * The pending refresh task and the Timer that runs it; both are replaced on each
     * startAutoScroll.
     */
    private RefreshTimerTask scrollTask;
    private Timer timer;

    /**
     * The bundle keys are the Messages enum names, which restoreState and onSaveInstanceState read
     * and write with the same keys.
     */
    public static HorizontalScreenSlidePageFragment newInstance(int page, Post post) {
        Logger.logVerbose(TAG, "Creating horizontal fragment on page " + page);
        HorizontalScreenSlidePageFragment fragment = new HorizontalScreenSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(Messages.HORIZONTAL_PAGE.name(), page);
        args.putParcelable(Messages.POST.name(), post);
        fragment.setArguments(args);
        return fragment;
    }

    public int getHorizontalPage() {
        return horizontalPage;
    }

    public VerticalPageDescriptor getVerticalPage() {
        return verticalPage;
    }

    /**
     * Asks the adapter for the child at the pager's current position and tells it that it is
     * visible again; MainFragment calls this to refresh when the title page is not on top.
     */
    public void refreshCurrentPage() {
        int currentItem = viewPager.getCurrentItem();
        VerticalScreenSlidePageFragment verticalFragment = (VerticalScreenSlidePageFragment) adapter.instantiateItem(viewPager, currentItem);
        verticalFragment.onPageVisible();
    }

    protected void setupPager(View root) {
        viewPager = (VerticalViewPager) root.findViewById(R.id.vertical_pager);
        // A limit of 3 pages on each side keeps all three vertical pages created while any one of
        // them is showing.
        viewPager.setOffscreenPageLimit(3);
        adapter = new VerticalPagerAdapter(getChildFragmentManager());
        adapter.setPost(post);
        viewPager.setAdapter(adapter);
        // Track which vertical page is showing
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                Logger.logInfo(TAG, "page changed to "+position);
                // The checks run in order: title, then comments, then content. For a self
                // post, any non-zero position is read as COMMENTS_PAGE, so position 1 never
                // becomes CONTENT_PAGE.
                boolean isTitlePage = position == 0;
                boolean isCommentsPage = position == 2 || post.getMetadata().isSelfPost();
                boolean isContentPage = position == 1;
                if (isTitlePage) {
                    verticalPage = VerticalPageDescriptor.TITLE_PAGE;
                } else if (isCommentsPage) {
                    verticalPage = VerticalPageDescriptor.COMMENTS_PAGE;
                } else if (isContentPage) {
                    verticalPage = VerticalPageDescriptor.CONTENT_PAGE;
                }
                // Always notify the page that the pager moved to
                VerticalScreenSlidePageFragment fragment = (VerticalScreenSlidePageFragment) adapter.instantiateItem(viewPager, position);
                fragment.onPageSelected();

                // On the contents page with comment pre-fetching enabled, notify the comments page too
                if (isContentPage && getActivity() != null && PreferenceUtils.shouldPreFetchComments(getActivity())) {
                    fragment = (VerticalScreenSlidePageFragment) adapter.instantiateItem(viewPager, 2);
                    if (fragment != null) {
                        fragment.onPageSelected();
                    }
                }

                // No hints are shown inside RedditOneActivity, and the title page never triggers
                // one.
                if(getActivity() != null && !(getActivity() instanceof RedditOneActivity)) {
                    if (verticalPage.equals(VerticalPageDescriptor.CONTENT_PAGE)) {
                        // if content, hint comments
                        FirstTimeLaunchUtils.getInstance().showFirstLaunchHint(getActivity(), FirstTimeLaunchUtils.FirstLaunchScreen.COMMENTS);
                    } else if (verticalPage.equals(VerticalPageDescriptor.COMMENTS_PAGE)) {
                        // if comments, hint more posts
                        FirstTimeLaunchUtils.getInstance().showFirstLaunchHint(getActivity(), FirstTimeLaunchUtils.FirstLaunchScreen.MORE_POST);
                    }
                }
            }
        });
        root.invalidate();
    }

    /**
     * MainFragment calls this when this page becomes the selected horizontal page; it does nothing
     * unless web-page pre-fetching is on and the pager was built. Position 1 is the content child.
     */
    public void startAutoScroll() {
        // start the refresh timer
        if (getActivity() != null && PreferenceUtils.shouldPreFetchWebPages(getActivity()) && adapter != null) {
            VerticalScreenSlidePageFragment webPage = (VerticalScreenSlidePageFragment) adapter.instantiateItem(viewPager, 1);
            if (webPage != null) {
                // Any pending task is cancelled first, so that at most one refresh runs per page.
                // The new one fires after 1500 ms on a new Timer; the last one is cancelled, which
                // ends its thread.
                if (scrollTask != null) {
                    scrollTask.setCancelled(true);
                }
                scrollTask = new RefreshTimerTask(webPage);
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                timer.schedule(scrollTask, 1500);
            }
        }
    }

    /**
     * Sets the cancelled flag on the pending task and drops the reference; the Timer is kept until
     * the next startAutoScroll cancels it.
     */
    public void stopAutoScroll() {
        if (scrollTask != null) {
            scrollTask.setCancelled(true);
            scrollTask = null;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout resource that'll be returned
        Logger.logVerbose(TAG, "Inflating view "+horizontalPage);
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.horizontal_fragment_screen_slide_page, container, false);

        Logger.logVerbose(TAG, "Running async task");
        // With no post the bare layout is returned and the vertical pager is never set up.
        if (post != null) {
            setupPager(rootView);
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence, so values survive recreation even if the arguments were
        // changed.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            restoreState(getArguments());
        }
    }

    /**
     * The bundle must not be null, so the fragment has to be created through newInstance; despite
     * the parameter name it is also given the arguments bundle.
     */
    protected void restoreState(Bundle savedInstanceState) {
        horizontalPage = savedInstanceState.getInt(Messages.HORIZONTAL_PAGE.name());
        post = savedInstanceState.getParcelable(Messages.POST.name());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(Messages.HORIZONTAL_PAGE.name(), horizontalPage);
        savedInstanceState.putParcelable(Messages.POST.name(), post);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logVerbose(TAG, "onResume called on Horizontal fragment" + getHorizontalPage());
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logVerbose(TAG, "onPause called on Horizontal fragment " + getHorizontalPage());
    }


    /**
     * The Descriptors for Vertical pages within each Horizontal page
     */
    public enum VerticalPageDescriptor {
        TITLE_PAGE, CONTENT_PAGE, COMMENTS_PAGE
    }

    /**
     * The names are used as bundle keys for the arguments and for saved state.
     */
    public enum Messages {
        HORIZONTAL_PAGE, POST
    }
}
