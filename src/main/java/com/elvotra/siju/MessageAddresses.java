package com.elvotra.siju;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Reads address headers of a message that javax.mail.Message has no getter for.
 */
public class MessageAddresses {

    private static final InternetAddress[] EMPTY = new InternetAddress[0];

    /**
     * The addresses of the "Sender" header. Never null: a missing or unreadable header gives an
     * empty array.
     */
    public static InternetAddress[] getSender(Message message) {
        if (message == null) {
            return EMPTY;
        }
        try {
            String[] headers = message.getHeader("Sender");
            if (headers == null || headers.length == 0 || headers[0] == null) {
                return EMPTY;
            }
            InternetAddress[] parsed = InternetAddress.parseHeader(headers[0], false);
            return parsed != null ? parsed : EMPTY;
        } catch (AddressException e) {
            return EMPTY;
        } catch (MessagingException e) {
            return EMPTY;
        }
    }
}
