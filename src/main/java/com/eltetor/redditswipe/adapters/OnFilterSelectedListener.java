/*
 * Callback through which the drawer's filter spinner reports the entry the user picked.
 */
package com.eltetor.redditswipe.adapters;

public interface OnFilterSelectedListener {

    public void onFilterSelected(String filter);
}
