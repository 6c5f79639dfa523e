// Stand-in for the unserved tamir7 contacts library (com.github.tamir7.contacts), in the fork the
// app uses (with ContactId and Favorite fields): one aggregated contact of the ContactsContract
// provider with its e-mails, phones and postal addresses. Written from the app's calls only.
package com.github.tamir7.contacts;

import java.util.ArrayList;
import java.util.List;

public class Contact {
    /** The fields a Query can test. */
    public enum Field {
        ContactId, DisplayName, Email, PhotoUri, Favorite
    }

    private final Long id;
    private final String displayName;
    private final String photoUri;
    private final boolean favorite;
    final List<Email> emails = new ArrayList<>();
    final List<PhoneNumber> phoneNumbers = new ArrayList<>();
    final List<Address> addresses = new ArrayList<>();

    Contact(Long id, String displayName, String photoUri, boolean favorite) {
        this.id = id;
        this.displayName = displayName;
        this.photoUri = photoUri;
        this.favorite = favorite;
    }

    public Long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    /** Contacts.PHOTO_URI, or null when the contact has no photo. */
    public String getPhotoUri() {
        return photoUri;
    }

    public List<Email> getEmails() {
        return emails;
    }

    /** Contacts.STARRED. */
    public boolean isFavorite() {
        return favorite;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    /** The values of one field, as text, for the Query conditions. */
    List<String> valuesOf(Field field) {
        List<String> values = new ArrayList<>();
        switch (field) {
            case ContactId:
                values.add(String.valueOf(id));
                break;
            case DisplayName:
                if (displayName != null) values.add(displayName);
                break;
            case Email:
                for (Email email : emails)
                    if (email.getAddress() != null) values.add(email.getAddress());
                break;
            case PhotoUri:
                if (photoUri != null) values.add(photoUri);
                break;
            case Favorite:
                values.add(String.valueOf(favorite));
                break;
        }
        return values;
    }
}
