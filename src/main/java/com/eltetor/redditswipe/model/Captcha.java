/*
 * Holds a captcha's iden and modHash strings and carries them through an Android Parcel, writing
 * and reading them in the same order.
 */
package com.eltetor.redditswipe.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Captcha implements Parcelable {

	private String iden;
	private String modHash;

    /**
     * Android looks up this public static CREATOR field to rebuild instances, and CaptchaCreator
     * calls the Parcel constructor.
     */
    public static final Creator CREATOR = new CaptchaCreator();

    /**
     * Must read iden then modHash, the order writeToParcel writes them.
     */
    public Captcha( Parcel in ){
        this.iden = in.readString();
        this.modHash = in.readString();
    }

	public Captcha(String iden, String modHash) {
		this.iden = iden;
        this.modHash = modHash;
	}

	public String getIden() {
		return iden;
	}

	public String getModHash() {
		return modHash;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    public String toString() {
		StringBuilder s = new StringBuilder();

		s.append( "Captcha: mIden=\n" ).append( this.iden ).append( "\nmModHash=\n"
                ).append( this.modHash );

		return s.toString();
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString( this.iden );
        dest.writeString( this.modHash );
    }
}
