// Stand-in for the unserved tamir7 contacts library (com.github.tamir7.contacts): one e-mail row
// (ContactsContract.CommonDataKinds.Email) of a contact. Written from the app's calls only.
package com.github.tamir7.contacts;

public class Email {
    private final String address;
    private final String label;

    Email(String address, String label) {
        this.address = address;
        this.label = label;
    }

    public String getAddress() {
        return address;
    }

    /** The row's custom label (Email.LABEL); null unless the provider row has one. */
    public String getLabel() {
        return label;
    }
}
