/*
 * Stores a contact as a Sugar ORM record and lets it travel between Android components as a
 * Parcelable. The annotated columns persist through SugarRecord, while userID, isSiju and status
 * are marked Ignore and exist only in memory and in the parcel. The static lookups each run find
 * on the email column and use only the first matching row. When nothing matches they return an
 * empty string, null or false. The private Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so the two must change together.
 */
package com.elvotra.siju;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Contact extends com.orm.SugarRecord implements Parcelable {
    /**
     * Android looks up this field by name to rebuild a Contact from a Parcel or to allocate an
     * array of them.
     */
    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override public Contact createFromParcel( Parcel in ) {
            return new Contact(in);
        }

        @Override public Contact[] newArray( int size ) {
            return new Contact[ size ];
        }
    };
    @com.orm.dsl.Column(name = "name")
    public String               name;
    @com.orm.dsl.Column(name = "avatar")
    public String               avatar;
    @com.orm.dsl.Column(name = "email")
    public String               email;
    @com.orm.dsl.Column(name = "phone")
    public String               phone;
    @com.orm.dsl.Column(name = "last_picture_send")
    public String               last_picture_send;
    @com.orm.dsl.Column(name = "isFavorite")
    public boolean              isFavorite;
    /**
     * Ignore keeps this and the next two fields out of the table, so a Contact loaded through find
     * has them null until set.
     */
    @com.orm.dsl.Ignore
    Long userID;
    @com.orm.dsl.Ignore
    Boolean isSiju;
    @com.orm.dsl.Ignore
    public Boolean status;

    @com.orm.dsl.Column(name = "edition_text")
    public String edition_text;
    @com.orm.dsl.Column(name = "backgroundChat")
    public String backgroundChat;
    @com.orm.dsl.Column(name = "color_code")
    public int color_code;

    public Contact() {
    }

    /**
     * Reads userID, name, avatar, email, isSiju, status and edition_text in that order. phone,
     * last_picture_send, isFavorite, backgroundChat and color_code are not carried, so they arrive
     * as null, false or 0.
     */
    private Contact( Parcel in ) {
        userID = in.readLong();
        name = in.readString();
        avatar = in.readString();
        email = in.readString();
        isSiju = in.readByte() != 0;
        status = in.readByte() != 0;
        edition_text = in.readString();
    }

    public Contact( Long userId, String name, String avatar, String email, boolean isSiju, boolean status ) {
        this.userID = userId;
        this.name = name;
        this.avatar = avatar;
        this.email = email;
        this.isSiju = isSiju;
        this.status = status;
    }

    public Contact( String name, String avatar, String email, String backgroundChat, int color_code ) {
        this.name = name;
        this.avatar = avatar;
        this.email = email;
        this.backgroundChat = backgroundChat;
        this.color_code = color_code;
    }

    /**
     * Returns "" both when no row has this email and when the first row's background is null. With
     * duplicate emails, the row the query returns first wins.
     */
    public static String getBackgroundByEmail( String email ) {
        List<Contact> posts = find(Contact.class, "email =?", email);
        String textColor = "";
        if (posts != null && posts.size() > 0)
            if (posts.get(0).getBackgroundChat() != null)
                textColor = posts.get(0).getBackgroundChat();
        return textColor;
    }

    public  static String getEditionTextByEmail( String email ) {
        List<Contact> posts = find(Contact.class, "email =?", email);
        String editionText = "";
        if (posts != null && posts.size() > 0)
            if (posts.get(0).edition_text != null)
                editionText = posts.get(0).edition_text;
        return editionText;
    }

    /**
     * The returned object is the stored row with userID forced to 0 and a null name replaced by
     * "". These edits stay in memory unless the caller saves the record. Returns null when no row
     * matches.
     */
    public static Contact getUserByEmail( String email ) {
        List<Contact> posts = find(Contact.class, "email =?", email);
        if (posts != null && posts.size() > 0) {
            Contact contactItem = posts.get(0);

            contactItem.userID = 0L;
            if (contactItem.name == null || contactItem.name.isEmpty())
                contactItem.name = "";
            return contactItem;
        }
        return null;
    }

    /**
     * An unknown email reads as not favorite.
     */
    public static boolean isFavorite( String email ) {
        List<Contact> posts = find(Contact.class, "email =?", email);
        if (posts != null && posts.size() > 0)
            return posts.get(0).isFavorite;
        return false;
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * userID, isSiju and status are unboxed here; a null userID is written as 0 and a null
     * isSiju or status as false. The five-argument constructor leaves all three unset.
     */
    @Override public void writeToParcel( Parcel dest, int flags ) {
        dest.writeLong(userID != null ? userID : 0L);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeString(email);
        dest.writeByte((byte) (isSiju != null && isSiju ? 1 : 0));
        dest.writeByte((byte) (status != null && status ? 1 : 0));
        dest.writeString(edition_text);

    }

    String getBackgroundChat() {
        return backgroundChat;
    }

    Long getUserID() {
        return userID;
    }

    void setBackgroundChat( String backgroundChat ) {
        this.backgroundChat = backgroundChat;
    }

    /**
     * Leaves out phone, last_picture_send, isSiju and status.
     */
    @Override public String toString() {
        return "X00011000101{" +
                "userID='" + userID + '\'' +
                ", name='" + name + '\'' +
                ", avatar='" + avatar + '\'' +
                ", email='" + email + '\'' +
                ", background='" + backgroundChat + '\'' +
                ", color='" + color_code + '\'' +
                ", editionText='" + edition_text + '\'' +
                ", isFavorite='" + isFavorite + '\'' +
                '}';
    }
}
