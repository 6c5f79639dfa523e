/*
 * Counts the parts of a JavaMail message by letting MessageParts.collectParts fill a list and
 * returning its size. Encrypted messages count as zero without being walked. getInstance returns a
 * new instance each time, and the class keeps no state.
 */
package com.elvotra.siju;

import java.util.ArrayList;
import java.util.List;

import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.Part;

public class MessagePartCounter {


    MessagePartCounter()
    {

    }

    public static MessagePartCounter getInstance()
    {
        return new MessagePartCounter();
    }

    private boolean isEncrypted(Message message) throws MessagingException {
        // The two MIME types treated as encrypted here are multipart/encrypted and
        // application/pkcs7-mime.
        return message.isMimeType("multipart/encrypted") || message.isMimeType("application/pkcs7-mime");
    }

    public int countParts(Message message) throws FolderClosedException, MessageRemovedException, MessagingException {
        // An encrypted message returns 0 before any part is read.
        if (isEncrypted(message)) {
            return 0;
        }
        List<Part> partList = new ArrayList<>();
        MessageParts.collectParts(message, null, partList);
        return partList.size();
    }


}
