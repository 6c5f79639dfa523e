/*
 * Stores one chat message as a row of the messages table through Sugar ORM and passes it between
 * components as a Parcelable. Display code uses the static helpers to decide date separators,
 * grouping by sender and gaps in time. It uses the instance getters for cached time strings and a
 * shortened preview. Fields marked Ignore hold per-instance display data that is not stored: the
 * cached strings, the computed year and day, and the contact, colour and room that populate fills
 * in. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.elvotra.siju;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elvotra.siju.nauta.R;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

@com.orm.dsl.Table(name = "messages")
public class Message2 extends com.orm.SugarRecord implements Parcelable {

    /**
     * Used to sort messages by id in descending order
     *
     */
    public static Comparator<Message2> MessageIdComparator = (Message2 message2, Message2 t1) -> t1.getId().compareTo(message2.getId());

    @com.orm.dsl.Column(name = "isHidden")
    int isHidden;
    @com.orm.dsl.Column(name = "isMe")
    boolean isMe;
    @com.orm.dsl.Column(name = "message")
    public String message;
    @com.orm.dsl.Column(name = "email")
    String email;
    @com.orm.dsl.Column(name = "size")
    public Long size;
    @com.orm.dsl.Column(name = "type")
    int type;
    @com.orm.dsl.Column(name = "dateTime")
    Long dateTime;
    @com.orm.dsl.Column(name = "attachmentPath")
    String attachmentPath;
    @com.orm.dsl.Column(name = "attachmentName")
    public String attachmentName;
    @com.orm.dsl.Column(name = "state")
    int state;
    /**
     * Count of send attempts; MainActivity raises it in incrementSendIntents and
     * updateMessageStates and uses it as a limit in its queries.
     */
    @com.orm.dsl.Column(name = "sendIntents")
    int sendIntents;
    @com.orm.dsl.Column(name = "idUnique")
    public String idUnique;
    @com.orm.dsl.Column(name = "attachmentState")
    int attachmentState;
    @com.orm.dsl.Column(name = "messageT")
    String messageT;
    /**
     * MainActivity's queries treat 0 as a direct message; getRoom looks up other values as
     * ChatRoom ids.
     */
    @com.orm.dsl.Column(name = "roomID")
     public Long roomID;
    @com.orm.dsl.Column(name = "language")
    int language;
    @com.orm.dsl.Column(name = "valueJson")
    public String valueJson;
    /**
     * Has no Column annotation; the Parcel code moves the id through getId and setId instead.
     */
    Long id;
    @com.orm.dsl.Column(name = "isIncomplete")
    public boolean isIncomplete;
    @com.orm.dsl.Column(name = "uID")
    public Long uID;

    /**
     * Used when generating the messages in the chat room
     * Only Init if empty.
     */
    @com.orm.dsl.Ignore
    private String timestampFormatted;
    /**
     * Each cache is filled on first use by its getter and never refreshed, so a relative label
     * such as "ahora" keeps its first value.
     */
    @com.orm.dsl.Ignore
    private String timestampDateSeparatorFormatted;
    @com.orm.dsl.Ignore
    private String timestampInfoFormatted;

    /**
     * Will be used to check if messages are created in same day when displaying
     */
    @com.orm.dsl.Ignore
    public int yearOfCreated = -1, dayOfYearCreated = -1;

    /**
     * Filled in by populate()
     */
    @com.orm.dsl.Ignore
    public Contact user;
    @com.orm.dsl.Ignore
    public ChatRoom room;
    @com.orm.dsl.Ignore
    public int userColor;


    /**
     * Minimal constructor for a message known only by id, type and email.
     */
    public Message2(Long id, int type, String email) {
        this.id = id;
        this.type = type;
        this.email = email;
    }

    /**
     * Sugar ORM needs a no-argument constructor to build records from query rows.
     */
    public Message2(){

    }

    /**
     * messageT, language, size, attachment name, attachment state and uID keep their default
     * values.
     */
    public Message2(Long id, Boolean isMe, String message, String email, int state, int type, Long dateTime, String attachmentPath, String idUnique, int sendIntents, int i, Long roomID, boolean isIncomplete) {
        this.id = id;
        this.isMe = isMe;
        this.message = message;
        this.email = email;
        this.state = state;
        this.type = type;
        this.dateTime = dateTime;
        this.attachmentPath = attachmentPath;
        this.idUnique = idUnique;
        this.sendIntents = sendIntents;
        this.roomID = roomID;
        this.isIncomplete = isIncomplete;
    }

    /**
     * Dividing milliseconds by 86400000 counts whole UTC days since the epoch, so two times two
     * hours apart on either side of UTC midnight get the date form.
     */
    private String formatTime(long longTime) {
        // get to know if the message is for today or another day.
        Long nowInDays = System.currentTimeMillis() / 86400000;
        // time created is expressed in hh:mm am/pm
        // if is today, just return the time
        if (nowInDays == (longTime / 86400000))
            return justTime(longTime);
        else {
            return timeWithDate(longTime);
        }
    }

    /**
     * Uses the cached year and day when both messages have them. Otherwise it computes them with
     * the device calendar, caches them on both messages and compares, so each message needs the
     * calendar only once. A message with a cached date paired with an uncached one still takes the
     * compute path.
     */
    public static boolean isMessageInSameDate(Message2 current, Message2 lastInstance) {
        boolean returnValue = false;
        if (current.yearOfCreated != -1 && lastInstance.yearOfCreated != -1) {
            returnValue = current.yearOfCreated == lastInstance.yearOfCreated && current.dayOfYearCreated == lastInstance.dayOfYearCreated;
        } else {
            // set Day
            Calendar c = Calendar.getInstance();
            Calendar b = Calendar.getInstance();

            // Set times to our comparables
            c.setTimeInMillis(current.dateTime);
            b.setTimeInMillis(lastInstance.dateTime);

            // first section, Two are same Date or Not.
            boolean sameDay = c.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
                    c.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
            returnValue = sameDay;
            // Set values at first time. so it will save CPU time
            current.dayOfYearCreated = c.get(Calendar.DAY_OF_YEAR);
            current.yearOfCreated = c.get(Calendar.YEAR);
            lastInstance.dayOfYearCreated = b.get(Calendar.DAY_OF_YEAR);
            lastInstance.yearOfCreated = b.get(Calendar.YEAR);

        }

        return returnValue;
    }

    /**
     * Splits the gap into whole hours and leftover minutes (minutes modulo 60), and returns true
     * when an hour or more has passed or the leftover reaches mins. With mins 10: a 45-minute gap
     * gives true, 65 minutes gives one hour and true, and 5 minutes gives false.
     */
    public static boolean isMessageMoreXMinutes(Message2 current, Message2 lastInstance, int mins) {

        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(lastInstance.dateTime);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(current.dateTime);
        Date d1 = c.getTime();
        Date d2 = b.getTime();
        long result = d1.getTime() - d2.getTime();
        long diffMinutes = result / (60 * 1000) % 60;
        long diffHours = result / (60 * 60 * 1000);

        return (diffHours > 0 || diffMinutes >= mins) ? true : false;
    }

    public static boolean isMessageSamePerson(Message2 current, Message2 lastInstance) {

        // Two of my own messages always match, two incoming ones match only when the emails are
        // equal, and a mix never matches.
        return ((current.isMe && lastInstance.isMe) || (!current.isMe && !lastInstance.isMe && current.email.equals(lastInstance.email)));
    }

    /**
     * Formats the given time as hh:mma
     *
     * @param sent
     **/
    private String justTime(Long sent) {
        String time = "";
        try {
            Timestamp timestamp = new Timestamp(sent);
            Date date = new Date(timestamp.getTime());
            // hh is a 12-hour clock and a adds the am/pm marker, e.g. 14:05 prints as 02:05PM in
            // an English locale.
            time = new SimpleDateFormat("hh:mma", Locale.getDefault()).format(date);
        } catch (Exception e) {
            // On failure the stack trace is printed and the empty string set above is returned.
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Builds the separator label from the gap to now. The same hour today gives minutes ago, the
     * rest of today gives the today string, and the previous day of the same year gives yesterday.
     * Anything else gives a day, month name and two-digit year, and each form adds the time when
     * showTime is set.
     */
    private String timeSeparatorStyle(long sent, Context context, boolean showTime) {
        // This is used for setting the Time from Separator
        String time = "";

        try {

            Calendar nowTime = Calendar.getInstance();
            Calendar saved = Calendar.getInstance();
            saved.setTimeInMillis(sent);
            nowTime.setTimeInMillis(System.currentTimeMillis());

            // if contains on today
            boolean sameDay = saved.get(Calendar.YEAR) == nowTime.get(Calendar.YEAR) &&
                    saved.get(Calendar.DAY_OF_YEAR) == nowTime.get(Calendar.DAY_OF_YEAR);
            // With a null context, today's messages skip this branch and cannot pass the yesterday
            // test, so they get the date form.
            if (sameDay && context != null) {

                boolean sameHour = saved.get(Calendar.HOUR_OF_DAY) == nowTime.get(Calendar.HOUR_OF_DAY);
                if (sameHour) {
                    // Only the minute fields are subtracted: saved 10:15 with now 10:18 gives "3
                    // min", a difference of 1 gives "un min", and 0 gives "ahora".
                    int minAgo = nowTime.get(Calendar.MINUTE) - saved.get(Calendar.MINUTE);

                    if (minAgo > 1){
                        time = minAgo + " min";
                    } else if (minAgo < 1){
                        time = "ahora";
                    }
                    else time = "un min";

                } else {
                    time = (showTime)
                            ? context.getString(R.string.today) + " · " + justTime(sent)
                            : context.getString(R.string.today);
                }

            } else if ((saved.get(Calendar.YEAR) == nowTime.get(Calendar.YEAR) &&
                    saved.get(Calendar.DAY_OF_YEAR) + 1 == nowTime.get(Calendar.DAY_OF_YEAR))) {
                // Yesterday requires the same year, so on the first of January a message from the
                // thirty-first of December gets the full date.
                time = showTime ? context.getString(R.string.yesterday) + " . " + justTime(sent) : context.getString(R.string.yesterday);
            } else {
                Timestamp timestamp = new Timestamp(sent);
                Date date = new Date(timestamp.getTime());

                SimpleDateFormat simpleDate = new SimpleDateFormat("ddMMMMyy", Locale.getDefault());
                if (showTime) time = simpleDate.format(date) + " · "
                        + justTime(sent);
                else {
                    time = simpleDate.format(date);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    private String timeWithDate(long sent) {
        String time = "";
        try {
            Timestamp timestamp = new Timestamp(sent);
            Date date = new Date(timestamp.getTime());
            // Full form with slashes and a 12-hour time, used for message info and for messages
            // not from today.
            SimpleDateFormat simpleDate = new SimpleDateFormat("dd/MMMM/yyyy hh:mma", Locale.getDefault());
            time = simpleDate.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /***
     * Get Message check if is long for preview
     */
    public String getMessage() {
        // A null message gives an empty preview.
        if (message == null) return "";
        // Longer texts are cut to PREVIEW_LENGTH. For the assistant account the text is cut to
        // ASSISTANT_PREVIEW_LENGTH only when it exceeds that length, so an assistant text between
        // the two lengths is returned whole.
        if (message.length() > AboutTheme.SenderFilter.PREVIEW_LENGTH) {
            // Allow a longer preview for the assistant account
            if (email.equals("assistant@messenger.example") && message.length() > AboutTheme.SenderFilter.ASSISTANT_PREVIEW_LENGTH)
                return message.substring(0, AboutTheme.SenderFilter.ASSISTANT_PREVIEW_LENGTH);
            else if (!email.equals("assistant@messenger.example"))
                return message.substring(0, AboutTheme.SenderFilter.PREVIEW_LENGTH);
        } else {
            return message;
        }

       return message;
    }

    public ChatRoom getRoom() {
        // Looked up on every call; populate stores the result in room.
        return ChatRoom.findById(ChatRoom.class, roomID);
    }

    public Long getRoomId() {
        return roomID;
    }

    public String getTimeCreated() {
        // A cached empty string counts as not cached, so a failed format is retried on the next
        // call.
        if (!TextUtils.isEmpty(timestampFormatted)) {
            return timestampFormatted;
        }
        timestampFormatted = justTime(dateTime);
        return timestampFormatted;
    }

    public String getTimeDateSeparator(Context context, boolean showTime) {
        if (!TextUtils.isEmpty(timestampDateSeparatorFormatted)) {
            return timestampDateSeparatorFormatted;
        }
        timestampDateSeparatorFormatted = timeSeparatorStyle(dateTime, context, showTime);
        return timestampDateSeparatorFormatted;
    }

    public String getTimeInfoCreated() {
        if (!TextUtils.isEmpty(timestampInfoFormatted)) {
            return timestampInfoFormatted;
        }
        timestampInfoFormatted = timeWithDate(dateTime);
        return timestampInfoFormatted;
    }

    public Contact getUser(Context context) {


        // Resolved once through FriendStore and then reused, even when populate is called again.
        if (user != null) return user;
        user = FriendStore.newInstance(context).getOrCreateUser(email);
        return user;
    }

    public Long getuID() {
        return uID;
    }

    public boolean isIncomplete() {
        return this.isIncomplete;
    }

    /**
     * Must run before display code reads user, userColor or room, which are otherwise null or 0.
     */
    public void populate(Context context) {

        /***Get User-info واطلاعات the user**/
        user = getUser(context);
        userColor = FriendStore.newInstance(context).getColorForAddress(email);
        room = getRoom();
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public void setAttachmentPath(String attachedFileF) {
        this.attachmentPath = attachedFileF;
    }

    public void setDate(Long date) {
        this.dateTime = date;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setIdUnique(String uniqueID) {
        this.idUnique = uniqueID;
    }

    public void setIncomplete(boolean isIncomplete) {
        this.isIncomplete = isIncomplete;
    }

    public void setIsme(Boolean isme) {
        this.isMe = isme;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRoomID(Long groupId) {
        this.roomID = groupId;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setuID(Long uID) {
        this.uID = uID;
    }


    @Override
    public String toString() {
        return "X00011101001{" +
                "_id='" + getId() + '\'' +
                ", isMe='" + isMe + '\'' +
                ", message='" + message + '\'' +
                ", email='" + email + '\'' +
                ", type='" + type + '\'' +
                ", dateTime='" + dateTime + '\'' +
                ", attachmentPath='" + attachmentPath + '\'' +
                ", idUnique='" + idUnique + '\'' +
                ", sendIntents='" + sendIntents + '\'' +
                ", roomID='" + roomID + '\'' +
                ", translate='" + messageT + '\'' +
                ", isIncomplete='" + isIncomplete + '\'' +
                ", uID='" + uID + '\'' +
                ", size='" + (size != null ? size : "null") + '\'' +
                ", attachmentName='" + (attachmentName != null ? attachmentName : "null") + '\'' +
                ", attachmentState='" + attachmentState + '\'' +
                ", valuejson='" + valueJson + '\'' +
                ", messageT='" + messageT + '\'' +
                ", language='" + language + '\'' +
                ", state=" + state +
                '}';
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Field order here must match the Parcel constructor exactly, and a new field must be
        // written and read at the same position in both. isHidden and isIncomplete are not
        // written, so an unparcelled copy has their defaults.
        dest.writeLong(getId());
        dest.writeByte((byte) (this.isMe ? 1 : 0));
        dest.writeString(this.message);
        dest.writeString(this.email);
        dest.writeInt(this.state);
        dest.writeInt(this.type);
        dest.writeLong(this.dateTime);
        dest.writeString(this.attachmentPath);
        dest.writeString(this.idUnique);
        dest.writeInt(this.sendIntents);
        dest.writeLong(this.roomID);
        dest.writeString(this.messageT);
        dest.writeInt(this.language);
        // A null size or uID is written as 0, so after unparcelling it reads back as 0, not null.
        dest.writeLong(size == null ? 0 : size);
        dest.writeString(this.attachmentName);
        dest.writeInt(this.attachmentState);
        dest.writeLong(uID != null ? uID : 0);
        dest.writeString(this.valueJson);
    }

    private Message2(Parcel in) {

        // Restores the id that writeToParcel wrote first.
        this.setId(in.readLong());
        this.isMe = in.readByte() != 0;
        this.message = in.readString();
        this.email = in.readString();
        this.state = in.readInt();
        this.type = in.readInt();
        this.dateTime = in.readLong();
        this.attachmentPath = in.readString();
        this.idUnique = in.readString();
        this.sendIntents = in.readInt();
        this.roomID = in.readLong();
        this.messageT = in.readString();
        this.language = in.readInt();
        this.size = in.readLong();
        this.attachmentName = in.readString();
        this.attachmentState = in.readInt();
        this.uID = in.readLong();
        this.valueJson = in.readString();

    }

    /**
     * Android uses this to rebuild messages from intent extras, such as the update_message
     * broadcasts sent in MainActivity.
     */
    public static final Parcelable.Creator<Message2> CREATOR = new Parcelable.Creator<Message2>() {
        public Message2 createFromParcel(Parcel source) {
            return new Message2(source);
        }

        public Message2[] newArray(int size) {
            return new Message2[size];
        }
    };
}
