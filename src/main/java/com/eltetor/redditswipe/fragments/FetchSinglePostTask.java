/*
 * Loads one post by id on a background thread and shows it in the fragment as a one-item list.
 * onPostLoaded stores the list in the fragment's posts field and sets the action bar title from
 * the post's metadata. It then builds the horizontal pager on the fragment's current view.
 */
package com.eltetor.redditswipe.fragments;

import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import com.eltetor.redditswipe.DataFetcher;
import com.eltetor.redditswipe.model.Post;

import java.util.ArrayList;
import java.util.List;

public class FetchSinglePostTask extends AsyncTask {

    final MainFragment fragment;

    public FetchSinglePostTask(MainFragment fragment) {
        this.fragment = fragment;
    }

    protected List fetchPost(String... postIds) {
        String postId = postIds[0];

        DataFetcher fetcher = DataFetcher.getInstance();
        Post post = fetcher.fetchPost(postId);

        // The fetched post is wrapped in a one-element list even when it is null, so the fragment
        // gets the same list shape as a batch fetch.
        List posts = new ArrayList();
        posts.add(post);

        return posts;
    }

    protected void onPostLoaded(List returnedPost) {
        super.onPostExecute(returnedPost);
        fragment.posts = returnedPost;

        if (fragment.getActivity() != null && fragment.getActivity() instanceof AppCompatActivity
                && ((AppCompatActivity) fragment.getActivity()).getSupportActionBar() != null) {
            // The title is applied only when getActivity() is an AppCompatActivity with a non-null
            // getSupportActionBar(). setupHorizontalPager runs either way.
            if (fragment.posts != null && fragment.posts.size() > 0) {
                // Only the first post's metadata title is used; an empty list or a null first post
                // leaves the title as it was.
                Post p = (Post) fragment.posts.get(0);
                if (p != null) {
                    ((AppCompatActivity) fragment.getActivity()).getSupportActionBar().setTitle(p.getMetadata().getTitle());
                }
            }
        }
        fragment.setupHorizontalPager(fragment.getView());
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return fetchPost((String[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        onPostLoaded((List)o);
    }
}
