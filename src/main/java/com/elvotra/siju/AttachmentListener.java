package com.elvotra.siju;

/**
 * Callbacks for an attachment row: open it, save it to Downloads, or save it to a chosen folder.
 */
interface AttachmentListener {

    void onAttachmentOpened(AttachmentViewInfo attachment);
    void onSaveRequested(AttachmentViewInfo attachment);
    void onSaveAsRequested(AttachmentViewInfo attachment);

}
