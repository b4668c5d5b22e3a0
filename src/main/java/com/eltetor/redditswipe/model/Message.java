/*
 * Holds one message's author, subject, timestamp, body, recipient, id and unread flag, and moves
 * them through an Android Parcel with MessageCreator as the CREATOR.
 */
package com.eltetor.redditswipe.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Message implements Parcelable {

  private String author;
  private String subject;
  private Date created;
  private String body;
  private String recipient;
  private String id;
  private boolean unread;

  public static final Parcelable.Creator CREATOR = new MessageCreator();

  /**
   * Reads in the exact order writeToParcel writes: author, subject, created, body, recipient, id,
   * unread, so any change must touch both methods.
   */
  public Message( Parcel in ){
    this.author = in.readString();
    this.subject = in.readString();
    // The date travels as its millisecond value from getTime() and is rebuilt here as a new Date
    // object.
    this.created = new Date( in.readLong() );
    this.body = in.readString();
    this.recipient = in.readString();
    this.id = in.readString();
    // unread is one byte, written as 1 for true and 0 otherwise, so only 1 reads back as true.
    this.unread = in.readByte() == 1;
  }

  public Message(String author, String subject, Date created,
                 String body, String recipient, String id, boolean unread) {
    this.author = author;
    this.subject = subject;
    this.created = created;
    this.body = body;
    this.recipient = recipient;
    this.id = id;
    this.unread = unread;
  }

  public String getAuthor() {
    return author;
  }

  public String getSubject() {
    return subject;
  }

  public Date getCreated() {
    return created;
  }

  public String getBody() {
    return body;
  }

  public int describeContents() {
    return 0;
  }

  public String getRecipient() {
    return recipient;
  }

  public String getId() {
    return id;
  }

  public boolean isUnread() {
    return this.unread;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.author);
    dest.writeString(this.subject);
    dest.writeLong( this.created.getTime() );
    dest.writeString(this.body);
    dest.writeString(this.recipient);
    dest.writeString(this.id);
    dest.writeByte( ( byte ) ( this.unread ? 1 : 0 ) );
  }
}
