/*
 * Package-private factory reached through Account.CREATOR. The two overrides forward to the typed
 * methods: one builds an Account from the parcel, the other makes an Account array of the asked
 * size with null slots.
 */
package com.eltetor.redditswipe.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Raw Creator returning Object; the typed helpers give Account and Account[] to direct callers.
 */
final class AccountCreator implements Parcelable.Creator {

    public Account createAccount(Parcel in) {
        return new Account( in );
    }

    public Account[] newAccountArray(int size) {
        return new Account[ size ];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return createAccount( in );
    }

    @Override
    public Object[] newArray(int size) {
        return newAccountArray( size );
    }
}
