/*
 * Holds one message with its recipient email and name, an integer state and type, and an
 * attachment path. The object is stored by Sugar ORM and passed between Android components as a
 * Parcelable. writeToParcel and the private Parcel constructor work as a pair, and CREATOR is the
 * entry point Android uses to rebuild an instance from a parcel.
 */
package com.elvotra.siju;

import android.os.Parcel;
import android.os.Parcelable;

public class ScheduledMessage extends com.orm.SugarRecord implements Parcelable{

    public static final Parcelable.Creator<ScheduledMessage> CREATOR = new Creator<ScheduledMessage>() {
        public ScheduledMessage createFromParcel(Parcel in) {
            return new ScheduledMessage(in);
        }

        public ScheduledMessage[] newArray(int size) {
            return new ScheduledMessage[size];
        }
    };

    /**
     * The parcel code works through getId and setId, not through this field.
     */
    Long id;

    @com.orm.dsl.Column(name = "message")
    String _message;

    @com.orm.dsl.Column(name = "email")
    String _email;

    @com.orm.dsl.Column(name = "name")
    String _name;

    @com.orm.dsl.Column(name = "state")
    int _state;

    @com.orm.dsl.Column(name = "type")
    int _type;

    /**
     * Has no accessor; it is set by the six-argument constructor or from a parcel, and read in
     * this class only by writeToParcel.
     */
    @com.orm.dsl.Column(name = "attachmentPath")
    String _attachmentPath;

    public ScheduledMessage() {

    }

    // Constructor de objeto desde parcel
    private ScheduledMessage(Parcel in) {
        // writeToParcel writes the id first
        setId((Long) in.readValue(Long.class.getClassLoader()));
        // readString returns null where writeString was given null, so null string fields survive
        // the round trip.
        _message = in.readString();
        _email = in.readString();
        _name = in.readString();
        _state = in.readInt();
        _type = in.readInt();
        _attachmentPath = in.readString();
    }


    /**
     * Takes state and type as raw ints without any range check.
     */
    public ScheduledMessage(String _message, String _email, String _name,int _state,int _type, String _attachmentPath) {
        super();
        this._message = _message;
        this._name = _name;
        this._email = _email;
        this._state = _state;
        this._type = _type;
        this._attachmentPath = _attachmentPath;
    }

    @Override
    public int describeContents() {
        // Returns 0 because writeToParcel writes no file descriptors.
        return 0;
    }

    public String getEmail() {
        return _email;
    }

    public String getMessage() {
        return _message;
    }

    public String getName() {
        return _name;
    }
    public int getState() {
        return _state;
    }

    public int getType() {
        return _type;
    }

    public void setEmail(String _email) {
        this._email = _email;
    }

    public void setMessage(String message) {
        this._message = message;
    }

    public void setName(String _name) {
        this._name = _name;
    }

    public void setState(int state) {
        this._state = state;
    }

    public void setType(int type) {
        this._type = type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor, which reads id, message, email, name,
        // state, type and attachment path in that sequence; moving one field on either side shifts
        // every later value. The id is null until the message is saved.
        dest.writeValue(getId());
        dest.writeString(_message);
        dest.writeString(_email);
        dest.writeString(_name);
        dest.writeInt(_state);
        dest.writeInt(_type);
        dest.writeString(_attachmentPath);
    }
}
