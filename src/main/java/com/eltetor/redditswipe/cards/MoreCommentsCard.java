/*
 * A comment card that stands in for further comments. When it is bound, it reveals its content
 * area and hides a progress bar, and a later loadMore call makes that bar visible again.
 */
package com.eltetor.redditswipe.cards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.eltetor.redditswipe.R;

public class MoreCommentsCard extends BaseCommentCard {
    View progressBar;
    public MoreCommentsCard(Context context, int layoutId) {
        super(context, layoutId, false);
    }



    public void loadMore() {
        // progressBar is only assigned in setupInnerViewElements, so calling loadMore before the
        // card is bound does nothing.
        if (null != progressBar) {
            // Show the progress bar from the card layout's message queue
            getCardView().getInternalMainCardLayout().post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        super.setupInnerViewElements(parent, view);

        view.findViewById(R.id.moreCommentsContent).setVisibility(View.VISIBLE);
        progressBar = view.findViewById(R.id.moreCommentsProgressBar);
        // INVISIBLE keeps the bar's space reserved, so showing it from loadMore does not shift the
        // layout.
        progressBar.setVisibility(View.INVISIBLE);
        setViewToClickToExpand(null);
    }
}
