/*
 * Pulls a body string out of a MIME part tree. extractText recurses through multiparts and returns
 * the first text it settles on, or null. extractTextAs locates the wanted text/html or text/plain
 * part with AttachmentIcons.findPart and converts the other kind through HtmlEscaper when only
 * that one exists.
 */
package com.elvotra.siju;

import java.io.IOException;

import javax.mail.FolderClosedException;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

public class MessageTextExtractor {

    public static String extractText(Part part) throws FolderClosedException, MessageRemovedException, MessagingException, IOException {
        // Any text subtype is returned as its raw content, cast to String.
        if(part.isMimeType("text/*")) {
            return (String) part.getContent();
        }

        // In an alternative group the first text/plain result is kept as a fallback, and a
        // non-null text/html result returns at once. Any other kind of child ends the loop and its
        // result is returned as is. For [text/plain, text/html] the HTML is returned.
        if(part.isMimeType("multipart/alternative")) {
            Multipart mp = (Multipart) part.getContent();
            String text = null;
            for(int i = 0; i < mp.getCount(); i++) {
                Part bp = mp.getBodyPart(i);
                if(bp.isMimeType("text/plain")) {
                    if(text == null) {
                        text = extractText(bp);
                    }
                } else if(bp.isMimeType("text/html")) {
                    String s = extractText(bp);
                    if(s != null) {
                        return s;
                    }
                } else {
                    return extractText(bp);
                }
            }
            return text;
        } else if(part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            for(int i = 0; i < mp.getCount(); i++) {
                String s = extractText(mp.getBodyPart(i));
                if(s != null) {
                    return s;
                }
            }
        }

        // Reached for non-text leaf parts and for multiparts with no text, giving null.
        return null;
    }

    public static String extractTextAs(Part part, BodyFormat mFormat) throws FolderClosedException, MessageRemovedException, MessagingException, IOException {
        // HTML is preferred; plain text is escaped into HTML only when there is no HTML part, and
        // "" is returned when neither is found.
        if (mFormat == BodyFormat.HTML) {
            Part htmlPart = AttachmentIcons.findPart(part, "text/html");
            if (htmlPart != null) {
                String html = MessageTextExtractor.extractText(htmlPart);
                return html;
            }

            Part textPart = AttachmentIcons.findPart(part, "text/plain");
            if (textPart == null) {
                return "";
            }
            String text = MessageTextExtractor.extractText(textPart);
            return HtmlEscaper.textToHtml(text);
        }

        // Mirrors the HTML branch: plain text first, otherwise HTML converted to text.
        if (mFormat == BodyFormat.TEXT) {
            Part textPart = AttachmentIcons.findPart(part, "text/plain");
            if (textPart != null) {
                return MessageTextExtractor.extractText(textPart);
            }

            Part htmlPart = AttachmentIcons.findPart(part, "text/html");
            if (htmlPart == null) {
                return "";
            }
            String html = MessageTextExtractor.extractText(htmlPart);
            return HtmlEscaper.htmlToText(html);
        }

        // Any other format, including null, gives an empty string.
        return "";
    }

}
