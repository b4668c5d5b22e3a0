/*
 * Package-private Parcelable.Creator behind MoreComments.CREATOR. Its overrides forward to typed
 * methods that call the Parcel constructor or allocate a MoreComments array of the given size
 * whose elements start as null.
 */
package com.eltetor.redditswipe.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Raw Creator returning Object; the typed helpers give MoreComments and MoreComments[] to direct
 * callers.
 */
final class MoreCommentsCreator implements Parcelable.Creator {

    public MoreComments createMoreComments(Parcel in) {
        return new MoreComments( in );
    }

    public MoreComments[] newMoreCommentsArray(int size) {
        return new MoreComments[ size ];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return createMoreComments( in );
    }

    @Override
    public Object[] newArray(int size) {
        return newMoreCommentsArray( size );
    }
}
