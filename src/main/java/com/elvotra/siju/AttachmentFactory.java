package com.elvotra.siju;

import android.net.Uri;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/**
 * Builds the display data (AttachmentViewInfo) of an attachment part of a mail. With withContent
 * the decoded content is written to a file in the temp folder ("attachments" under
 * java.io.tmpdir, the app cache on Android) and internalUri points at it; without it, or when
 * the content cannot be written, internalUri is empty and the content is not available.
 */
public class AttachmentFactory {
    private static final AttachmentFactory instance = new AttachmentFactory();

    public static AttachmentFactory getInstance() {
        return instance;
    }

    public AttachmentViewInfo create(MimeBodyPart part, boolean withContent) throws MessagingException {
        return createAttachment(part, withContent);
    }

    public AttachmentViewInfo createAttachment(Part part, boolean withContent) throws MessagingException {
        String mimeType = part.getContentType();
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        String displayName = getDisplayName(part, mimeType);
        String disposition = part.getDisposition();
        boolean inline = Part.INLINE.equalsIgnoreCase(disposition)
                || (disposition == null && part.getHeader("Content-ID") != null);

        long size = part.getSize();
        Uri uri = Uri.EMPTY;
        boolean available = false;
        if (withContent) {
            try {
                File file = writeContent(part, displayName);
                size = file.length();
                uri = Uri.fromFile(file);
                available = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new AttachmentViewInfo(mimeType, displayName, Math.max(size, 0L), uri, inline, part, available);
    }

    /**
     * The file name (decoded), else the Content-Type name parameter, else "noname".
     */
    private static String getDisplayName(Part part, String mimeType) throws MessagingException {
        String name = part.getFileName();
        if (name == null) {
            try {
                name = new ContentType(mimeType).getParameter("name");
            } catch (ParseException e) {
                name = null;
            }
        }
        if (name == null) {
            return "noname";
        }
        try {
            return MimeUtility.decodeText(name);
        } catch (UnsupportedEncodingException e) {
            return name;
        }
    }

    private static File writeContent(Part part, String displayName) throws IOException, MessagingException {
        File dir = new File(System.getProperty("java.io.tmpdir"), "attachments");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir.getAbsolutePath());
        }
        int dot = displayName.lastIndexOf('.');
        String suffix = dot >= 0 ? displayName.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : null;
        File file = File.createTempFile("attachment", suffix, dir);
        // Closes the part's stream and the file when done.
        try {
            FileUtils.copyInputStreamToFile(part.getInputStream(), file);
        } catch (IOException | MessagingException e) {
            file.delete();
            throw e;
        }
        return file;
    }
}
