/*
 * Raw Parcelable.Creator behind PostMetadata.CREATOR: createFromParcel and newArray forward to
 * typed helpers that rebuild a PostMetadata from a Parcel or allocate a PostMetadata array.
 */
package com.eltetor.redditswipe.model;

import android.os.Parcel;
import android.os.Parcelable;

final class PostMetadataCreator implements Parcelable.Creator {

    public PostMetadata createPostMetadata(Parcel in) {
        return new PostMetadata( in );
    }

    public PostMetadata[] newPostMetadataArray(int size) {
        return new PostMetadata[ size ];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return createPostMetadata( in );
    }

    @Override
    public Object[] newArray(int size) {
        return newPostMetadataArray( size );
    }
}
