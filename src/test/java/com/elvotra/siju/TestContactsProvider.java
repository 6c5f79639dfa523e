/*
 * Keeps contacts in an in-memory SQLite database behind the contacts authority so tests can seed
 * them and the app can read them through a ContentResolver. install() registers the provider with
 * Robolectric. insert() then writes one raw contact and its data rows through the resolver, and
 * the provider's own insert copies name and phone details onto the contact row. Queries on
 * contacts paths read the contacts table, and the rest read a view that joins each data row to its
 * contact. insert() only works after install(), since its resolver calls need a registered
 * provider.
 */
package com.elvotra.siju;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import org.robolectric.Robolectric;

/**
 * The device's contacts provider (authority com.android.contacts) for tests, which Robolectric
 * lacks: SQLite tables of contacts (one per raw contact) and their data rows (name, e-mails,
 * phones), with the ContactsContract columns and paths the app reads (contacts, data,
 * data/emails, data/phones, profile). Tests insert contacts through the ContentResolver.
 */
public class TestContactsProvider extends ContentProvider {

    /**
     * Set in onCreate, so it is null until Robolectric creates the provider.
     */
    private SQLiteDatabase db;

    static void install() {
        Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** Inserts a contact with a name, e-mails and mobile phones; returns its contact id. */
    static long insert(Context context, String name, String[] emails, String... phones) {
        ContentResolver resolver = context.getContentResolver();
        // The provider answers a raw_contacts insert with a uri ending in the new contacts row id,
        // so the raw contact id here is also the contact id.
        long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        row(resolver, id, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, 0);
        // emails must not be null, though it may be empty. For example, insert(ctx, "Ann", new
        // String[]{"a@x"}, "555") writes a name row, a home e-mail row and a mobile phone row, and
        // sets has_phone_number to 1.
        for (String email : emails) row(resolver, id, CommonDataKinds.Email.CONTENT_ITEM_TYPE, email, CommonDataKinds.Email.TYPE_HOME);
        for (String phone : phones) row(resolver, id, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone, CommonDataKinds.Phone.TYPE_MOBILE);
        return id;
    }

    private static void row(ContentResolver resolver, long id, String mimeType, String data, int type) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        values.put(ContactsContract.Data.DATA1, data);
        // data2 is a TEXT column, so SQLite stores a type such as 2 as the text '2'.
        values.put(ContactsContract.Data.DATA2, type);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        // create(null) opens a database in memory, so each provider instance starts empty and
        // keeps nothing afterwards.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, photo_uri TEXT,"
                + " photo_thumb_uri TEXT, starred INTEGER DEFAULT 0, has_phone_number INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, is_primary INTEGER DEFAULT 0)");
        // The inner join drops any data row whose contact_id matches no contact, so such a row
        // never shows up in data, e-mail or phone queries.
        db.execSQL("CREATE VIEW data_view AS SELECT data.*, display_name, photo_uri, photo_thumb_uri, starred, times_contacted"
                + " FROM data JOIN contacts ON contacts._id = data.contact_id");
        return true;
    }

    /** A raw contact is its own aggregate; a name or phone row updates the contact's columns. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri.getPathSegments().get(0).equals("raw_contacts"))
            return ContentUris.withAppendedId(uri, db.insert("contacts", "display_name", new ContentValues()));
        ContentValues row = new ContentValues(values);
        // Because each raw contact is its own contact, contact_id copies raw_contact_id. A row
        // without RAW_CONTACT_ID gets a null contact_id and drops out of the view.
        row.put("contact_id", values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
        String mimeType = values.getAsString(ContactsContract.Data.MIMETYPE);
        // Only name and phone rows touch the contacts table. E-mail rows change only the data
        // table.
        if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType))
            db.execSQL("UPDATE contacts SET display_name = ? WHERE _id = ?", new Object[]{values.getAsString("data1"), row.get("contact_id")});
        else if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType))
            db.execSQL("UPDATE contacts SET has_phone_number = 1 WHERE _id = ?", new Object[]{row.get("contact_id")});
        return ContentUris.withAppendedId(uri, db.insert("data", null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        java.util.List<String> path = uri.getPathSegments();
        // Profile queries get an empty cursor with the requested columns, or _id if none are
        // given, so the app finds no owner profile.
        if (path.get(0).equals("profile")) return new MatrixCursor(projection != null ? projection : new String[]{"_id"});
        String table = path.get(0).equals("contacts") ? "contacts" : "data_view";
        // The parentheses stop an OR in the caller's selection from binding with the AND clauses
        // added below. "1" matches every row.
        String where = selection == null ? "1" : "(" + selection + ")";
        // For example, contacts/5 gives "1 AND _id = 5". A segment that is not a number makes
        // parseLong throw.
        if (path.size() > 1 && table.equals("contacts")) where += " AND _id = " + Long.parseLong(path.get(1));
        else if (path.size() > 1) where += " AND mimetype = '" + (path.get(1).equals("emails")
                ? CommonDataKinds.Email.CONTENT_ITEM_TYPE : CommonDataKinds.Phone.CONTENT_ITEM_TYPE) + "'";
        return db.query(table, projection, where, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Writes to the data table rather than the view. Any id in the path is ignored, so only
        // the selection limits which rows change.
        return db.update(uri.getPathSegments().get(0).equals("contacts") ? "contacts" : "data", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and reports zero rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
