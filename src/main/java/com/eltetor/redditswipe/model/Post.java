/*
 * Bundles a post's metadata, its content and an optional comment, and parcels them as three nested
 * Parcelables in a fixed order.
 */
package com.eltetor.redditswipe.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Post implements Parcelable {

    private PostMetadata metadata;
    private Content content;
    private Comment comment;

    public static final Parcelable.Creator CREATOR = new PostCreator();

    /**
     * Reads metadata, content and comment in the order writeToParcel writes them, each through its
     * own class loader and CREATOR, and a field written as null reads back as null.
     */
    public Post( Parcel in ){
        this.metadata = in.readParcelable( PostMetadata.class.getClassLoader() );
        this.content = in.readParcelable( Content.class.getClassLoader() );
        this.comment = in.readParcelable( Comment.class.getClassLoader() );
    }

    public Post(PostMetadata metadata, Content content, Comment comment){
        this.metadata = metadata;
        this.content = content;
        this.comment = comment;
    }

    public PostMetadata getMetadata() {
        return metadata;
    }

    public Content getContent() {
        return content;
    }

    public Comment getComment(){
        return this.comment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Shows only the metadata's toString, so content and comment are left out.
     */
    public String toString() {
        StringBuilder s = new StringBuilder();

		s.append( this.getMetadata().toString() );

        return s.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable( this.metadata, 0 );
        dest.writeParcelable( this.content, 0 );
        dest.writeParcelable( this.comment, 0 );
    }
}
