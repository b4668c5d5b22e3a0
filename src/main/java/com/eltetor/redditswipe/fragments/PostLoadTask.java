package com.eltetor.redditswipe.fragments;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.eltetor.redditswipe.DataFetcher;
import com.eltetor.redditswipe.model.Post;
import com.eltetor.redditswipe.utils.Logger;

import java.util.List;

/**
* Task to load more posts in the background and update UI when needed.
*/
class PostLoadTask extends AsyncTask {

    final PostPagerAdapter adapter;
    private String after;
    private String subreddit;
    private int position = 0;
    private LoadingFragment fragment;

    public PostLoadTask(PostPagerAdapter adapter, LoadingFragment fragment, String subreddit, String after) {
        this.adapter = adapter;
        this.subreddit = subreddit;
        this.after = after;
        this.fragment = fragment;
    }

    /**
     * Runs on the background thread through doInBackground. A null result means the download
     * failed, and nothing is appended then.
     */
    protected List fetchPosts(String... params) {

        DataFetcher fetcher = DataFetcher.getInstance();

        List newPosts = fetcher.fetchPosts(
                adapter.context, subreddit, after);

        if (newPosts == null) {
            Logger.logError(HorizontalScreenSlidePageFragment.TAG, "Error downloading posts");
            return null;
        } else {
            // Appends to the adapter's own list, so its count and item lookup see the new posts.
            // After appending, position is the index of the last post; for example, 25 held plus
            // 25 fetched gives 49.
            adapter.posts.addAll(newPosts);

            // get the position of the LoadingFragment
            position = adapter.posts.size() - 1;
            Logger.logVerbose(HorizontalScreenSlidePageFragment.TAG, "Finished pulling down new posts");
            Logger.logVerbose(HorizontalScreenSlidePageFragment.TAG, "Looking up item at position " + position);
            Fragment currentItem = adapter.getItem(position);
            if (currentItem != null) {
                Logger.logVerbose(HorizontalScreenSlidePageFragment.TAG, "Current item is not null");
                Logger.logVerbose(HorizontalScreenSlidePageFragment.TAG,
                        "Current item is " + currentItem.getClass().getCanonicalName());
                if (currentItem instanceof LoadingFragment) {
                    Logger.logVerbose(HorizontalScreenSlidePageFragment.TAG, "Current item wasn't what was expected.");
                    ((LoadingFragment) currentItem).showPost(position, (Post) adapter.posts.get(position));
                    if (fragment.getActivity() != null) {
                        // Posted to the UI thread because this code runs on the background thread.
                        fragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }
        return newPosts;
    }

    protected void updateUi(List newPosts) {
        // Runs on the UI thread through onPostExecute, with the list returned by fetchPosts.
        super.onPostExecute(newPosts);

        // setup the UI again with the new posts
        adapter.notifyDataSetChanged();

        Logger.logVerbose(HorizontalScreenSlidePageFragment.TAG, "Updating UI with new posts");

        if (newPosts == null) {
            Toast.makeText(adapter.context, "sorry, couldn't download posts :(",
                    Toast.LENGTH_SHORT).show();
        }
        if (fragment != null) {
            fragment.showPost(position, (Post) adapter.posts.get(position));
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // execute is called with a String[], so the varargs array arrives as that String[] and the
        // cast holds.
        return fetchPosts((String[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        updateUi((List)o);
    }
}
