/*
 * Builds recipient tokens off the main thread from one of two inputs fixed by the constructor: a
 * list of addresses, each looked up in the device contacts for a name and photo, or a contacts URI
 * whose e-mail rows each become a token. The finished list is kept in cachedTokens, so a later
 * onStartLoading hands it back without querying again, while deliverResult passes it to
 * onAddressesLoaded only when the loader is started. Without the READ_CONTACTS permission,
 * addresses become bare tokens and a contact URI gives an empty list.
 */
package com.elvotra.siju;

import android.Manifest;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetAddress;

/**
 * Turns addresses, or a contact picked in the contacts app, into recipient tokens in the
 * background, with the device contact's name and photo when one has the address. Loading starts
 * with startLoading, also without a LoaderManager.
 */
public class AddressLoader extends AsyncTaskLoader<List<RecipientTokenView.RecipientToken>> {

    /**
     * The column order matters: toToken, lookup and contactIdOf read by index, with 0 the address,
     * 1 the display name, 2 the photo thumbnail URI and 3 the contact id.
     */
    private static final String[] EMAIL_PROJECTION = {
            ContactsContract.CommonDataKinds.Email.ADDRESS,
            ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI,
            ContactsContract.CommonDataKinds.Email.CONTACT_ID};

    /**
     * Each constructor sets exactly one of addresses and contactUri and leaves the other null, and
     * loadInBackground picks its path by that.
     */
    private final InternetAddress[] addresses;
    private final Uri contactUri;
    private final boolean allAddresses;
    private List<RecipientTokenView.RecipientToken> cachedTokens;

    /**
     * @param contactUri   an e-mail row (picker result) or a contact
     * @param allAddresses true for every address of the contact, false for the picked one alone
     */
    public AddressLoader(Context context, Uri contactUri, boolean allAddresses) {
        super(context);
        this.contactUri = contactUri;
        this.allAddresses = allAddresses;
        this.addresses = null;
    }

    public AddressLoader(Context context, InternetAddress... addresses) {
        super(context);
        this.addresses = addresses;
        this.contactUri = null;
        this.allAddresses = false;
    }

    /**
     * Receives the loaded tokens on the main thread; the default does nothing with them.
     */
    public void onAddressesLoaded(List<RecipientTokenView.RecipientToken> tokens) {
    }

    @Override
    protected void onStartLoading() {
        // A list that was already loaded is delivered again as it is, with no new contacts query.
        if (cachedTokens != null) {
            deliverResult(cachedTokens);
            return;
        }
        forceLoad();
    }

    @Override
    public void deliverResult(List<RecipientTokenView.RecipientToken> tokens) {
        // The list is cached even while stopped, so the next start delivers it at once.
        cachedTokens = tokens;
        if (isStarted()) {
            onAddressesLoaded(tokens);
            super.deliverResult(tokens);
        }
    }

    @Override
    protected void onStopLoading() {
        // Cancels a load that is still running; the cached list from an earlier load is kept.
        cancelLoad();
    }

    @Override
    public List<RecipientTokenView.RecipientToken> loadInBackground() {
        List<RecipientTokenView.RecipientToken> tokens = new ArrayList<>();
        // The permission is checked on every load, since the user can grant or revoke it between
        // loads.
        boolean allowed = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
        if (addresses != null) {
            for (InternetAddress address : addresses) {
                if (address != null) {
                    // Without the permission a token carries only the address, with no name or
                    // photo.
                    tokens.add(allowed ? lookup(address) : new RecipientTokenView.RecipientToken(address));
                }
            }
        } else if (contactUri != null && allowed) {
            // Without the permission a contact URI yields no tokens at all.
            loadContact(tokens);
        }
        return tokens;
    }

    private void loadContact(List<RecipientTokenView.RecipientToken> tokens) {
        Uri uri = contactUri;
        String selection = null;
        String[] args = null;
        // A URI under Contacts.CONTENT_URI is a whole contact, whose last segment is the contact
        // id; any other URI is taken as a single e-mail data row.
        boolean wholeContact = contactUri.toString().startsWith(ContactsContract.Contacts.CONTENT_URI.toString());
        // A picked e-mail row with allAddresses false skips this block and queries that row alone,
        // giving one token; otherwise every e-mail row of the contact is queried.
        if (wholeContact || allAddresses) {
            // Every address of the contact (of the picked row's contact for a data row).
            String contactId = wholeContact ? contactUri.getLastPathSegment() : contactIdOf(contactUri);
            // A row whose contact id cannot be read gives no tokens.
            if (contactId == null) {
                return;
            }
            uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
            selection = ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?";
            args = new String[]{contactId};
        }
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(uri, EMAIL_PROJECTION, selection, args, null);
            while (cursor != null && cursor.moveToNext()) {
                RecipientTokenView.RecipientToken token = toToken(cursor);
                if (token != null) {
                    tokens.add(token);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private String contactIdOf(Uri emailRow) {
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(emailRow, EMAIL_PROJECTION, null, null, null);
            // Column 3 of EMAIL_PROJECTION is the contact id; an empty or failed query gives null.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(3) : null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private RecipientTokenView.RecipientToken lookup(InternetAddress address) {
        Cursor cursor = null;
        try {
            // The lookup URI filters the e-mail rows by this address, and the first match supplies
            // the name and photo.
            Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
                    Uri.encode(address.getAddress()));
            cursor = getContext().getContentResolver().query(uri, EMAIL_PROJECTION, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String photo = cursor.getString(2);
                return new RecipientTokenView.RecipientToken(address, cursor.getString(1), photo != null ? Uri.parse(photo) : null);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Also reached when no contact has the address or the query fails.
        return new RecipientTokenView.RecipientToken(address);
    }

    private static RecipientTokenView.RecipientToken toToken(Cursor cursor) {
        String address = cursor.getString(0);
        // Rows without an address are skipped, so loadContact adds nothing for them.
        if (address == null) {
            return null;
        }
        String name = cursor.getString(1);
        String photo = cursor.getString(2);
        try {
            // The name is encoded as UTF-8 in the personal part; a malformed address or name
            // throws, and the row is then skipped.
            InternetAddress internetAddress = new InternetAddress(address, name, "UTF-8");
            return new RecipientTokenView.RecipientToken(internetAddress, name, photo != null ? Uri.parse(photo) : null);
        } catch (Exception e) {
            return null;
        }
    }
}
