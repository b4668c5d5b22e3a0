/*
 * Stand-in for the cardslib library (it.gmariotti.cardslib), written for this app's calls only:
 * the list adapter that shows one card per row.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import it.gmariotti.cardslib.library.view.CardView;

/**
 * Binds each card to a CardView row, reusing recycled rows.
 */
public class CardArrayAdapter extends ArrayAdapter<Card> {

    public CardArrayAdapter(Context context, List<Card> cards) {
        super(context, 0, cards);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardView cardView;
        if (convertView instanceof CardView) {
            cardView = (CardView) convertView;
        } else {
            cardView = new CardView(getContext());
        }
        cardView.setCard(getItem(position));
        return cardView;
    }
}
