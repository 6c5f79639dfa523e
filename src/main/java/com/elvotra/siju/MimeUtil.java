package com.elvotra.siju;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeUtility;

/**
 * Charset helpers for decoding MIME header words (EncodedWordDecoder).
 */
class MimeUtil {

    /**
     * Maps a MIME charset name to a Java one. A name Java does not know falls back to the charset
     * the message itself declares; when that is missing too the charset is unresolvable and a
     * MessagingException is thrown.
     */
    static String resolveCharset(String mimeCharset, Message message) throws MessagingException {
        String charset = MimeUtility.javaCharset(mimeCharset);
        if (isSupported(charset)) {
            return charset;
        }
        if (message != null && message.getContentType() != null) {
            String declared = new ContentType(message.getContentType()).getParameter("charset");
            if (declared != null && isSupported(MimeUtility.javaCharset(declared))) {
                return MimeUtility.javaCharset(declared);
            }
        }
        throw new MessagingException("Unsupported charset: " + mimeCharset);
    }

    /**
     * Reads the stream to its end and decodes the bytes with the given charset.
     */
    static String readToString(InputStream in, String charset) throws IOException {
        return new String(IOUtils.toByteArray(in), charset);
    }

    private static boolean isSupported(String charset) {
        try {
            return charset != null && Charset.isSupported(charset);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
