/*
 * Declares one method that returns a title string for implementers.
 */
package com.eltetor.redditswipe.fragments;

public interface TitleProvider {
    public String provideTitle();
}
