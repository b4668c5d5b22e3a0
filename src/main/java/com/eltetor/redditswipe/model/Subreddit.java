/*
 * Two strings carried through Parcel; CREATOR goes through SubredditCreator to the Parcel
 * constructor. Both values are strings, so reading them in a different order from writeToParcel
 * would not fail but would swap name and displayName.
 */
package com.eltetor.redditswipe.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A subreddit: the name used in the site's paths (e.g. "pics") and a name to show.
 */
public class Subreddit implements Parcelable {

    private String name;
    private String displayName;

    public static final Creator CREATOR = new SubredditCreator();

    /**
     * Reads name then displayName, the order writeToParcel writes them.
     */
    public Subreddit( Parcel in ){
        this.name = in.readString();
        this.displayName = in.readString();
    }

    public Subreddit(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString( this.name );
        dest.writeString( this.displayName );
    }
}
