package com.elvotra.siju;

import com.c.a.a_2;
import com.c.a.e;

@e(a = "MessageLog")
public class MessageLog extends com.c.e {

    @a_2(a = "id_content")
    String contentId;

    @a_2(a = "fromAddress")
    String fromAddress;

    @a_2(a = "subject")
    String subject;

    @a_2(a = "dateTime")
    Long dateTime;

    @a_2(a = "uID")
    Long uId;

    @a_2(a = "size")
    private int messageSize;


    public MessageLog() {
    }

    public MessageLog(String fromAddress, String subject, Long dateTime, Long uId, int messageSize) {
        this.fromAddress = fromAddress;
        this.subject = subject;
        this.dateTime = dateTime;
        this.uId = uId;
        this.messageSize = messageSize;
    }

    /**
     * A null uid returns false without a query. Otherwise it counts rows whose uID matches the
     * value passed as a string, which is the name given on the uId field.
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
