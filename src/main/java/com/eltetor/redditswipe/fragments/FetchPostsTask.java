/*
 * Fetches a sorted list of posts off the UI thread, then stores it in the fragment's posts field
 * and builds the fragment's horizontal pager on the UI thread.
 */
package com.eltetor.redditswipe.fragments;

import android.os.AsyncTask;
import android.view.View;

import com.eltetor.redditswipe.DataFetcher;

import java.util.List;

public class FetchPostsTask extends AsyncTask {

    final MainFragment fragment;
    private View view;

    public FetchPostsTask(MainFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    protected List fetchPosts(String... types) {
        DataFetcher fetcher = DataFetcher.getInstance();
        // Expects at least two strings: types[0] goes as the second argument and types[1] as the
        // fourth, with null between them. Fewer strings throws ArrayIndexOutOfBoundsException on
        // the worker thread.
        return fetcher.fetchPostsSorted(
                view.getContext(), types[0], null, types[1]);
    }

    protected void applyPosts(List returnedPosts) {
        super.onPostExecute(returnedPosts);
        fragment.posts = returnedPosts;
        fragment.setupHorizontalPager(view);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return fetchPosts((String[])objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        applyPosts((List)o);
    }
}
