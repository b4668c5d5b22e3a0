/*
 * Raw Parcelable.Creator behind Content.CREATOR: its untyped overrides forward to typed helpers
 * that build a Content from a Parcel or allocate a Content array.
 */
package com.eltetor.redditswipe.model;

import android.os.Parcel;
import android.os.Parcelable;

final class ContentCreator implements Parcelable.Creator {

    public Content createContent(Parcel in) {
        return new Content( in );
    }

    public Content[] newContentArray(int size) {
        return new Content[ size ];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return createContent( in );
    }

    @Override
    public Object[] newArray(int size) {
        return newContentArray( size );
    }
}
