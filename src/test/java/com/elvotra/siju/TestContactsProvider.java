package com.elvotra.siju;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * The device's contacts provider (authority com.android.contacts) for tests: Robolectric has none.
 * An SQLite database with the ContactsContract columns the app reads: raw contacts (each its own
 * aggregated contact), their data rows (name, e-mails, phones, postal addresses), and the
 * contacts / data / e-mail / phone views. Tests insert contacts through the ContentResolver, as
 * a contacts app would.
 */
public class TestContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers the provider for the current application. */
    static void install() {
        Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** Inserts a contact with a name, e-mails and phones; returns its contact id. */
    static long insert(android.content.Context context, String name, String[] emails, String... phones) {
        android.content.ContentResolver resolver = context.getContentResolver();
        long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        row(resolver, id, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, 0);
        for (String email : emails) row(resolver, id, CommonDataKinds.Email.CONTENT_ITEM_TYPE, email, CommonDataKinds.Email.TYPE_HOME);
        for (String phone : phones) row(resolver, id, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone, CommonDataKinds.Phone.TYPE_MOBILE);
        return id;
    }

    private static void row(android.content.ContentResolver resolver, long id, String mimeType, String data, int type) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        values.put(ContactsContract.Data.DATA1, data);
        values.put(ContactsContract.Data.DATA2, type);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                + " photo_uri TEXT, photo_thumb_uri TEXT, starred INTEGER DEFAULT 0,"
                + " has_phone_number INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, is_primary INTEGER DEFAULT 0)");
        db.execSQL("CREATE VIEW data_view AS SELECT data.*, display_name, display_name AS display_name_alt,"
                + " photo_uri, photo_thumb_uri, starred, times_contacted FROM data JOIN contacts ON contacts._id = data.contact_id");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> path = uri.getPathSegments();
        if (path.get(0).equals("raw_contacts")) {
            return ContentUris.withAppendedId(uri, db.insert("contacts", "display_name", new ContentValues()));
        }
        ContentValues row = new ContentValues(values);
        row.put("contact_id", values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
        long id = db.insert("data", null, row);
        String[] contact = {String.valueOf(row.getAsLong("contact_id"))};
        String mimeType = values.getAsString(ContactsContract.Data.MIMETYPE);
        if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
            db.execSQL("UPDATE contacts SET display_name = ? WHERE _id = ?", new Object[]{values.getAsString("data1"), contact[0]});
        } else if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
            db.execSQL("UPDATE contacts SET has_phone_number = 1 WHERE _id = ?", contact);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String table = path.get(0).equals("contacts") ? "contacts" : "data_view";
        String where = selection;
        String[] args = selectionArgs;
        if (path.get(0).equals("profile")) {
            return new MatrixCursor(projection != null ? projection : new String[]{"_id"});
        } else if (table.equals("contacts") && path.size() > 1) {
            where = and(where, "_id = " + Long.parseLong(path.get(1)));
        } else if (path.size() > 1) {
            String mimeType = path.get(1).equals("emails") ? CommonDataKinds.Email.CONTENT_ITEM_TYPE : CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
            where = and(where, "mimetype = '" + mimeType + "'");
            if (path.size() > 3 && path.get(2).equals("lookup")) {
                where = and(where, "data1 = ?");
                args = append(args, path.get(3));
            }
        }
        Cursor cursor = db.query(table, projection, where, args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(uri.getPathSegments().get(0).equals("contacts") ? "contacts" : "data", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(uri.getPathSegments().get(0).equals("contacts") ? "contacts" : "data", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String and(String where, String condition) {
        return where == null || where.isEmpty() ? condition : "(" + where + ") AND " + condition;
    }

    private static String[] append(String[] args, String arg) {
        String[] out = new String[(args != null ? args.length : 0) + 1];
        if (args != null) System.arraycopy(args, 0, out, 0, args.length);
        out[out.length - 1] = arg;
        return out;
    }
}
