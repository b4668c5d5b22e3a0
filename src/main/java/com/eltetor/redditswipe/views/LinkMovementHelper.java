/*
 * A private constructor and one static method, which returns LinkMovementMethod's shared instance
 * instead of making a new one.
 */
package com.eltetor.redditswipe.views;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/**
 * Gives the one movement method that makes the links in a TextView's text clickable.
 */
public class LinkMovementHelper {

    private LinkMovementHelper() {
    }

    public static MovementMethod getInstance() {
        return LinkMovementMethod.getInstance();
    }
}
