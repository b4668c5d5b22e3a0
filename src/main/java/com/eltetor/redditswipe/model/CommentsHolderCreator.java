/*
 * Raw Parcelable.Creator used as CommentsHolder.CREATOR: createFromParcel and newArray forward to
 * typed helpers that rebuild a CommentsHolder from a Parcel or allocate a CommentsHolder array.
 */
package com.eltetor.redditswipe.model;

import android.os.Parcel;
import android.os.Parcelable;

final class CommentsHolderCreator implements Parcelable.Creator {

    public CommentsHolder createCommentsHolder(Parcel in) {
        return new CommentsHolder( in );
    }

    public CommentsHolder[] newCommentsHolderArray(int size) {
        return new CommentsHolder[ size ];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return createCommentsHolder( in );
    }

    @Override
    public Object[] newArray(int size) {
        return newCommentsHolderArray( size );
    }
}
