package com.elvotra.siju;

import android.webkit.MimeTypeMap;

import com.elvotra.siju.nauta.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.mail.Multipart;
import javax.mail.Part;

/**
 * MIME type helpers for mail parts and attachments: the icon for a type, the type of a file name,
 * the parts of a Content-Type header, and the search of a part of a given type.
 */
public class AttachmentIcons {

    public static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    private static final Map<String, String> EXTENSION_TO_MIME = new HashMap<>();
    private static final Map<String, String> MIME_TO_EXTENSION = new HashMap<>();

    static {
        String[][] table = {
                {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
                {"bmp", "image/bmp"}, {"webp", "image/webp"},
                {"mp3", "audio/mpeg"}, {"amr", "audio/amr"}, {"ogg", "audio/ogg"}, {"wav", "audio/x-wav"},
                {"m4a", "audio/mp4"}, {"3gp", "video/3gpp"}, {"mp4", "video/mp4"}, {"avi", "video/x-msvideo"},
                {"txt", "text/plain"}, {"html", "text/html"}, {"htm", "text/html"}, {"csv", "text/csv"},
                {"vcf", "text/x-vcard"}, {"ics", "text/calendar"}, {"eml", "message/rfc822"},
                {"pdf", "application/pdf"}, {"zip", "application/zip"}, {"rar", "application/x-rar-compressed"},
                {"doc", "application/msword"}, {"xls", "application/vnd.ms-excel"},
                {"ppt", "application/vnd.ms-powerpoint"},
                {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
                {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
                {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
                {"apk", "application/vnd.android.package-archive"}
        };
        for (String[] row : table) {
            EXTENSION_TO_MIME.put(row[0], row[1]);
            if (!MIME_TO_EXTENSION.containsKey(row[1])) {
                MIME_TO_EXTENSION.put(row[1], row[0]);
            }
        }
        MIME_TO_EXTENSION.put("text/vcard", "vcf");
    }

    /**
     * The drawable shown for an attachment of the given type.
     */
    public static int getIconForMimeType(String mimeType) {
        String type = normalizeMimeType(mimeType);
        if (type == null) {
            return R.drawable.ic_siju_icon_chat_adjunto;
        }
        if (type.startsWith("image/")) {
            return R.drawable.ic_siju_icon_chat_foto;
        } else if (type.startsWith("audio/")) {
            return R.drawable.ic_siju_icon_chat_audio;
        } else if (type.startsWith("video/")) {
            return R.drawable.ic_if_video_camera_322507;
        } else if (type.equals("text/x-vcard") || type.equals("text/vcard")) {
            return R.drawable.ic_siju_icon_chat_contacto;
        } else if (type.startsWith("text/")) {
            return R.drawable.ic_siju_icon_post_portexto;
        }
        return R.drawable.ic_siju_icon_chat_adjunto;
    }

    /**
     * The MIME type guessed from the extension of a file name; application/octet-stream when the
     * extension is missing or unknown, null for a null name.
     */
    public static String getIconType(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) {
            return DEFAULT_MIME_TYPE;
        }
        String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
        String type = EXTENSION_TO_MIME.get(extension);
        if (type == null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type != null ? type : DEFAULT_MIME_TYPE;
    }

    public static boolean isDefaultMimeType(String mimeType) {
        return mimeType == null || DEFAULT_MIME_TYPE.equalsIgnoreCase(normalizeMimeType(mimeType));
    }

    /**
     * The bare type of a Content-Type value, lower case and without parameters:
     * "Image/PNG; name=a.png" gives "image/png". Null stays null.
     */
    public static String normalizeMimeType(String contentType) {
        if (contentType == null) {
            return null;
        }
        int semicolon = contentType.indexOf(';');
        String type = semicolon >= 0 ? contentType.substring(0, semicolon) : contentType;
        type = type.trim().toLowerCase(Locale.US);
        return type.isEmpty() ? null : type;
    }

    /**
     * The value of a parameter of a header value ("filename" of a Content-Disposition, "name" of a
     * Content-Type), without quotes; null when absent. The match on the name ignores case, and
     * "name" does not match "filename".
     */
    public static String getMimeParameter(String header, String name) {
        if (header == null || name == null) {
            return null;
        }
        String[] parts = header.replace("\r\n", " ").split(";");
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            int equals = part.indexOf('=');
            if (equals <= 0) {
                continue;
            }
            String key = part.substring(0, equals).trim();
            if (key.endsWith("*")) {
                key = key.substring(0, key.length() - 1);
            }
            if (key.equalsIgnoreCase(name)) {
                String value = part.substring(equals + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    /**
     * The usual file extension of a MIME type, or null when none is known.
     */
    public static String getExtension(String mimeType) {
        String type = normalizeMimeType(mimeType);
        if (type == null) {
            return null;
        }
        String extension = MIME_TO_EXTENSION.get(type);
        if (extension == null) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        }
        return extension;
    }

    /**
     * The first part, depth first, of the given type (wildcards such as "text/*" allowed), the
     * part itself included. Null when there is none or the part cannot be read.
     */
    public static Part findPart(Part part, String mimeType) {
        if (part == null) {
            return null;
        }
        try {
            if (part.isMimeType(mimeType)) {
                return part;
            }
            if (part.isMimeType("multipart/*")) {
                Multipart multipart = (Multipart) part.getContent();
                for (int i = 0; i < multipart.getCount(); i++) {
                    Part found = findPart(multipart.getBodyPart(i), mimeType);
                    if (found != null) {
                        return found;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
