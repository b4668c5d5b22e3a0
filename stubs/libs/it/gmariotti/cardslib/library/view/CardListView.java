/*
 * Stand-in for the cardslib library (it.gmariotti.cardslib), written for this app's calls only:
 * the list view of cards.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import it.gmariotti.cardslib.library.internal.CardArrayAdapter;

/**
 * A ListView whose rows are the cards of a CardArrayAdapter.
 */
public class CardListView extends ListView {

    public CardListView(Context context) {
        super(context);
    }

    public CardListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(CardArrayAdapter adapter) {
        super.setAdapter(adapter);
    }
}
