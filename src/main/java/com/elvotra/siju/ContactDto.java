package com.elvotra.siju;

/**
 * One friend of the contact-sync reply. Gson fills it from the JSON array that
 * MessagingController.handleSyncReply reads; FriendStore.saveNewContacts stores the entries whose
 * email is not stored yet as Contact rows.
 */
public class ContactDto {
    public String email;
    public String name;
    public String phone;
}
