/*
 * Supplies a vertical pager with the pages of one post: getItem hands each position and the stored
 * post to VerticalScreenSlidePageFragment.createPage, and getCount sizes the pager from the post's
 * self-post flag.
 */
package com.eltetor.redditswipe.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.eltetor.redditswipe.model.Post;

public class VerticalPagerAdapter extends FragmentPagerAdapter {

    private Post post;

    public VerticalPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        // The pager position is passed straight to the page factory.
        return VerticalScreenSlidePageFragment.createPage(post, i);
    }

    public void setPost(Post post) {
        // Only stores the post; notifyDataSetChanged is not called here.
        this.post = post;
    }

    @Override
    public int getCount() {
        // setPost must be called first. Three pages, or two (title and comments) for a self post.
        if (!post.getMetadata().isSelfPost())
            return 3;
        else
            return 2;
    }
}
