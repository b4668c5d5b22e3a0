/*
 * Stand-in for the cardslib library (it.gmariotti.cardslib), written for this app's calls only:
 * the expand part of a card.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

/**
 * The part shown below a card while it is expanded. Its inner layout is inflated into the card
 * view's expand area and bound with setupInnerViewElements.
 */
public class CardExpand extends BaseCard {

    public CardExpand(Context context, int innerLayout) {
        super(context, innerLayout);
    }
}
