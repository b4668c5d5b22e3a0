/*
 * Stand-in for the cardslib library (it.gmariotti.cardslib), written for this app's calls only:
 * names the view whose click expands a card.
 */
package it.gmariotti.cardslib.library.internal;

import android.view.View;

/**
 * The view whose click shows and hides a card's expand part. Given the card view itself, a click
 * anywhere on the card does it.
 */
public class ViewToClickToExpand {

    private View mViewToClick;

    public static ViewToClickToExpand builder() {
        return new ViewToClickToExpand();
    }

    public ViewToClickToExpand setupView(View viewToClick) {
        mViewToClick = viewToClick;
        return this;
    }

    public View getViewToClick() {
        return mViewToClick;
    }
}
