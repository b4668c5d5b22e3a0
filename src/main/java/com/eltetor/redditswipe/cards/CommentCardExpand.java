/*
 * Expanded area of a comment card with seven image buttons. The card library inflates
 * comment_card_expand and calls setupInnerViewElements, which looks up each button, attaches a
 * click handler that calls the matching CommentMenuCallbacks method, and shows or hides the
 * open-post button. The callbacks object and the visibility flag are fixed in the constructor. The
 * button fields are filled only after setupInnerViewElements has run with a non-null view. The
 * buttons pass no comment data, so the listener must already know which comment it serves.
 */
package com.eltetor.redditswipe.cards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.eltetor.redditswipe.R;

import it.gmariotti.cardslib.library.internal.CardExpand;

/**
 * Expanded action row for a comment card. Each button forwards its tap to the CommentMenuCallbacks
 * given at construction.
 */
public class CommentCardExpand extends CardExpand {
    /**
     * Read only when the views are set up, so it takes effect at binding time.
     */
    private boolean showOpenPost;
    /**
     * Null until setupInnerViewElements runs with a non-null view; the click handlers do not read
     * these fields.
     */
    private ImageButton openPostButton;
    private ImageButton upvoteButton;
    private ImageButton downvoteButton;
    private ImageButton userButton;
    private ImageButton copyButton;
    private ImageButton shareButton;
    private ImageButton replyButton;
    /**
     * Package-private and not final, so code in this package can replace it after construction.
     */
    CommentMenuCallbacks listener;

    /**
     * showOpenPost only decides whether the open-post button is shown. Its click handler is
     * attached either way.
     */
    public CommentCardExpand(Context context, CommentMenuCallbacks listener, boolean showOpenPost) {
        // Passing the layout id lets the library inflate the button row itself.
        super(context, R.layout.comment_card_expand);
        this.listener = listener;
        this.showOpenPost = showOpenPost;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        // The superclass setup runs first, before the buttons are bound.
        super.setupInnerViewElements(parent, view);

        // The buttons are looked up in parent rather than view, so their ids must exist in
        // parent's hierarchy. Nothing is bound when view is null.
        if (view != null) {
            openPostButton = (ImageButton) parent.findViewById(R.id.open_post_comment_view);
            openPostButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener field is read at tap time, so replacing it later redirects
                    // every button without rebinding.
                    CommentCardExpand.this.listener.onOpenPost();
                }
            });
            // GONE, unlike INVISIBLE, frees the button's space so the remaining actions close up.
            openPostButton.setVisibility(showOpenPost ? View.VISIBLE : View.GONE);

            // Upvote and downvote only call the callbacks; any vote state or its display is left
            // to the listener.
            upvoteButton = (ImageButton) parent.findViewById(R.id.upvote_comment_view);
            upvoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommentCardExpand.this.listener.onUpvote();
                }
            });


            downvoteButton = (ImageButton) parent.findViewById(R.id.downvote_comment_view);
            downvoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommentCardExpand.this.listener.onDownvote();
                }
            });

            userButton = (ImageButton) parent.findViewById(R.id.user_comment_view);
            userButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommentCardExpand.this.listener.onUser();
                }
            });

            // Copy and share carry no text of their own; the listener decides what is copied or
            // shared.
            copyButton = (ImageButton) parent.findViewById(R.id.copy_comment_view);
            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommentCardExpand.this.listener.onCopy();
                }
            });

            shareButton = (ImageButton) parent.findViewById(R.id.share_comment_view);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommentCardExpand.this.listener.onShare();
                }
            });

            // Each button has its own handler, so the order of binding does not matter.
            replyButton = (ImageButton) parent.findViewById(R.id.reply_comment_view);
            replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommentCardExpand.this.listener.onReply();
                }
            });
        }
    }
}
