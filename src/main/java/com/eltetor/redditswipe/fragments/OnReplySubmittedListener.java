/*
 * Callback receiving a reply's parent id and body text.
 */
package com.eltetor.redditswipe.fragments;

public interface OnReplySubmittedListener {
    public void onReplySubmitted(String parentThingId, String body);
}
