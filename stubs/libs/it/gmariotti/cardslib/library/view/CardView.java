/*
 * Stand-in for the cardslib library (it.gmariotti.cardslib), written for this app's calls only:
 * the view that shows a card, built in code.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardExpand;
import it.gmariotti.cardslib.library.internal.ViewToClickToExpand;

/**
 * A vertical LinearLayout with a little padding and a white background. It holds the card's
 * inflated inner view and, below it, the expand part (shown while the card is expanded).
 */
public class CardView extends LinearLayout {

    private Card mCard;
    private LinearLayout mInternalMainCardLayout;
    private LinearLayout mInternalExpandLayout;

    public CardView(Context context) {
        this(context, null);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setBackgroundColor(Color.WHITE);

        mInternalMainCardLayout = new LinearLayout(context);
        mInternalMainCardLayout.setOrientation(VERTICAL);
        addView(mInternalMainCardLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mInternalExpandLayout = new LinearLayout(context);
        mInternalExpandLayout.setOrientation(VERTICAL);
        mInternalExpandLayout.setVisibility(GONE);
        addView(mInternalExpandLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows card: inflates and binds its inner view and its expand part, and sets up the clicks.
     * Each call binds anew. null leaves the view empty.
     */
    public void setCard(final Card card) {
        if (mCard != null && mCard != card && mCard.getCardView() == this) {
            mCard.setCardView(null);
        }
        mCard = card;
        mInternalMainCardLayout.removeAllViews();
        mInternalExpandLayout.removeAllViews();
        mInternalExpandLayout.setVisibility(GONE);
        setOnClickListener(null);
        setClickable(false);
        if (card == null) return;

        card.setCardView(this);
        card.getInnerView(card.getContext(), mInternalMainCardLayout);

        CardExpand cardExpand = card.getCardExpand();
        View viewToClick = null;
        if (cardExpand != null) {
            cardExpand.getInnerView(card.getContext(), mInternalExpandLayout);
            mInternalExpandLayout.setVisibility(card.isExpanded() ? VISIBLE : GONE);
            ViewToClickToExpand viewToClickToExpand = card.getViewToClickToExpand();
            if (viewToClickToExpand != null) viewToClick = viewToClickToExpand.getViewToClick();
        }

        if (viewToClick != null && viewToClick != this) {
            viewToClick.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    doToggleExpand();
                }
            });
        }

        final boolean toggleOnCardClick = viewToClick == this;
        final Card.OnCardClickListener onCardClickListener = card.getOnClickListener();
        if (toggleOnCardClick || onCardClickListener != null) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (toggleOnCardClick) doToggleExpand();
                    if (onCardClickListener != null) onCardClickListener.onClick(card, view);
                }
            });
        }
    }

    public Card getCard() {
        return mCard;
    }

    /**
     * Shows the expand part if hidden, hides it if shown, then tells the card's
     * OnExpandAnimatorEndListener.
     */
    public void doToggleExpand() {
        // No animation here: the expand part appears or vanishes at once, and the listener is told
        // before this method returns. cardslib instead animates the change and calls
        // onExpandAnimatorEnd when the animation finishes.
        if (mCard == null || mCard.getCardExpand() == null) return;
        mCard.setExpanded(!mCard.isExpanded());
        if (mCard.getOnExpandAnimatorEndListener() != null) {
            mCard.getOnExpandAnimatorEndListener().onExpandAnimatorEnd(mCard);
        }
    }

    /**
     * The layout that holds the card's inner view.
     */
    public View getInternalMainCardLayout() {
        return mInternalMainCardLayout;
    }

    /**
     * The layout below the inner view that holds the expand part.
     */
    public View getInternalExpandLayout() {
        return mInternalExpandLayout;
    }
}
