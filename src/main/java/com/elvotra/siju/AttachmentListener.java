package com.elvotra.siju;

/**
 * Callbacks reporting how opening or saving an attachment ended.
 */
interface AttachmentListener {

    void onAttachmentOpened(AttachmentViewInfo attachment);
    void onAttachmentSaved(AttachmentViewInfo attachment);
    void onAttachmentFailed(AttachmentViewInfo attachment);

}
