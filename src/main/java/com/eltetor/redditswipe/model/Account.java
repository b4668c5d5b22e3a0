/*
 * A data holder with getters only, so its fields keep the values it was built with; it passes
 * between components through Parcel. CREATOR hands a parcel to AccountCreator, which calls the
 * Parcel constructor, so that constructor and writeToParcel must change together field for field.
 */
package com.eltetor.redditswipe.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A user's account: name, creation date and karma. The parcel stores created as epoch
 * milliseconds.
 */
public class Account implements Parcelable {

    private String name;
    private Date created;
    private long linkKarma;
    private long commentKarma;

    public static final Creator CREATOR = new AccountCreator();

    /**
     * Read order must match writeToParcel: name, created, linkKarma, commentKarma.
     */
    public Account( Parcel in ){
        this.name = in.readString();
        // A new Date is built from the stored milliseconds, so the object read back is equal in
        // time but is not the one written.
        this.created = new Date( in.readLong() );
        this.linkKarma = in.readLong();
        this.commentKarma = in.readLong();
    }

    public Account(String name, Date created, long linkKarma, long commentKarma) {
        this.name = name;
        // created must be non-null before writeToParcel, which calls getTime on it.
        this.created = created;
        this.linkKarma = linkKarma;
        this.commentKarma = commentKarma;
    }

    public String getName() {
        return name;
    }

    public Date getCreated() {
        return created;
    }

    public long getLinkKarma() {
        return linkKarma;
    }

    public long getCommentKarma() {
        return commentKarma;
    }

    @Override
    public int describeContents() {
        // No file descriptors are among the fields, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString( this.name );
        dest.writeLong( this.created.getTime() );
        dest.writeLong( this.linkKarma );
        dest.writeLong( this.commentKarma );
    }
}
