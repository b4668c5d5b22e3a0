/*
 * Stand-in for the cardslib library (it.gmariotti.cardslib), written for this app's calls only:
 * the card view used in the app's layouts.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The same card view as CardView, under the name the layouts use.
 */
public class CardViewNative extends CardView {

    public CardViewNative(Context context) {
        super(context);
    }

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
