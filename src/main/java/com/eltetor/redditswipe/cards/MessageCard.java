/*
 * Binds a Message to a card. The constructor formats the relative time, the subject and the body
 * once. setupInnerViewElements then looks up the card's text views, fills them with those
 * precomputed values and paints fixed colors. Tapping the card repaints it and opens
 * MessageActivity with the message parcelled under "MESSAGE_KEY".
 */
package com.eltetor.redditswipe.cards;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltetor.redditswipe.MessageActivity;
import com.eltetor.redditswipe.R;
import com.eltetor.redditswipe.model.Message;
import com.eltetor.redditswipe.utils.TextFormatter;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardView;

import org.ocpsoft.prettytime.PrettyTime;

public class MessageCard extends Card {
    Context context;
    /**
     * These view references stay null until setupInnerViewElements runs, and applyColors
     * dereferences all four, so it must not be called before then.
     */
    private TextView timeView;
    private String timeAgo;
    Message message;
    private TextView usernameView;
    private TextView subjectView;
    private TextView messageView;
    private CharSequence bodyText;
    private CharSequence subjectText;

    /**
     * Formatting happens once here, so binding the card to a view again reuses the same timeAgo,
     * subject and body text instead of recomputing them.
     */
    public MessageCard(Context context, Message message) {
        super(context, R.layout.message_card_layout);
        this.message = message;
        this.context = context;
        timeAgo = new PrettyTime().format(this.message.getCreated());
        subjectText = TextFormatter.getInstance().formatText(this.message.getSubject());
        bodyText = TextFormatter.getInstance().formatText(this.message.getBody());
    }


    /**
     * Applies one fixed scheme on every call: username and time are gray, subject and body are
     * black, and the username, time, subject and the card's root view get a white background.
     */
    private void applyColors(boolean read, View view) {
        Resources r = context.getResources();
        int gray = r.getColor(android.R.color.darker_gray);
        int white = r.getColor(android.R.color.white);

        usernameView.setTextColor(gray);
        timeView.setTextColor(gray);

        int black = r.getColor(android.R.color.black);
        subjectView.setTextColor(black);
        messageView.setTextColor(black);

        usernameView.setBackgroundColor(white);
        timeView.setBackgroundColor(white);
        subjectView.setBackgroundColor(white);
        view.setBackgroundColor(white);
    }

    public Message getMessage() {
        return message;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, final View view) {
        // The listener only runs after the lookups below have filled the view fields, so
        // applyColors inside it sees non-null views.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), MessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("MESSAGE_KEY", message);
                intent.putExtras(bundle);
                // The onClick parameter is the clicked view the listener was set on, so the card
                // root is repainted before the activity starts.
                applyColors(false, view);
                context.startActivity(intent);

            }
        });

        usernameView = (TextView) view.findViewById(R.id.messageUsernameTextView);
        timeView = (TextView) view.findViewById(R.id.messagesTimeReceived);
        subjectView = (TextView) view.findViewById(R.id.subjectTextView);
        messageView = (TextView) view.findViewById(R.id.messageTextView);

        boolean read = !message.isUnread();
        applyColors(read, view);
        // Padding values are raw pixels: only the left edge is set to 5, and the other three edges
        // keep their current values.
        view.setPadding(5, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());

        usernameView.setText(message.getAuthor());
        timeView.setText(timeAgo);
        subjectView.setText(subjectText);
        messageView.setText(bodyText);

        // The same 5-pixel left padding is applied to the enclosing CardView returned by
        // getCardView.
        CardView cardView = (CardView) getCardView();
        cardView.setPadding(5, cardView.getPaddingTop(), cardView.getPaddingRight(), cardView.getPaddingBottom());
    }
}
