/*
 * Raw Parcelable.Creator for Captcha: the untyped overrides delegate to typed helpers that build
 * one Captcha from a Parcel or allocate a Captcha array of the given size.
 */
package com.eltetor.redditswipe.model;

import android.os.Parcel;
import android.os.Parcelable;

final class CaptchaCreator implements Parcelable.Creator {

    public Captcha createCaptcha(Parcel in) {
        return new Captcha( in );
    }

    public Captcha[] newCaptchaArray(int size) {
        return new Captcha[ size ];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return createCaptcha( in );
    }

    @Override
    public Object[] newArray(int size) {
        return newCaptchaArray( size );
    }
}
