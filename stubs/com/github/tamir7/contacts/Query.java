// Stand-in for the unserved tamir7 contacts library (com.github.tamir7.contacts): a query over
// Android's ContactsContract provider. find() reads ContactsContract.Contacts and the e-mail,
// phone and postal rows of ContactsContract.Data through the ContentResolver, then keeps the
// contacts that meet every condition. Written from the app's calls only.
package com.github.tamir7.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Query {
    private final Context context;
    private final List<Object[]> conditions = new ArrayList<>(); // {Field, value, Boolean contains}
    private final List<List<Query>> orGroups = new ArrayList<>();
    private boolean phoneNumberRequired;

    Query(Context context) {
        this.context = context;
    }

    /** Keeps contacts with a value of the field equal to value (compared as text). */
    public Query whereEqualTo(Contact.Field field, Object value) {
        conditions.add(new Object[]{field, value, false});
        return this;
    }

    /** Keeps contacts with a value of the field that contains value, ignoring case (like SQL LIKE). */
    public Query whereContains(Contact.Field field, Object value) {
        conditions.add(new Object[]{field, value, true});
        return this;
    }

    /** Every field is always read, so the request is already met. */
    public Query include(Contact.Field... fields) {
        return this;
    }

    /** Keeps contacts that have at least one phone number. */
    public Query hasPhoneNumber() {
        phoneNumberRequired = true;
        return this;
    }

    /** Keeps contacts that meet the conditions of at least one of the queries. */
    public Query or(List<Query> queries) {
        orGroups.add(new ArrayList<>(queries));
        return this;
    }

    public List<Contact> find() {
        ContentResolver resolver = context.getContentResolver();
        Map<Long, Contact> contacts = new LinkedHashMap<>();
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.STARRED},
                null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String starred = text(cursor, ContactsContract.Contacts.STARRED);
                    contacts.put(id, new Contact(id, text(cursor, ContactsContract.Contacts.DISPLAY_NAME),
                            text(cursor, ContactsContract.Contacts.PHOTO_URI),
                            starred != null && !starred.equals("0")));
                }
            } finally {
                cursor.close();
            }
        }

        cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE,
                        ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3},
                ContactsContract.Data.MIMETYPE + " IN (?,?,?)",
                new String[]{CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE},
                null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Contact contact = contacts.get(cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)));
                    String mimeType = text(cursor, ContactsContract.Data.MIMETYPE);
                    if (contact == null || mimeType == null)
                        continue;
                    // DATA1 is the address / number / formatted address, DATA2 the type, DATA3 the
                    // custom label, for all three kinds.
                    String data = text(cursor, ContactsContract.Data.DATA1);
                    String label = text(cursor, ContactsContract.Data.DATA3);
                    switch (mimeType) {
                        case CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                            contact.emails.add(new Email(data, label));
                            break;
                        case CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                            String type = text(cursor, ContactsContract.Data.DATA2);
                            contact.phoneNumbers.add(new PhoneNumber(data,
                                    PhoneNumber.Type.fromProvider(type != null ? Integer.parseInt(type) : -1)));
                            break;
                        case CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                            contact.addresses.add(new Address(data, label));
                            break;
                    }
                }
            } finally {
                cursor.close();
            }
        }

        List<Contact> found = new ArrayList<>();
        for (Contact contact : contacts.values())
            if (matches(contact))
                found.add(contact);
        return found;
    }

    private boolean matches(Contact contact) {
        if (phoneNumberRequired && contact.getPhoneNumbers().isEmpty())
            return false;
        for (Object[] condition : conditions) {
            String wanted = String.valueOf(condition[1]);
            boolean contains = (Boolean) condition[2];
            boolean met = false;
            for (String value : contact.valuesOf((Contact.Field) condition[0])) {
                if (contains ? value.toLowerCase(Locale.ROOT).contains(wanted.toLowerCase(Locale.ROOT))
                        : value.equals(wanted)) {
                    met = true;
                    break;
                }
            }
            if (!met)
                return false;
        }
        for (List<Query> group : orGroups) {
            boolean met = false;
            for (Query query : group) {
                if (query.matches(contact)) {
                    met = true;
                    break;
                }
            }
            if (!met)
                return false;
        }
        return true;
    }

    private static String text(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }
}
