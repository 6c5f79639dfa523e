package com.elvotra.siju;

/**
 * Marks a protected chat: one row per chat whose opening asks for the message code. The key in
 * email is the address for a direct chat and the room id as a string for a room.
 */
public class ContactEntry extends com.orm.SugarRecord {

    @com.orm.dsl.Column(name = "email")
    String email;

    public ContactEntry() {
    }

    public ContactEntry(String email) {
        this.email = email;
    }
}
