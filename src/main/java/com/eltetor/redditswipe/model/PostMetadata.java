/*
 * Holds a post's listing data (id, title, subreddit, author, votes, creation time, self text,
 * flags, comment count, permalink and gild count) and parcels it with PostMetadataCreator as the
 * CREATOR. Two constructors build it from values, and the longer one chains to the shorter and
 * then sets visited. The Parcel constructor rebuilds the object from exactly what writeToParcel
 * wrote.
 */
package com.eltetor.redditswipe.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class PostMetadata implements Parcelable {

    /**
     * Set by its initializer in every constructor, including the Parcel one, so it is not written
     * to the parcel.
     */
    private String idPrefix = "t3_";
    private String id;
    private String title;
    private String subreddit;
    private String author;
    private long ups;
    private long downs;
    private Date created;
    private String selfText;
    private boolean selfPost;
    private boolean nsfw;
    /**
     * An int, written with writeInt, unlike ups and downs, which go through writeLong.
     */
    private int numComments;
    private String permaLink;
    private boolean archived;
    private int gilded;
    private boolean visited;

    public static final Creator CREATOR = new PostMetadataCreator();

    /**
     * Read order must mirror writeToParcel field for field: id, title, subreddit, author, ups,
     * downs, created, selfText, selfPost, nsfw, numComments, permaLink, archived, gilded, visited.
     */
    public PostMetadata( Parcel in ){
        this.id = in.readString();
        this.title = in.readString();
        this.subreddit = in.readString();
        this.author = in.readString();
        this.ups = in.readLong();
        this.downs = in.readLong();
        // created travels as milliseconds from getTime() and is rebuilt here as a new Date.
        this.created = new Date( in.readLong() );
        this.selfText = in.readString();
        // Reading tests != 0, so any non-zero byte counts as true, while writeToParcel only ever
        // writes 1 or 0.
        this.selfPost = in.readByte() != 0;
        this.nsfw = in.readByte() != 0;
        this.numComments = in.readInt();
        this.permaLink = in.readString();
        this.archived = in.readByte() != 0;
        this.gilded = in.readInt();
        this.visited = in.readByte() != 0;
    }

    /**
     * Leaves visited at its default false; the longer overload sets it.
     */
    public PostMetadata(String id, String title,
                        String subreddit, String author,
                        long ups, long downs,
                        Date created, String selfText,
                        boolean selfPost, boolean nsfw,
                        int numComments, String permaLink,
                        boolean archived, int gilded) {
        this.id = id;
        this.title = title;
        this.subreddit = subreddit;
        this.author = author;
        this.ups = ups;
        this.downs = downs;
        this.created = created;
        this.selfText = selfText;
        this.selfPost = selfPost;
        this.nsfw = nsfw;
        this.numComments = numComments;
        this.permaLink = permaLink;
        this.archived = archived;
        this.gilded = gilded;
    }

    /**
     * The same, with the site's "visited" flag.
     */
    public PostMetadata(String id, String title,
                        String subreddit, String author,
                        long ups, long downs,
                        Date created, String selfText,
                        boolean selfPost, boolean nsfw,
                        int numComments, String permaLink,
                        boolean archived, int gilded, boolean visited) {
        // Chains to the shorter constructor, which leaves visited false, then overwrites it.
        this(id, title, subreddit, author, ups, downs, created, selfText, selfPost, nsfw,
             numComments, permaLink, archived, gilded);
        this.visited = visited;
    }

    /**
     * Returns the fixed "t3_" from the field initializer; nothing in this class changes it or
     * joins it to id.
     */
    public String getIdPrefix() {
        return this.idPrefix;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubreddit() {
        return subreddit;
    }

    public int describeContents() {
        return 0;
    }

    public String getAuthor() {
        return author;
    }

    public long getUps() {
        return ups;
    }

    public long getDowns() {
        return downs;
    }

    public Date getCreated() {
        return created;
    }

    public String getSelfText() {
        return selfText;
    }

    public boolean isSelfPost() {
        return selfPost;
    }

    public boolean isNsfw() {
        return nsfw;
    }

    public int getNumComments() {
        return numComments;
    }

    public boolean isArchived() {
        return this.archived;
    }

    public int getGilded() {
        return this.gilded;
    }

    public boolean isVisited() {
        return this.visited;
    }

    /**
     * Prints id through permaLink in field order, with created shown as milliseconds; archived,
     * gilded, visited and idPrefix are not included.
     */
    public String toString() {
        StringBuilder s = new StringBuilder();

		s.append( "id=" ).append( this.id ).append( " , title=" )
         .append( this.title ).append( ", subreddit=" ).append( this.subreddit )
         .append( ", author=" ).append( this.author ).append( ", up=" ).append( this.ups )
         .append( ", down=" ).append( this.downs ).append( ", time=" ).append(
                this.created.getTime() ).append( ", selfText=" ).append( this.selfText )
         .append( ", isSelfPost=" ).append( this.selfPost ).append( ", isNSFW=" )
         .append( this.nsfw ).append( ", numComments=" ).append( this.numComments )
         .append( ", permaLink=" ).append( this.permaLink );

        return s.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString( this.id );
        dest.writeString( this.title );
        dest.writeString( this.subreddit );
        dest.writeString( this.author );
        dest.writeLong( this.ups );
        dest.writeLong( this.downs );
        // Requires created to be non-null, since getTime() is called on it; both value
        // constructors store whatever Date they are given.
        dest.writeLong( this.created.getTime() );
        dest.writeString( this.selfText );
        // Booleans go out as a single byte, 1 for true and 0 for false.
        dest.writeByte( ( byte ) ( this.selfPost ? 1 : 0 ) );
        dest.writeByte( ( byte ) ( this.nsfw ? 1 : 0 ) );
        dest.writeInt( this.numComments );
        dest.writeString( this.permaLink );
        dest.writeByte( ( byte ) ( this.archived ? 1 : 0 ) );
        dest.writeInt( this.gilded );
        // visited is written last, so the Parcel constructor must read it last, after gilded.
        dest.writeByte( ( byte ) ( this.visited ? 1 : 0 ) );
    }
}
