/*
 * Lets the owner of comment cards react when one finishes expanding or collapsing.
 */
package com.eltetor.redditswipe.cards;

public interface CommentCardListener {
    public abstract void onExpand(CommentCard commentCard);
    public abstract void onCollapse(CommentCard commentCard);
}
