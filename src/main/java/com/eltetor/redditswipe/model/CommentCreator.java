/*
 * Raw Parcelable.Creator behind Comment.CREATOR: the untyped overrides forward to typed helpers
 * that rebuild a Comment from a Parcel or allocate a Comment array.
 */
package com.eltetor.redditswipe.model;

import android.os.Parcel;
import android.os.Parcelable;

final class CommentCreator implements Parcelable.Creator {

    public Comment createComment(Parcel in) {
        return new Comment( in );
    }

    public Comment[] newCommentArray(int size) {
        return new Comment[ size ];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return createComment( in );
    }

    @Override
    public Object[] newArray(int size) {
        return newCommentArray( size );
    }
}
