package com.elvotra.siju;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

/**
 * The app's storage folders and small file helpers. Every folder lives in the app's own external
 * files directory (covered by the "app_external_files" root of the FileProvider) and is created when
 * it is asked for, so callers can write into the returned path at once. The folders without a
 * Context parameter use SijuApplication.appContext, set in SijuApplication.onCreate.
 */
public class StorageUtils {

    /** Message types (Message2.type) of attachments kept in their own folder. */
    private static final int TYPE_IMAGE = 2;
    private static final int TYPE_VCARD = 4;
    private static final int TYPE_AUDIO = 6;

    /**
     * The app's external files directory, or its internal files directory when shared storage
     * is not available.
     */
    private static File getBaseDir(Context context) {
        File base = context.getExternalFilesDir(null);
        return base != null ? base : context.getFilesDir();
    }

    /** The folder at relativePath under the base directory, created if missing. */
    private static String getFolder(Context context, String relativePath) {
        File dir = new File(getBaseDir(context), relativePath);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    private static String getFolder(String relativePath) {
        return getFolder(SijuApplication.appContext, relativePath);
    }

    /** Received images. */
    private static String getImagesFolder() {
        return getFolder("Imagenes");
    }

    /** Photos taken with the in-app camera. */
    public static String getSentImagesFolder() {
        return getFolder("Imagenes" + File.separator + "Enviadas");
    }

    /** Output of the second (Compressor) pass over captured or picked pictures. */
    public static String getCompressedImagesDir() {
        return getFolder("Imagenes" + File.separator + "Comprimidas");
    }

    /** Square-cropped post pictures. */
    public static String getPostImagesFolder() {
        return getFolder("Imagenes" + File.separator + "Posts");
    }

    public static String getWallpapersFolder(Context context) {
        return getFolder(context, "Imagenes" + File.separator + "Fondos");
    }

    public static String getVideoFolder() {
        return getFolder("Videos");
    }

    /** Received voice notes and audio attachments. */
    public static String getAudioFolder() {
        return getFolder("Audios");
    }

    /** Voice notes recorded here. */
    public static String getSentAudiosFolder() {
        return getFolder("Audios" + File.separator + "Enviados");
    }

    private static String getContactsFolder() {
        return getFolder("Contactos");
    }

    private static String getDocumentsFolder() {
        return getFolder("Documentos");
    }

    /** Attachments kept only until the message that carries them is handled. */
    public static String getTempFolder() {
        return getFolder("Temp");
    }

    /** Raw e-mails written to disk. */
    public static String getEmailsFolder(Context context) {
        return getFolder(context, "Emails");
    }

    /** Replies of the post service (JSON files). */
    public static String getPostFolder(Context context) {
        return getFolder(context, "Posts");
    }

    /** Where attachments are saved on the user's request. */
    public static File getDownloadDirectory() {
        File dir = new File(getBaseDir(SijuApplication.appContext), Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        return dir;
    }

    /**
     * The folder for a received attachment by message type: 2 image, 4 contact card, 6 audio,
     * anything else (14, file) the documents folder.
     */
    public static String getFolderByType(int messageType) {
        switch (messageType) {
            case TYPE_IMAGE:
                return getImagesFolder();
            case TYPE_VCARD:
                return getContactsFolder();
            case TYPE_AUDIO:
                return getAudioFolder();
            default:
                return getDocumentsFolder();
        }
    }

    public static boolean isAudioMimeType(String mimeType) {
        return mimeType != null && mimeType.toLowerCase(Locale.US).startsWith("audio/");
    }

    public static boolean isImageMimeType(String mimeType) {
        return mimeType != null && mimeType.toLowerCase(Locale.US).startsWith("image/");
    }

    public static boolean isVcardMimeType(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        String type = mimeType.toLowerCase(Locale.US);
        return type.equals("text/x-vcard") || type.equals("text/vcard");
    }

    /** Sizes as "1.5MB", "20.0KB", "300bytes". */
    public static String formatFileSize(long size) {
        return FileSizeFormatter.formatSize(SijuApplication.appContext, size);
    }

    /** Whether the message was sent by this user. */
    public static boolean isMine(Message2 message) {
        return message.isMe;
    }

    /** The contact's first e-mail address, or "" when it has none. */
    public static String getUserEmail(com.github.tamir7.contacts.Contact contact) {
        List<com.github.tamir7.contacts.Email> emails = contact.getEmails();
        if (emails == null || emails.isEmpty() || emails.get(0).getAddress() == null) {
            return "";
        }
        return emails.get(0).getAddress();
    }

    /**
     * The largest power of two that, used as BitmapFactory.Options.inSampleSize, keeps both
     * sides of the decoded image (size read into options by a bounds-only decode) at least
     * reqWidth x reqHeight.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /** Writes the bitmap as a JPEG of the given quality (0-100) to path, replacing the file. */
    public static void saveBitmap(Bitmap bitmap, String path, int quality) throws IOException {
        OutputStream out = new FileOutputStream(path);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * A file path for uri: file:// gives its path; a content:// Uri of this app's FileProvider is
     * mapped back to the file under the provider root it names; other content:// Uris give the
     * MediaStore data column when the provider has one, else their content is copied to a file
     * in the temp folder. Null when the uri is null or cannot be read.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return uri.getPath();
        }
        List<String> segments = uri.getPathSegments();
        if ((context.getPackageName() + ".provider").equals(uri.getAuthority()) && segments.size() > 1) {
            File root;
            switch (segments.get(0)) {
                case "external_files":
                    root = Environment.getExternalStorageDirectory();
                    break;
                case "app_external_files":
                    root = getBaseDir(context);
                    break;
                case "files":
                    root = context.getFilesDir();
                    break;
                case "cache":
                    root = context.getCacheDir();
                    break;
                default:
                    root = null;
                    break;
            }
            if (root != null) {
                File file = root;
                for (String segment : segments.subList(1, segments.size())) {
                    file = new File(file, segment);
                }
                try {
                    if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                        return null;
                    }
                } catch (IOException e) {
                    return null;
                }
                return file.getAbsolutePath();
            }
        }
        String dataPath = queryColumn(context, uri, MediaStore.MediaColumns.DATA);
        if (dataPath != null && new File(dataPath).exists()) {
            return dataPath;
        }
        String name = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
        if (name == null) {
            name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : String.valueOf(System.currentTimeMillis());
        }
        File copy = FileUtils.createUniqueFile(new File(getTempFolder()), FileUtils.sanitizeFilename(name));
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(copy);
            IOUtils.copy(in, out);
            return copy.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    /** The value of column in the first row the provider gives for uri, or null. */
    private static String queryColumn(Context context, Uri uri, String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            // Providers that do not know the column throw IllegalArgumentException.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
