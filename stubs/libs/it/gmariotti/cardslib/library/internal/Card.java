/*
 * Stand-in for the cardslib library (it.gmariotti.cardslib), written for this app's calls only:
 * a card with an inner layout, an optional expand part and click listeners.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.view.CardView;

/**
 * A card: its inner layout is shown by a CardView, with the expand part (if any) below it.
 */
public class Card extends BaseCard {

    /**
     * Told when the card is clicked.
     */
    public interface OnCardClickListener {
        void onClick(Card card, View view);
    }

    /**
     * Told when the expand part has been shown or hidden by a click.
     */
    public interface OnExpandAnimatorEndListener {
        void onExpandAnimatorEnd(Card card);
    }

    private CardView mCardView;
    private CardExpand mCardExpand;
    private ViewToClickToExpand mViewToClickToExpand;
    private boolean mIsExpanded = false;
    private OnCardClickListener mOnClickListener;
    private OnExpandAnimatorEndListener mOnExpandAnimatorEndListener;

    public Card(Context context) {
        this(context, 0);
    }

    public Card(Context context, int innerLayout) {
        super(context, innerLayout);
    }

    /**
     * The view that shows this card, or null while none does.
     */
    public CardView getCardView() {
        return mCardView;
    }

    public void setCardView(CardView cardView) {
        mCardView = cardView;
    }

    public void addCardExpand(CardExpand cardExpand) {
        mCardExpand = cardExpand;
    }

    public CardExpand getCardExpand() {
        return mCardExpand;
    }

    /**
     * The view whose click shows and hides the expand part; null for none.
     */
    public void setViewToClickToExpand(ViewToClickToExpand viewToClickToExpand) {
        mViewToClickToExpand = viewToClickToExpand;
    }

    public ViewToClickToExpand getViewToClickToExpand() {
        return mViewToClickToExpand;
    }

    public boolean isExpanded() {
        return mIsExpanded;
    }

    /**
     * Sets the state and shows or hides the expand part of the card view at once.
     */
    public void setExpanded(boolean expanded) {
        mIsExpanded = expanded;
        if (mCardView != null && mCardExpand != null) {
            mCardView.getInternalExpandLayout().setVisibility(expanded ? View.VISIBLE : View.GONE);
        }
    }

    public void setOnClickListener(OnCardClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public OnCardClickListener getOnClickListener() {
        return mOnClickListener;
    }

    public void setOnExpandAnimatorEndListener(OnExpandAnimatorEndListener listener) {
        mOnExpandAnimatorEndListener = listener;
    }

    public OnExpandAnimatorEndListener getOnExpandAnimatorEndListener() {
        return mOnExpandAnimatorEndListener;
    }
}
