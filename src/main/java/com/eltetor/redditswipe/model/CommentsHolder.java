/*
 * Wraps a list of Comment objects so the whole list can pass through an Android Parcel as one
 * typed array, which is read back into a fresh ArrayList.
 */
package com.eltetor.redditswipe.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Deprecated
public class CommentsHolder implements Parcelable {

    private List<Comment> comments;

    public CommentsHolder() {
        this.comments = new ArrayList<>();
    }

    public static final Parcelable.Creator CREATOR = new CommentsHolderCreator();

    public CommentsHolder( Parcel in ){
        // the parcel hands back a plain Parcelable[], so copy it into a Comment[]
        Parcelable[] tmpComments = in.readParcelableArray(
                Comment.class.getClassLoader() );
        // Copying into Comment[] retypes the Parcelable[] that the parcel returns, and an element
        // of another type would fail the copy.
        this.comments = new ArrayList<Comment>(Arrays.asList( Arrays.copyOf( tmpComments,
                tmpComments.length, Comment[].class ) ));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelableArray(
                this.comments.toArray( new Comment[this.comments.size()] ), 0 );
    }
}
