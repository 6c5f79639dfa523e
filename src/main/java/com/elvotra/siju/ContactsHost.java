package com.elvotra.siju;

/**
 * The activity that hosts the home screen pages (MainActivity2). Each page registers itself when
 * attached and unregisters when detached.
 */
public interface ContactsHost {
    void addContactsListener(ContactsListener listener);

    void removeContactsListener(ContactsListener listener);
}
