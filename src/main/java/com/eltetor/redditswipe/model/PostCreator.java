/*
 * Raw Parcelable.Creator behind Post.CREATOR: the untyped overrides forward to typed helpers that
 * build a Post from a Parcel or allocate a Post array.
 */
package com.eltetor.redditswipe.model;

import android.os.Parcel;
import android.os.Parcelable;

final class PostCreator implements Parcelable.Creator {

    public Post createPost(Parcel in) {
        return new Post( in );
    }

    public Post[] newPostArray(int size) {
        return new Post[ size ];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return createPost( in );
    }

    @Override
    public Object[] newArray(int size) {
        return newPostArray( size );
    }
}
