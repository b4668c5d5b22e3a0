/*
 * Carries one text string through an Android Parcel: writeToParcel writes it and the Parcel
 * constructor reads it back, with ContentCreator as the CREATOR.
 */
package com.eltetor.redditswipe.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Content implements Parcelable {

	private String text;

    public static final Creator CREATOR = new ContentCreator();

    public Content( Parcel in ){
        this.text = in.readString();
    }

	public Content(String text){
        this.text = text;
    }

	public String getText() {
		return text;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString( this.text );
    }
}
