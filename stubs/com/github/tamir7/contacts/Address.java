// Stand-in for the unserved tamir7 contacts library (com.github.tamir7.contacts): one postal
// address row (ContactsContract.CommonDataKinds.StructuredPostal) of a contact. Written from the
// app's calls only.
package com.github.tamir7.contacts;

public class Address {
    private final String formattedAddress;
    private final String label;

    Address(String formattedAddress, String label) {
        this.formattedAddress = formattedAddress;
        this.label = label;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    /** The row's custom label (StructuredPostal.LABEL); null unless the provider row has one. */
    public String getLabel() {
        return label;
    }
}
