package com.eltetor.redditswipe.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.eltetor.redditswipe.jazzyviewpager.JazzyViewPager;
import com.eltetor.redditswipe.model.Post;
import com.eltetor.redditswipe.utils.AppUtils;

import java.util.List;

/**
 * The pager adapter, which provides the pages to the view pager widget.
 */
public class PostPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Shared with PostLoadTask, which appends fetched posts to this same list.
     */
    List posts;
    Context context;
    private boolean allLoaded = false;
    private String subreddit;

    private JazzyViewPager viewPager;
    private PostLoadTask loadTask;

    public PostPagerAdapter(
            Context context, JazzyViewPager viewPager, FragmentManager fm, List posts, String subreddit) {
        super(fm);
        this.posts = posts;
        this.context = context;
        this.subreddit = subreddit;
        this.viewPager = viewPager;
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        // Positions past the last post get a loading page that starts fetching the next batch. The
        // list has at least one post here (getCount gives no pages for an empty one), because the
        // after token comes from the last post.
        if (position >= posts.size()) {
            // Return the loading screen
            LoadingFragment loading = new LoadingFragment();
            Post lastPost = (Post)posts.get(posts.size() - 1);
            String after = AppUtils.getAfterToken(lastPost.getMetadata());
            // A loading page made again while the fetch after the same post still runs takes over
            // that fetch's result, so the next page is fetched and appended once.
            if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED && after.equals(loadTask.after)) {
                loadTask.fragment = loading;
            } else {
                loadTask = new PostLoadTask(this, loading, subreddit, after);
                loadTask.execute(new String[0]);
            }
            fragment = loading;
        } else {
            fragment = HorizontalScreenSlidePageFragment.newInstance(position,
                    (Post) posts.get(position));
        }

        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object obj = super.instantiateItem(container, position);
        // Every created item is registered with the pager under its position.
        viewPager.setObjectForPosition(obj, position);
        return obj;
    }

    public void setAllLoaded(boolean allLoaded) {
        this.allLoaded = allLoaded;
    }

    @Override
    public int getCount() {
        if (posts != null && !posts.isEmpty()) {
            // One extra trailing position holds the loading page until all posts are loaded. For
            // example, 25 posts give 26 positions, with position 25 as the loading page. A null
            // or empty list gives 0.
            return allLoaded ? posts.size() : posts.size() + 1;
        } else {
            return 0;
        }
    }

    /**
     * @param position
     * @return null if this is to show the loading screen, otherwise it return the post object
     */
    public Post getPost(int position) {
        return position >= posts.size() ? null : (Post) posts.get(position);
    }
}
