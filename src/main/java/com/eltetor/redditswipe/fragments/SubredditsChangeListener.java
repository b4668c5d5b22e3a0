package com.eltetor.redditswipe.fragments;

/**
 * Implemented by the host activity; SubredditsFragment picks it up in onAttach.
 */
public interface SubredditsChangeListener{
	    /**
	     * Called when the list of subreddits changes.
	     */
	   public void onSubredditsChanged();
	}
