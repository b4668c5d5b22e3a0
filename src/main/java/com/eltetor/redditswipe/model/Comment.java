/*
 * Models a comment with votes, flags, a list of reply comments and an optional MoreComments, and
 * flattens the whole reply tree into an Android Parcel. writeToParcel and the Parcel constructor
 * walk the same field order, and each reply recurses through this class's own CREATOR, so a parent
 * and all its nested replies are rebuilt in one pass. Replies grow only through addReply, while
 * MoreComments is set or cleared through its own methods.
 */
package com.eltetor.redditswipe.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Comment implements Parcelable {

	private String id;
	private String author;
    private String body;
	private String subreddit;
	private long ups;
	private long downs;
	private Date created;
	/**
	 * Holds Comment objects only, because the Parcel constructor copies parcelled replies into a
	 * Comment[] and an element of any other type would fail there.
	 */
	private List replies;

    private boolean liked;
    private boolean saved;

    /**
     * Null means none, and writeToParcel records this with a flag byte before the object.
     */
    private MoreComments moreComments;

  private String parentName;

    public static final Creator CREATOR = new CommentCreator();

    public Comment() {
        super();
        this.id = null;
        this.author = null;
        this.body = null;
        this.subreddit = null;
        this.ups = 0;
        this.downs = 0;
        // Set to the current time so that writeToParcel's created.getTime() has a value even for
        // an empty comment.
        this.created = new Date();
        this.replies = new ArrayList<Comment>();
        this.liked = false;
        this.saved = false;
        this.moreComments = null;
      this.parentName = null;
    }

    public Comment( Parcel in ){
        this.id = in.readString();
        this.author = in.readString();
        this.parentName = in.readString();
        this.body = in.readString();
        this.subreddit = in.readString();
        this.ups = in.readLong();
        this.downs = in.readLong();
        this.created = new Date( in.readLong() );

        // Booleans travel as one byte each, 1 for true and 0 for false, matching writeToParcel.
        this.liked = in.readByte() == 1;
        this.saved = in.readByte() == 1;

        // the parcel hands back a plain Parcelable[], so copy it into a Comment[]
        Parcelable[] tmpComments = in.readParcelableArray(
                Comment.class.getClassLoader() );
        // Arrays.copyOf with Comment[].class retypes the array, and an empty array yields an empty
        // ArrayList that can still be added to.
        this.replies = new ArrayList<Comment>(
                Arrays.asList( Arrays.copyOf( tmpComments,
                        tmpComments.length, Comment[].class ) ) );

        // Flag byte 1 means a MoreComments follows; on 0 nothing more is read and the field stays
        // null.
        if( in.readByte() == 1 ) {
            this.moreComments = in.readParcelable( MoreComments
                    .class.getClassLoader() );
        }
    }

	public Comment(String id, String author, String body, String subreddit, long ups, long downs,
                   Date created, boolean liked, boolean saved, String parentName) {
		this.id = id;
		this.author = author;
      this.parentName = parentName;
		this.replies = new ArrayList();
        // A null body is stored as an empty string, so comments built here never return null from
        // getBody.
        this.body = body != null ? body : "";
		this.subreddit = subreddit;
		this.ups = ups;
		this.downs = downs;
		this.created = created;
        this.liked = liked;
        this.saved = saved;
        this.moreComments = null;
	}

    public String getBody() {
        return body;
    }

	public void addReply(Comment reply) {
		this.replies.add(reply);
	}

	/**
	 * Ignores a MoreComments whose getChildren() returns null, keeping whatever value was there
	 * before.
	 */
	public void setMoreComments(MoreComments moreComments) {
        if( moreComments.getChildren() != null ) {
            this.moreComments = moreComments;
        }
	}

	public String getSubreddit() {
		return subreddit;
	}

	public String getAuthor() {
		return author;
	}

    public String getParentName() {
        return parentName;
    }

    public int describeContents() {
        return 0;
    }

    public long getUps() {
        return ups;
    }

    public Date getCreated() {
        return created;
    }

    public List getReplies() {
        return this.replies;
    }

    public boolean isSaved() {
        return this.saved;
    }

    public boolean isLiked(){
        return this.liked;
    }

    public String getId() {
        return this.id;
    }

    public MoreComments getMoreComments() {
        return this.moreComments;
    }

    public void clearMoreComments(){
        this.moreComments = null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.author);
        dest.writeString(this.parentName);
        dest.writeString(this.body);
        dest.writeString(this.subreddit);
        dest.writeLong(this.ups);
        dest.writeLong(this.downs);
        dest.writeLong(this.created.getTime());

        dest.writeByte((byte) (this.liked ? 1 : 0));
        dest.writeByte((byte) (this.saved ? 1 : 0));

        // Replies are written as a typed array in list order, and each one is parcelled
        // recursively through Comment.writeToParcel.
        dest.writeParcelableArray(
                (Parcelable[]) this.replies.toArray( new Comment[this.replies.size()] ), 0 );

        dest.writeByte((byte) (this.moreComments == null ? 0 : 1)  );

        if( this.moreComments != null ) {
            dest.writeParcelable( this.moreComments, 0 );
        }

    }
}
