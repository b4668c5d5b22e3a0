package com.eltetor.redditswipe.fragments;

import android.os.AsyncTask;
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
    String after;
    private String subreddit;
    private int position = 0;
    LoadingFragment fragment;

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
            // The new posts are appended in updateUi, on the UI thread right before
            // notifyDataSetChanged, so the pager never finds its count changed unannounced. The
            // loading page sits at the old size, where the first new post lands; for example, 25
            // held plus 25 fetched gives 25.

            // get the position of the LoadingFragment
            position = adapter.posts.size();
            Logger.logVerbose(HorizontalScreenSlidePageFragment.TAG, "Finished pulling down new posts");
        }
        return newPosts;
    }

    protected void updateUi(List newPosts) {
        // Runs on the UI thread through onPostExecute, with the list returned by fetchPosts.
        super.onPostExecute(newPosts);

        // setup the UI again with the new posts
        if (newPosts != null) {
            adapter.posts.addAll(newPosts);
        }
        adapter.notifyDataSetChanged();

        Logger.logVerbose(HorizontalScreenSlidePageFragment.TAG, "Updating UI with new posts");

        if (newPosts == null) {
            Toast.makeText(adapter.context, "sorry, couldn't download posts :(",
                    Toast.LENGTH_SHORT).show();
        }
        // A failed download, or an empty page (the listing's end), has no post for the loading page
        // to show.
        if (fragment != null && newPosts != null && position < adapter.posts.size()) {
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
