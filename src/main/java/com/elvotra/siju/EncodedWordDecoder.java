/*
 * Decodes MIME encoded words of the form =?charset?encoding?text?= inside header text, leaving
 * plain text around them as it is. decodeHeader scans for each complete word and hands its bounds
 * to decodeEncodedWord. That method splits out the charset, encoding and text, resolves the
 * charset through MimeUtil, and sends Q words to decodeQuotedPrintableWord and B words to
 * decodeBase64Word. Any word that fails to decode yields null and is copied back raw, so output is
 * never shorter than the usable input. The methods are static and keep no state between calls.
 */
package com.elvotra.siju;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.mail.Message;
import javax.mail.MessagingException;

class EncodedWordDecoder {

    /**
     * startPos is the index of "=?" and endPos the index just past "?=". For "=?UTF-8?Q?a_b?=" at
     * 0, endPos is 15, qm1 is 7, qm2 is 9, the charset is "UTF-8", the encoding is "Q" and the
     * text is "a_b". Returns null on any malformed or undecodable part.
     */
    private static String decodeEncodedWord(final String s,
                                            final int startPos,
                                            final int endPos,
                                            final Message message) {

        // find the position of the 2 delimiting question marks after the
        // charset specifier
        final int qm1 = s.indexOf('?', startPos + 2);
        // If the first '?' after the charset is the one that opens "?=", the word has no encoding
        // field.
        if (qm1 == endPos - 2) {
            return null;
        }

        final int qm2 = s.indexOf('?', qm1 + 1);
        // The second '?' must come before the closing "?=", or there is no encoded-text field.
        if (qm2 == endPos - 2) {
            return null;
        }

        // extract charset and encoding
        final String mimeCharset = s.substring(startPos + 2, qm1);
        final String encoding = s.substring(qm1 + 1, qm2);

        // extract encoded text
        final String encodedText = s.substring(qm2 + 1, endPos - 2);

        // get corresponding Java charset
        String charset;
        try {
            charset = MimeUtil.resolveCharset(mimeCharset, message);
        } catch (final MessagingException ex) {
            // An unresolvable charset gives null, so decodeHeader keeps the raw word.
            return null;
        }

        if (encodedText.isEmpty()) {
            return null;
        }

        // Encoding letters match in either case. Any letter other than Q or B returns null.
        if (encoding.equalsIgnoreCase("Q")) {
            return decodeQuotedPrintableWord(encodedText, charset);
        } else if (encoding.equalsIgnoreCase("B")) {
            return decodeBase64Word(encodedText, charset);
        } else {
            return null;
        }
    }

    private static String decodeBase64Word(final String encodedText, final String charset) {
        // Base64 text is pure ASCII, so US-ASCII bytes feed the decoder unchanged. The decoded
        // bytes are then turned into a string in the word's own charset.
        final byte[] bytes = encodedText.getBytes(Charset.forName("US-ASCII"));
        final org.apache.james.mime4j.codec.Base64InputStream bIn = new org.apache.james.mime4j.codec.Base64InputStream(new ByteArrayInputStream(bytes));
        try {
            return MimeUtil.readToString(bIn, charset);
        } catch (final IOException e) {
            return null;
        }
    }

    /**
     * Returns the same instance when no "=?" appears. Otherwise it builds a new string word by
     * word.
     */
    public static String decodeHeader(final String text, final Message message) {

        if (!text.contains("=?")) {
            return text;
        }

        final StringBuilder sb = new StringBuilder();

        // True only while the last thing appended was a successfully decoded word. It decides
        // whether the whitespace before the next word is dropped.
        boolean transition = false;

        int pos = 0;
        while (true) {

            final int beg = text.indexOf("=?", pos);
            // Each missing delimiter means no complete word remains, so the rest of the text is
            // copied verbatim and the scan ends.
            if (beg == -1) {
                sb.append(text.substring(pos));
                break;
            }
            final int qm1 = text.indexOf('?', beg + 2);
            if (qm1 == -1) {
                sb.append(text.substring(pos));
                break;
            }
            final int qm2 = text.indexOf('?', qm1 + 1);
            if (qm2 == -1) {
                sb.append(text.substring(pos));
                break;
            }
            final int end = text.indexOf("?=", qm2 + 1);
            if (end == -1) {
                sb.append(text.substring(pos));
                break;
            }

            final String prefix = text.substring(pos, beg);
            final String word = decodeEncodedWord(text, beg, end + 2, message);

            if (word == null) {
                // On a failed decode the raw word is kept and transition resets, so whitespace
                // before a following decoded word survives.
                sb.append(prefix);
                sb.append(text.substring(beg, end + 2));
                transition = false;
            } else {
                // whitespace between two adjacent encoded words is dropped
                if (!transition || !org.apache.james.mime4j.util.CharsetUtil.isWhitespace(prefix)) {
                    sb.append(prefix);
                }
                sb.append(word);
                transition = true;
            }

            // Resumes right after "?=" so the next search cannot match inside this word.
            pos = end + 2;
        }
        return sb.toString();
    }

    /**
     * In Q encoding '_' stands for a space. Rewriting it as "=20" lets the quoted-printable stream
     * decode it as byte 0x20. For "a_b" the stream reads "a=20b" and yields "a b".
     */
    private static String decodeQuotedPrintableWord(final String encodedText, final String charset) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < encodedText.length(); i++) {
            final char c = encodedText.charAt(i);
            // replace underscores in the input by =20 (an encoded space)
            if (c == '_') {
                sb.append("=20");
            } else {
                sb.append(c);
            }
        }
        final byte[] bytes = sb.toString().getBytes(Charset.forName("US-ASCII"));
        final org.apache.james.mime4j.codec.QuotedPrintableInputStream bIn = new org.apache.james.mime4j.codec.QuotedPrintableInputStream(new ByteArrayInputStream(bytes));
        try {
            return MimeUtil.readToString(bIn, charset);
        } catch (final IOException e) {
            return null;
        }
    }
}
