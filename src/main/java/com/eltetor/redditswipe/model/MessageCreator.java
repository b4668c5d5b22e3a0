/*
 * Raw Parcelable.Creator behind Message.CREATOR: the untyped createFromParcel and newArray forward
 * to typed helpers that build a Message from a Parcel or a Message array.
 */
package com.eltetor.redditswipe.model;

import android.os.Parcel;
import android.os.Parcelable;

final class MessageCreator implements Parcelable.Creator {

    public Message createMessage(Parcel in) {
        return new Message( in );
    }

    public Message[] newMessageArray(int size) {
        return new Message[ size ];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return createMessage( in );
    }

    @Override
    public Object[] newArray(int size) {
        return newMessageArray( size );
    }
}
