package com.eltetor.redditswipe;

/**
 * Listens for when the user logs in or logs out
 */

public interface AuthListener {
    /**
     * Registered through DataFetcher addListener; called on login and logout.
     */
    public void onLogin();

    public void onLogout();
}
