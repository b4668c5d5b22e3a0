/*
 * Stand-in for the cardslib library (it.gmariotti.cardslib), written for this app's calls only:
 * the part that Card and CardExpand share.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A piece of a card with its own inner layout, inflated when a CardView shows it.
 */
public abstract class BaseCard {

    protected Context mContext;

    protected int mInnerLayout;

    public BaseCard(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public Context getContext() {
        return mContext;
    }

    public void setInnerLayout(int innerLayout) {
        mInnerLayout = innerLayout;
    }

    /**
     * Inflates the inner layout into parent and calls setupInnerViewElements. Returns null (and
     * calls nothing) when there is no inner layout.
     */
    public View getInnerView(Context context, ViewGroup parent) {
        if (mInnerLayout == 0) return null;
        View view = LayoutInflater.from(context).inflate(mInnerLayout, parent, false);
        parent.addView(view);
        setupInnerViewElements(parent, view);
        return view;
    }

    /**
     * Binds the inflated inner view. parent holds view. Does nothing here.
     */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
