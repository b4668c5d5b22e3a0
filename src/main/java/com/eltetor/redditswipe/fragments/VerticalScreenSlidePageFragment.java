/*
 * Base class for the pages of a post's vertical pager, with a factory that picks the page type
 * from the post and the page number. createPage puts the page's data and its page number into the
 * arguments. onCreate reads the number back from saved state or the arguments, and
 * onSaveInstanceState writes it out again. Subclasses supply onPageVisible and onPageSelected.
 */
package com.eltetor.redditswipe.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.eltetor.redditswipe.model.Post;
import com.eltetor.redditswipe.utils.ClassNames;
import com.eltetor.redditswipe.utils.Logger;

public abstract class VerticalScreenSlidePageFragment extends Fragment {

    private static final String TAG = ClassNames.simpleNameOf(VerticalScreenSlidePageFragment.class);

    /**
     * The vertical page position of this fragment
     */
    private int verticalPage;

    /**
     * Factory method for this fragment class
     */
    public static VerticalScreenSlidePageFragment createPage(Post post, int verticalPage) {
        Bundle args = new Bundle();
        VerticalScreenSlidePageFragment frag ;
        // Page 0 is always the title page. For a link post, page 1 is content, page 2 is comments,
        // and any other number throws. For a self post, every page other than 0 becomes a comments
        // page. For example, a link post with page 2 skips the content branch and gets comments.
        if (verticalPage == 0) { // title page
            frag = new TitlePageFragment();
            args.putParcelable(TitlePageFragment.Messages.POST_METADATA.name(), post.getMetadata());
        } else if (verticalPage != 2 && !post.getMetadata().isSelfPost()) {
            if (verticalPage != 1) {
                throw new UnsupportedOperationException("This is a programming error that should never happen.");
            }
            // content page
            frag = new ContentFragment();
            args.putParcelable(ContentFragment.MESSAGES.CONTENT.name(), post.getContent());
        } else {
            // comments page, also used for self posts in place of the content page
            frag = new CommentsFragment();
            args.putParcelable(CommentsFragment.Messages.POST_METADATA.name(), post.getMetadata());
            args.putParcelable(CommentsFragment.Messages.COMMENT.name(), post.getComment());
        }
        // The page number is stored for every page type, so readVerticalPage works in each
        // subclass.
        args.putInt(VerticalScreenSlidePageFragment.Messages.VERTICAL_PAGE.name(), verticalPage);
        frag.setArguments(args);
        return frag;
    }

    public int getVerticalPage() {
        return verticalPage;
    }

    public abstract void onPageVisible();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins. Without saved state the fragment needs arguments, as createPage sets
        // them, because readVerticalPage does not check for null.
        if (savedInstanceState != null) {
            readVerticalPage(savedInstanceState);
        } else {
            Bundle args = getArguments();
            readVerticalPage(args);
        }
    }

    public abstract void onPageSelected();

    protected void readVerticalPage(Bundle args) {
        // getInt returns 0 when the key is absent, which is the title page number.
        verticalPage = args.getInt(VerticalScreenSlidePageFragment.Messages.VERTICAL_PAGE.name());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(VerticalScreenSlidePageFragment.Messages.VERTICAL_PAGE.name(), verticalPage);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logVerbose(TAG, "onResume called on Vertical fragment " + getVerticalPage());
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logVerbose(TAG, "onPause called on Vertical fragment " + getVerticalPage());

    }

    @Override
    public void onDestroy() {
        Logger.logVerbose(TAG, "On destroy being called");
        super.onDestroy();
    }

    public enum Messages {
        HORIZONTAL_PAGE,
        VERTICAL_PAGE
    }
}
