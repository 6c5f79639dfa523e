package com.elvotra.siju;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

/**
 * Walks the MIME tree of a mail and sorts its leaf parts into body text and attachments.
 */
public class MessageParts {

    /**
     * The attachment parts of the message, in the order they appear.
     */
    public static List<Part> getParts(Message message) throws MessagingException {
        List<Part> attachments = new ArrayList<>();
        collectParts(message, null, attachments);
        return attachments;
    }

    /**
     * Descends into every multipart. A leaf body part that is an attachment (see isAttachment) is
     * added to attachments; any other leaf is body text and is added to textParts, unless
     * textParts is null. A message that is not multipart is itself never an attachment part.
     */
    public static void collectParts(Part part, List<Part> textParts, List<Part> attachments) throws MessagingException {
        if (part.isMimeType("multipart/*")) {
            Object content;
            try {
                content = part.getContent();
            } catch (IOException e) {
                throw new MessagingException("Cannot read multipart content", e);
            }
            if (content instanceof Multipart) {
                Multipart multipart = (Multipart) content;
                for (int i = 0; i < multipart.getCount(); i++) {
                    collectParts(multipart.getBodyPart(i), textParts, attachments);
                }
                return;
            }
        }
        if (part instanceof BodyPart && isAttachment(part)) {
            attachments.add(part);
        } else if (textParts != null) {
            textParts.add(part);
        }
    }

    /**
     * Disposition "attachment", a file name, or any content that is not text (images,
     * audio, attached mails, inline images referenced by Content-ID...).
     */
    static boolean isAttachment(Part part) throws MessagingException {
        return Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())
                || part.getFileName() != null
                || !part.isMimeType("text/*");
    }
}
