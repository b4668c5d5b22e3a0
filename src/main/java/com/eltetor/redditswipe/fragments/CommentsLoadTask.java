/*
 * Background task that fetches the comment tree of one post and turns it into cards for a
 * CommentsFragment. doInBackground fetches the root comment and posts a "Comments..." status
 * update to the fragment's root view. It then builds the cards and stores the comment on the
 * fragment. onPostExecute shows the cards on the main thread if the root view still exists.
 */
package com.eltetor.redditswipe.fragments;

import android.os.AsyncTask;

import com.eltetor.redditswipe.DataFetcher;
import com.eltetor.redditswipe.model.Comment;
import com.eltetor.redditswipe.model.PostMetadata;
import com.eltetor.redditswipe.utils.Logger;

import java.util.List;

class CommentsLoadTask extends AsyncTask {
    final CommentsFragment fragment;

    CommentsLoadTask(CommentsFragment cf) {
        fragment = cf;
    }

    protected List loadComments(PostMetadata... params) {
        Logger.logVerbose(CommentsFragment.logTag, "Getting comments in the background");
        // Only the first argument is read. Executing the task with no arguments throws
        // ArrayIndexOutOfBoundsException.
        PostMetadata postMetadata = params[0];
        final Comment comment = DataFetcher.getInstance().fetchComments(postMetadata);
        if (fragment.rootView != null) {
            fragment.rootView.post(new Runnable() {
                @Override
                public void run() {
                    if (fragment.loadingText != null) {
                        fragment.loadingText.setText("Comments...");
                    } else {
                        Logger.logError(CommentsFragment.logTag, "Error, view was destroyed or not created when loading comments");
                    }
                }
            });
        }

        // Both buildCards and the write to fragment.comment run on the background thread, not the
        // main thread.
        List commentCards = fragment.buildCards(comment);
        fragment.comment = comment;
        return commentCards;
    }

    protected void onCommentsLoaded(List commentCards) {
        super.onPostExecute(commentCards);
        Logger.logVerbose(CommentsFragment.logTag, "Finished getting comments in the background");
        if (fragment.rootView != null) {
            fragment.showCards(fragment.rootView, commentCards);
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return this.loadComments((PostMetadata[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        this.onCommentsLoaded((List) o);
    }
}
