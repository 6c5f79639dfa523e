/*
 * Exposes stored attachment files to other apps as read-only content URIs. getContentUri puts a
 * file's whole path into a single encoded path segment after "file", and getFile turns that
 * segment back into the File to serve. getUriWithMimeType adds a mime query parameter, which
 * getType returns before falling back to a guess from the file's extension. openFile and query
 * answer only for existing regular files, and every write call throws.
 */
package com.elvotra.siju;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Shares the locally stored attachment files with viewer apps through content URIs
 * (content://&lt;application id&gt;.attachmentprovider/file/&lt;path&gt;?mime=&lt;type&gt;), read only.
 * Needs a provider entry in the manifest with this authority and grantUriPermissions.
 */
public class AttachmentUriProvider extends ContentProvider {

    public static final String AUTHORITY = com.elvotra.siju.nauta.BuildConfig.APPLICATION_ID + ".attachmentprovider";
    private static final String FILE_SEGMENT = "file";
    private static final String MIME_PARAMETER = "mime";

    /**
     * The shareable content URI for an attachment's internal URI. A content URI is returned as it
     * is; a file URI (or a bare path) must name an existing file.
     */
    public static Uri getContentUri(Context context, Uri internalUri) throws IOException {
        // A URI that is already a content URI needs no wrapping.
        if ("content".equals(internalUri.getScheme())) {
            return internalUri;
        }
        String path = internalUri.getPath();
        // A file URI naming an attachment file gives its path; a path with no existing file throws
        // here instead of producing a URI that could not be opened.
        if (path == null || !new File(path).isFile()) {
            throw new IOException("Attachment not stored: " + internalUri);
        }
        // appendPath encodes the slashes of the path, so "/cache/attachments/a.pdf" becomes one
        // segment, which getFile reads back as segment 1.
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(FILE_SEGMENT).appendPath(path).build();
    }

    /**
     * The same URI carrying the MIME type the viewer is asked to open it as (given back by getType).
     */
    public static Uri getUriWithMimeType(Uri uri, String mimeType) {
        // Null input and URIs of any other authority are returned unchanged.
        if (uri == null || mimeType == null || !AUTHORITY.equals(uri.getAuthority())) {
            return uri;
        }
        // The query is cleared first, so calling this twice leaves a single mime parameter.
        return uri.buildUpon().clearQuery().appendQueryParameter(MIME_PARAMETER, mimeType).build();
    }

    private static File getFile(Uri uri) throws FileNotFoundException {
        // The URI must have "file" followed by the path segment.
        if (uri.getPathSegments().size() < 2 || !FILE_SEGMENT.equals(uri.getPathSegments().get(0))) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(uri.getPathSegments().get(1));
        if (!file.isFile()) {
            throw new FileNotFoundException(uri.toString());
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String mimeType = uri.getQueryParameter(MIME_PARAMETER);
        if (mimeType != null) {
            return mimeType;
        }
        // For a path ending in "a.pdf" the decoded last segment gives "application/pdf"; a URI
        // with fewer than two segments has no type.
        return uri.getPathSegments().size() > 1 ? AttachmentIcons.getIconType(uri.getLastPathSegment()) : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is not consulted; the file is always opened read only.
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = getFile(uri);
        } catch (FileNotFoundException e) {
            // An unknown or missing file gives a null cursor rather than an exception.
            return null;
        }
        // Without a projection, the display name and size columns are returned.
        String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            // Requested columns other than these two are left null in the row.
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                row[i] = file.length();
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
