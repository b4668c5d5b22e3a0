/*
 * Seven callbacks that take no arguments and return nothing, so whoever implements them must
 * already hold the comment each one acts on.
 */
package com.eltetor.redditswipe.cards;

/**
 * The actions of a comment card's expanded row (CommentCardExpand); CommentCard implements them
 * for its comment.
 */
public interface CommentMenuCallbacks {

    void onOpenPost();

    void onUpvote();

    void onDownvote();

    void onUser();

    void onCopy();

    void onShare();

    void onReply();
}
