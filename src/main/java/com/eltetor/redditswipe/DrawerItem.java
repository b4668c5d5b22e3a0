/*
 * Holds one navigation drawer row: an icon, a checked flag and either a Subreddit or a plain
 * title, chosen by the constructor used. getTitle returns the subreddit's name when one is set and
 * the stored title otherwise, and isSubreddit tells the two kinds apart.
 */
package com.eltetor.redditswipe;

import com.eltetor.redditswipe.model.Subreddit;

public class DrawerItem {
    private Subreddit subreddit;
    private int icon;
    private String title;
    private boolean checked;

    public DrawerItem(int icon, Subreddit subreddit, boolean isChecked) {
        this.icon = icon;
        this.subreddit = subreddit;
        title = null;
        checked = isChecked;
    }

    public DrawerItem(int icon, String title, boolean isChecked) {
        this.icon = icon;
        this.title = title;
        subreddit = null;
        checked = isChecked;
    }

    public String getTitle() {
        return subreddit == null ? title : subreddit.getName();
    }

    public Subreddit getSubreddit() {
        return subreddit;
    }

    public int getIcon() {
        return icon;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isSubreddit() {
        return !(subreddit == null);
    }
}
