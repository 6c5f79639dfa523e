package com.elvotra.siju;

/**
 * Local flags of a stored e-mail (EmailMessage), selected when a flag is set or cleared through
 * MessagingController.setFlag.
 */
public enum MessageFlag {
    SEEN, FLAGGED, ANSWERED, FORWARDED, DELETED, DRAFT
}
