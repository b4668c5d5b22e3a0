/*
 * Wraps one list of comment ids so it can pass through a Parcel. CREATOR goes through
 * MoreCommentsCreator to the Parcel constructor, which reads the list back with
 * createStringArrayList, the counterpart of writeStringList.
 */
package com.eltetor.redditswipe.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The ids of the replies that a comment listing left out, written to the parcel as a string list.
 */
public class MoreComments implements Parcelable {

    private ArrayList<String> children;

    public static final Creator CREATOR = new MoreCommentsCreator();

    public MoreComments( Parcel in ){
        this.children = in.createStringArrayList();
    }

    public MoreComments(ArrayList<String> children) {
        // The caller's list is kept as is and getChildren returns it, so changes through either
        // reference show in both.
        this.children = children;
    }

    public ArrayList<String> getChildren() {
        return children;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList( this.children );
    }
}
