/*
 * Holds the display data for one attachment together with its source Part. Every field is final
 * except the content flag, which setContentAvailable can only move from false to true.
 */
package com.elvotra.siju;

import android.net.Uri;

import javax.mail.Part;

public class AttachmentViewInfo {

    public final String mimeType;
    public final String displayName;
    public final long size;
    public final Uri internalUri;
    public final boolean inlineAttachment;
    public final Part part;

    /**
     * Starts at the constructor's value and is read through isContentAvailable and its negation
     * needsDownload.
     */
    private boolean contentAvailable;

    public AttachmentViewInfo(String mimetype, String displayName, long size, Uri internalUri, boolean inlineAttachment, Part part, boolean contentAvailable) {
        this.mimeType = mimetype;
        this.displayName = displayName;
        this.size = size;
        this.internalUri = internalUri;
        this.inlineAttachment = inlineAttachment;
        this.part = part;
        this.contentAvailable = contentAvailable;
    }

    public boolean isContentAvailable(){
        return contentAvailable;
    }

    /**
     * True while the content is not stored locally yet and must be fetched first.
     */
    public boolean needsDownload(){
        return !contentAvailable;
    }

    /**
     * No method resets the flag, so once content is marked present the attachment never reports
     * needing a download again.
     */
    public void setContentAvailable(){
        this.contentAvailable = true;
    }

    @Override
    public String toString() {
        return "AttachmentViewInfo{" +
                "mimetype='" + mimeType + '\'' +
                ", displayName='" + displayName + '\'' +
                ", size='" + size + '\'' +
                ", internalUri='" + internalUri + '\'' +
                ", inlineAttachment='" + inlineAttachment + '\'' +
                ", part='" + part + '\'' +
                ", contentAvailable='" + contentAvailable + '}';
    }
}
