/*
 * Package-private factory for Subreddit.CREATOR. createFromParcel and newArray delegate to typed
 * methods: one rebuilds a Subreddit from the parcel, the other allocates a Subreddit array of null
 * slots of the requested size.
 */
package com.eltetor.redditswipe.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Raw Creator returning Object; the typed helpers give Subreddit and Subreddit[] to direct
 * callers.
 */
final class SubredditCreator implements Parcelable.Creator {

    public Subreddit createSubreddit(Parcel in) {
        return new Subreddit( in );
    }

    public Subreddit[] newSubredditArray(int size) {
        return new Subreddit[ size ];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return createSubreddit( in );
    }

    @Override
    public Object[] newArray(int size) {
        return newSubredditArray( size );
    }
}
