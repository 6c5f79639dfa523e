package com.elvotra.siju;

import android.net.Uri;

/**
 * An attachment picked for a mail being composed. It starts in METADATA state (uri, type, name
 * and size known); AttachmentLoader copies its content to a temp file, giving a COMPLETE copy
 * whose dataLocation is that file, or a FAILED copy. EmailMessage.setAttachments stores the
 * complete ones as EmailPart rows.
 */
public class AttachmentData {

    public enum LoadingState {
        METADATA, COMPLETE, FAILED
    }

    public final LoadingState state;
    public final Uri uri;
    public final String mimeType;
    public final String displayName;
    public final Long size;
    public final String dataLocation;

    public AttachmentData(Uri uri, String mimeType, String displayName, Long size, String dataLocation, LoadingState state) {
        this.uri = uri;
        this.mimeType = mimeType;
        this.displayName = displayName;
        this.size = size;
        this.dataLocation = dataLocation;
        this.state = state;
    }

    /**
     * A copy whose content now lives in the file at path.
     */
    public AttachmentData withTempFile(String path) {
        return new AttachmentData(uri, mimeType, displayName, size, path, LoadingState.COMPLETE);
    }

    /**
     * A copy marking that the content could not be loaded.
     */
    public AttachmentData asFailed() {
        return new AttachmentData(uri, mimeType, displayName, size, dataLocation, LoadingState.FAILED);
    }
}
