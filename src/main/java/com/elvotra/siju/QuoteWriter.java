package com.elvotra.siju;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML of a reply built around the quoted message: the typed text goes before or after the quote,
 * the signature into the footer of the quote's body. getIndex gives the offset of the typed text.
 */
public class QuoteWriter {

    public enum Position {
        BEFORE_QUOTE, AFTER_QUOTE
    }

    private static final Pattern BODY_START = Pattern.compile("<body[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern BODY_END = Pattern.compile("</body>", Pattern.CASE_INSENSITIVE);

    private final StringBuilder content;
    /** Where the typed text goes when it precedes the quote: just after the opening body tag. */
    private int headerIndex;
    /** Where the typed text or the signature goes after the quote: just before the closing body tag. */
    private int footerIndex;
    private Position position = Position.BEFORE_QUOTE;
    private int index;

    /**
     * @param quotedHtml the quoted message, a whole document or a fragment
     */
    public QuoteWriter(String quotedHtml) {
        content = new StringBuilder(quotedHtml == null ? "" : quotedHtml);
        Matcher start = BODY_START.matcher(content);
        headerIndex = start.find() ? start.end() : 0;
        Matcher end = BODY_END.matcher(content);
        footerIndex = end.find(headerIndex) ? end.start() : content.length();
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    /**
     * Adds the signature at the end of the quoted body.
     */
    public void appendSignature(String signature) {
        if (signature == null || signature.isEmpty()) {
            return;
        }
        content.insert(footerIndex, signature);
        footerIndex += signature.length();
    }

    /**
     * Inserts the typed text at the place the position names and remembers its offset.
     */
    public void writeBody(String body) {
        if (body == null) {
            body = "";
        }
        if (position == Position.AFTER_QUOTE) {
            index = footerIndex;
            content.insert(footerIndex, body);
            footerIndex += body.length();
        } else {
            index = headerIndex;
            content.insert(headerIndex, body);
            footerIndex += body.length();
        }
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return content.toString();
    }
}
