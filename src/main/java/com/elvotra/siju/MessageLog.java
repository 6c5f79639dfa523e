/*
 * Maps a logged message to a SugarRecord table, storing its sender, subject, time, a uID, a
 * content id and a size. It also answers whether a given uID is already stored.
 */
package com.elvotra.siju;

import com.orm.dsl.Column;
import com.orm.dsl.Table;

@Table(name = "MessageLog")
public class MessageLog extends com.orm.SugarRecord {

    @Column(name = "id_content")
    String contentId;

    @Column(name = "fromAddress")
    String fromAddress;

    @Column(name = "subject")
    String subject;

    @Column(name = "dateTime")
    Long dateTime;

    @Column(name = "uID")
    Long uId;

    @Column(name = "size")
    private int messageSize;


    /**
     * SugarRecord needs a no-argument constructor to build instances from table rows.
     */
    public MessageLog() {
    }

    /**
     * contentId is not set here and stays null until it is assigned.
     */
    public MessageLog(String fromAddress, String subject, Long dateTime, Long uId, int messageSize) {
        this.fromAddress = fromAddress;
        this.subject = subject;
        this.dateTime = dateTime;
        this.uId = uId;
        this.messageSize = messageSize;
    }

    /**
     * A null uId returns false without running a query. Otherwise it counts the rows whose uID
     * column matches the value passed as text, and any count above zero means the uID exists.
     */
    public static boolean existsByUid(Long uId) {

        if (uId == null)
            return false;

        return count(MessageLog.class, "uID=?", new String[]{String.valueOf(uId)}) > 0;

    }

    @Override
    public String toString() {
        return "MessageLog{" +
                "_id='" + getId() + '\'' +
                ", from='" + fromAddress + '\'' +
                ", uID='" + uId + '\'' +
                ", IdContent='" + contentId + '\'' +
                ", size='" + messageSize + '\'' +
                '}';
    }


}
