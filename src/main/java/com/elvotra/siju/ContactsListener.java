package com.elvotra.siju;

/**
 * A page of the home screen (chats, groups, contacts, mail list) that its host tells when it is
 * shown again, so the page can reload its list.
 */
public interface ContactsListener {
    void onShown();
}
