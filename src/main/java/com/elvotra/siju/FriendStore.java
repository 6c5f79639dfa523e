/*
 * Wraps the Android contacts provider, the tamir7 contacts query library and the app's own Contact
 * and BlackListEntry records. It maps email addresses and phone numbers to names, colors, provider
 * icons and stored users. Lookups on device contacts check READ_CONTACTS first and fall back to
 * null, false or "" when it is denied. Most provider calls sit in try blocks that swallow
 * exceptions. Phone actions (call, SMS, USSD-style transfer) go through dialByMode and callNumber,
 * which request CALL_PHONE with request code 6 instead of acting when it is missing.
 * getOrCreateUser merges a device contact, a stored Contact and a hashed palette color into one
 * user object.
 */
package com.elvotra.siju;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.github.tamir7.contacts.Contact.Field;
import com.github.tamir7.contacts.Contacts;
import com.github.tamir7.contacts.Email;
import com.github.tamir7.contacts.PhoneNumber;
import com.github.tamir7.contacts.Query;
import com.elvotra.siju.nauta.R;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetAddress;

public class FriendStore {

    /**
     * Column order matters. Index 1 (display name) is read by getDisplayName, and index 2 (contact
     * id) by markContactsAsContacted.
     */
    protected static final String[] projection = {ContactsContract.Data._ID,
            ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID
    };
    private static String emailLabel = "Email";
    /**
     * Drawable ids are kept as strings so they share the String[] rows of the tables below.
     * getProviderIcon parses them back with Integer.valueOf.
     */
    private static String atIconId = String.valueOf(R.drawable.ic_at);
    private static String sijuIconId = String.valueOf(R.drawable.siju_icon_chat_sijuazul);
    /**
     * Each row is {address substring, provider label, drawable id}. Row 0 is used for addresses
     * with no '@'. The other rows are tried in order with contains(), and the first match wins.
     */
    private final static String[][] providerTable = {
        {
            "Sin correo", "NINGUNO", String.valueOf(R.drawable.ic_siju_icon_chat_siju_nocontacto)
        },
        {
            "gmail.com", "GMAIL", String.valueOf(R.drawable.ic_siju_icon_chat_siju_gmail)
        },
        {
            "nauta.cu", "NAUTA", String.valueOf(R.drawable.siju_icon_chat_sijuamarillo)
        },
        {"yahoo.es", "YAHOO", String.valueOf(R.drawable.ic_siju_icon_chat_siju_yahoo)},
        {"yahoo.com", "YAHOO", String.valueOf(R.drawable.ic_siju_icon_chat_siju_yahoo)},
        {
            "facebookmail.com", "FACEBOOK", String.valueOf(R.drawable.ic_siju_icon_chat_siju_facebook)
        }
    };
    private final static String[][] sijuAddressTable = {
            {
                    "team@devs.example", "SIJU", String.valueOf(R.drawable.siju_icon_chat_sijuverde)
            },
            {
                    "noreply@devs.example", "SIJU", String.valueOf(R.drawable.siju_icon_chat_sijuverde)
            },
            {
                    "support@devs.example", "SIJU", String.valueOf(R.drawable.siju_icon_chat_sijuverde)
            },
            {
                    "soporte@chat.example", "SIJU", String.valueOf(R.drawable.siju_icon_chat_sijuverde)
            },
            {
                    "assistant@chat.example", "SIJU", String.valueOf(R.drawable.siju_icon_chat_sijuverde)
            },

            {
                    "dev@chat.example", "SIJU", String.valueOf(R.drawable.siju_icon_chat_sijuverde)
            }
    };
    protected Context context;
    protected ContentResolver resolver;


    /**
     * The resolver is taken once from the given context and reused by queryContactByEmail and
     * markContactsAsContacted.
     */
    protected FriendStore(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    /**
     * Walks the contact's emails in order and returns color_code from the first stored Contact
     * found for any of them. A return of 0 means none was found, and callers treat 0 as unset.
     */
    public static int findColorForContact(com.github.tamir7.contacts.Contact contact) {
        if (contact.getEmails().size() > 0) {
            for (Email email : contact.getEmails()) {
                List<Contact> contacts = Contact.find(Contact.class, "email =?", email.getAddress());
                if (contacts != null && contacts.size() > 0) {
                    return contacts.get(0).color_code;
                }
            }
        }
        return 0;
    }

    public static FriendStore newInstance(Context context) {
        return new FriendStore(context);
    }

    /**
     * SENDMONEY builds a tel: URI from the number and the passMoneyKey preference. If that
     * preference is empty, it asks for the code in a dialog and dials from the dialog callback
     * instead. CALL dials the number directly, and any other mode opens SMS.
     */
    private void dialByMode(final Activity activity, final String number, ChatActivity.DialMode dialMode) {
        String uri = "";
        if (dialMode == ChatActivity.DialMode.SENDMONEY) {
            String code = SettingsActivity.GeneralSettingsFragment.getStringPref(activity, "passMoneyKey");
            if (code.isEmpty()) {
                ProtectedDialog.showWithOkListener(
                        activity,
                        ProtectedDialog.InputType.ADDPROTECTEDCHAT,
                        "",
                        "",
                        new ProtectedDialog.OkListener() {
                            @Override
                            public void onOkClicked(ProtectedDialog dialog, String id) {
                                dialog.dismiss();
                                // The '#' is URI-encoded because a raw '#' would start a fragment
                                // and be cut from the dialed string.
                                String uri = "tel:*234*1*" + number + "*" + id + "*" + Uri.encode("#");
                                callNumber(activity, uri);
                            }
                        });
                // Returns early because the call happens later, in onOkClicked.
                return;
            } else {
                uri = "tel:*234*1*" + number + "*" + code + "*" + Uri.encode("#");
            }

        } else if (dialMode == ChatActivity.DialMode.CALL) {
            uri = "tel:" + number;
        } else {
            sendSms(activity, number);
            return;
        }
        callNumber(activity, uri);

    }

    public static int findColorForEmail(String email) {
        List<Contact> contacts = Contact.find(Contact.class, "email =?", email);
        if (contacts != null && contacts.size() > 0) {
            return contacts.get(0).color_code;
        }
        return 0;
    }

    /**
     * Returns null when READ_CONTACTS is denied or the query throws. Otherwise the caller owns the
     * cursor and must close it. Rows with the most times_contacted come first, so row 0 is the
     * best match.
     */
    private Cursor queryContactByEmail(String email) {

        boolean allowed = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

        if (!allowed)
            return null;
        Cursor cursor = null;

        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
                    Uri.encode(email));

            cursor = resolver.query(uri, projection, null, null,
                    "times_contacted DESC, display_name, _id");
        } catch (Exception e) {
        }

        return cursor;
    }

    /**
     * Reads STARRED for every row with this contact id. The last row's value wins, and only a
     * value of 1 gives true.
     */
    public Boolean isStarred(Long id) {
        boolean allowed = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

        if (!allowed)
            return false;
        try {
            Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + "= ?", new String[]{id.toString()}, null);
            if (cursor != null) {

                if (cursor.getCount() > 0) {
                    int fav = 0;
                    if (cursor.moveToFirst()) {
                        do {

                            fav = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED));

                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                    if (fav == 1) {
                        return true;

                    }
                } else {
                    cursor.close();
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Reads the device owner's profile display name at column 1. Returns "" when permission is
     * denied, no profile row exists, the name is null or the query fails.
     */
    public String getOwnerName() {

        boolean allowed = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

        if (!allowed)
            return "";
        Cursor c = null;
        try {
            String[] PROJECTION = new String[]{
                    ContactsContract.Profile._ID,
                    ContactsContract.Profile.DISPLAY_NAME,
                    ContactsContract.Profile.LOOKUP_KEY,
                    ContactsContract.Profile.PHOTO_THUMBNAIL_URI
            };

            c = context.getContentResolver().query(
                    ContactsContract.Profile.CONTENT_URI,
                    PROJECTION, null, null, null);
            if (c != null) {

                if (c.getCount() > 0) {
                    c.moveToFirst();
                    if (c.getString(1) != null)
                        return c.getString(1);
                }
                c.close();
            }
        } catch (Exception e) {
        } finally {
            if (c != null)
                c.close();
        }
        return "";
    }

    /**
     * Skips DTOs with a null or empty email and those whose email already has a stored Contact.
     * Each remaining DTO is saved with id 0 and returned. The result therefore holds only newly
     * created users.
     */
    public List<Contact> saveNewContacts(List<ContactDto> contactDtos) {
        //create contacts
        List<Contact> contacts = new ArrayList<>();
        for (int i = 0; i < contactDtos.size(); i++) {
            ContactDto dto = contactDtos.get(i);
            if (dto.email == null || dto.email.isEmpty())
                continue;
            if (Contact.getUserByEmail(dto.email) == null) {
                Contact contact = new Contact(0L, dto.name, "", dto.email, true, false);
                contact.phone = dto.phone;
                contact.save();
                contacts.add(contact);

            }
        }
        return contacts;
    }

    /**
     * Gathers every number from device contacts that have one and strips '-' and spaces. It keeps
     * only numbers that start with "+535", are not yet in the list and have no stored Contact with
     * that phone.
     */
    public List<String> getPhoneNumbers(boolean cubanOnly, boolean addSms) {
        List<String> phones = new ArrayList<>();
        List<com.github.tamir7.contacts.Contact> contactList = Contacts.getQuery().hasPhoneNumber().find();
        List<PhoneNumber> phonesList = new ArrayList<>();
        if (contactList.size() == 0)
            return phones;
        for (int i = 0; i < contactList.size(); i++) {
            com.github.tamir7.contacts.Contact contact = contactList.get(i);
            phonesList.addAll(contact.getPhoneNumbers());
        }

        for (PhoneNumber phone : phonesList) {
            String number = phone.getNumber().replace("-", "").replace(" ", "");
            // && binds tighter than ||, so the last test is (starts with "5" and has 8 digits).
            // The first two prefixes pass at any length.
            if (!cubanOnly || number.startsWith("+53") || number.startsWith("53") || number.startsWith("5") && number.length() == 8) {
                // Bare 8-digit local numbers get the country prefix here. "51234567" becomes
                // "+5351234567", which passes the "+535" check below.
                if (phone.getNumber().startsWith("5") && phone.getNumber().length() == 8)
                    number = "+53" + number;
                if (!phones.contains(number) && number.startsWith("+535")) {
                    List<Contact> list = Contact.find(Contact.class, "phone=?", number);
                    if (list.size() == 0)
                        phones.add(number);
                }
            }
        }
        return phones;
    }

    /**
     * Looks up a single device contact by id and filters its numbers as getPhoneNumbers does, but
     * strips "+53" instead of adding it. With several numbers it shows a chooser, with exactly one
     * it dials directly, and with none it shows an information dialog.
     */
    public void showPhoneChooser(
            final Activity activity,
            Long contactID,
            final ChatActivity.DialMode mode,
            boolean cubanOnly) {

        // An unknown id yields an empty list and the method returns silently.
        final List<com.github.tamir7.contacts.Contact> contacts = Contacts.getQuery().whereEqualTo(Field.ContactId, contactID.toString()).find();

        if (contacts.size() == 0)
            return;
        com.github.tamir7.contacts.Contact contact = contacts.get(0);
        List<PhoneNumber> phones = contact.getPhoneNumbers();
        if (phones.size() == 0) {
            new com.afollestad.materialdialogs.MaterialDialog.Builder(activity).title(R.string.information).content(R.string.contact_not_have_numbers).positiveText(R.string.OK).show();
        } else {
            List<String> phoneList = new ArrayList<>();
            for (PhoneNumber phone : phones) {
                if (!cubanOnly || phone.getNumber().startsWith("+53") || phone.getNumber().startsWith("53") || phone.getNumber().startsWith("5") && phone.getNumber().length() == 8)
                    phoneList.add(phone.getNumber().replace("+53", ""));
            }

            if (phoneList.size() == 0) {
                new com.afollestad.materialdialogs.MaterialDialog.Builder(activity).title(R.string.information).content(R.string.contact_not_have_numbers).positiveText(R.string.OK).show();
            } else {

                final CharSequence numbers[] = new CharSequence[phoneList.size()];

                for (int i = 0; i < phoneList.size(); i++) {
                    numbers[i] = phoneList.get(i);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.select_phone);
                builder.setItems(numbers, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String s = numbers[which].toString();
                        // Dashes are removed only at dial time, so the chooser shows numbers as
                        // stored minus "+53".
                        dialByMode(activity, s.replace("-", ""), mode);
                    }
                });
                AlertDialog dialog = builder.create();
                // The dialog is built in every case but shown only when there is a real choice.
                if (numbers.length > 1) {

                    dialog.show();
                } else if (numbers.length == 1)
                    dialByMode(activity, numbers[0].toString().replace("-", ""), mode);
            }
        }
    }

    /**
     * When CALL_PHONE is missing this only requests it with code 6 and places no call. The caller
     * has to trigger the call again after the grant. Exceptions, such as no app handling
     * ACTION_CALL, are swallowed.
     */
    public void callNumber(Activity activity, String uri) {
        try {

            int permissionCheck = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.CALL_PHONE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE},
                        6);
            } else {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse(uri));
                activity.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens the system insert-contact screen prefilled with an optional name, an optional phone
     * row and a work email row. An empty email aborts. A null argument throws inside the try and
     * is swallowed silently.
     */
    public void insertContact(Activity activity,
                              String displayName,
                              String email,
                              String phone) {
        try {
            if (email.isEmpty())
                return;
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            if (!displayName.isEmpty())
                intent.putExtra(ContactsContract.Intents.Insert.NAME, displayName);

            ArrayList<ContentValues> data = new ArrayList<ContentValues>();

            if (!phone.isEmpty()) {
                ContentValues row1 = new ContentValues();
                row1.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                row1.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone); //Phone No
                data.add(row1);
            }
            ContentValues row2 = new ContentValues();
            row2.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            row2.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
            row2.put(ContactsContract.CommonDataKinds.Email.ADDRESS, email); //Email
            data.add(row2);
            intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
            // Asks the contacts editor to close once saving is done, so control returns to the
            // calling activity. That activity receives the result under request code 13.
            intent.putExtra("finishActivityOnSaveCompleted", true);

            activity.startActivityForResult(intent, 13);
        } catch (Exception e) {
        }
    }

    /**
     * The phone is URI-decoded first, so an encoded "%2B53..." is prefilled as "+53...". NEW_TASK
     * allows starting from a non-Activity context.
     */
    public void openContactEditor(String phone) {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, Uri.decode(phone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The system shows the existing contact for this mailto address or offers to create one. The
     * full address string is the description, and the personal name is prefilled only when
     * present.
     */
    public void showOrCreateContact(InternetAddress address) {
        //create  contact intent
        Uri emailUri = Uri.fromParts("mailto", address.getAddress(), null);
        Intent i = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(emailUri);
        i.putExtra(ContactsContract.Intents.EXTRA_CREATE_DESCRIPTION, address.toString());

        String name = address.getPersonal();
        if (name != null) {
            i.putExtra(ContactsContract.Intents.Insert.NAME, name);
        }
        context.startActivity(i);
    }

    /**
     * For each address with a device match, the contact id from the top row (column 2) is marked
     * as contacted. Addresses without a match, or with READ_CONTACTS denied, are skipped.
     */
    public void markContactsAsContacted(InternetAddress[] addresses) {
        //mark user contact
        for (InternetAddress address : addresses) {
            Cursor contactCursor = queryContactByEmail(address.getAddress());
            if (contactCursor != null) {
                if (contactCursor.getCount() > 0) {
                    contactCursor.moveToFirst();
                    long contactId = contactCursor.getLong(2);
                    ContactsContract.Contacts.markAsContacted(resolver, contactId);
                }
                contactCursor.close();
            }
        }
    }

    /**
     * A stored color wins. Otherwise the color comes from hashing the contact's getId() value into the
     * palette, so the same contact always gets the same tile color.
     */
    public int getAvatarColor(com.github.tamir7.contacts.Contact contact) {
        if (contact == null)
            return 0;
        int color = findColorForContact(contact);

        if (color != 0)
            return color;

        TypedArray colors = context.getResources().obtainTypedArray(R.array.letter_tile_colors);
        // For a hash of -13 and a palette of 8 colors, the index is 13 % 8 = 5.
        color = Math.abs(contact.getId().toString().hashCode()) % colors.length();

        int iconBackgroundColor = colors.getColor(color, 0);
        colors.recycle();
        return iconBackgroundColor;
    }

    /**
     * The caller starts this for a result. The picked row comes back as an Email data URI.
     */
    public Intent pickEmailContactIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
        return intent;
    }

    /**
     * Returns the first device contact with this email, or null when none matches. It does not
     * check READ_CONTACTS itself.
     */
    public com.github.tamir7.contacts.Contact findContactByEmail(String address) {
        Query query = Contacts.getQuery();
        Contacts.getQuery().include(Field.ContactId, Field.DisplayName, Field.Email, Field.PhotoUri);
        query.whereEqualTo(Field.Email, address);
        List<com.github.tamir7.contacts.Contact> contacts = query.find();
        if (contacts.size() > 0)
            return contacts.get(0);
        return null;
    }

    /**
     * Prefers the device contact's display name, then the address's personal name, then the bare
     * address. Returns null only for a null address or a null address string.
     */
    public String getDisplayName(InternetAddress address) {
        if (address != null && address.getAddress() != null) {

            Cursor cursor = queryContactByEmail(address.getAddress());
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    String name = cursor.getString(1);
                    cursor.close();
                    return name;
                }
                cursor.close();
            }

            if (address.getPersonal() != null)
                return address.getPersonal();
            else
                return address.getAddress();
        }

        return null;
    }

    /**
     * Opens an smsto: view for the number. It is gated on CALL_PHONE, like callNumber, and only
     * requests that permission when it is missing.
     */
    public void sendSms(Activity context, String number) {
        try {
            int permissionCheck = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.CALL_PHONE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CALL_PHONE},
                        6);
            } else {
                Uri uri = Uri.parse("smsto:" + number);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns null when READ_CONTACTS is denied or no device contact has this email. Otherwise it
     * returns the first match.
     */
    public com.github.tamir7.contacts.Contact lookupContactByEmail(String fromAddress) {
        boolean allowed = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

        if (allowed) {
            List<com.github.tamir7.contacts.Contact> contacts = Contacts.getQuery()
                    .whereEqualTo(Field.Email, fromAddress)
                    .find();
            if (contacts.size() > 0)
                return contacts.get(0);
        }
        return null;
    }

    /**
     * True when any of the contact's email addresses has a BlackListEntry record. Returns false
     * for a null contact or one with no emails.
     */
    public boolean hasLocalEmail(com.github.tamir7.contacts.Contact contact) {
        if (contact == null)
            return false;
        if (contact.getEmails().size() == 0)
            return false;
        else {
            for (com.github.tamir7.contacts.Email email : contact.getEmails()) {
                List<BlackListEntry> contacts = BlackListEntry.find(BlackListEntry.class, "email = ?", email.getAddress());
                if (contacts != null && contacts.size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getDomain(String address) {
        String domain = "";
        try {
            address += "]";
            if (address.contains("@") && address.length() > 3)
                domain = address.substring(address.lastIndexOf("@") + 1, address.lastIndexOf("]"));
        } catch (Exception e) {
        }

        return domain;
    }

    public String getLocalPart(String address) {
        String loc = "";
        try {
            if (address.contains("@") && address.length() > 3)
                loc = address.substring(0, address.indexOf("@"));
        } catch (Exception e) {
        }

        return loc;
    }


    /**
     * A null address keeps the generic '@' icon. An address without '@' gets the no-contact icon.
     * A chat.example address gets its exact-match icon or the default app icon. Any other address
     * takes the icon of the first providerTable row it contains.
     */
    public int getProviderIcon(String address) {
        String icon = atIconId;
        if (address == null) {

        } else if (!address.contains("@")) {
            icon = providerTable[0][2];
        } else if (address.contains("@chat.example")) {

            for (String[] provider : sijuAddressTable) {
                if (address.equals(provider[0]) && provider.length > 2) {
                    icon = provider[2];
                    break;
                }

            }

            // The reference check is true only when no exact row was matched, since icon then
            // still holds the default field.
            if (icon == atIconId)
                icon = sijuIconId;
        } else {
            for (String[] provider : providerTable) {
                if (address.contains(provider[0]) && provider.length > 2) {
                    icon = provider[2];
                    break;
                }

            }
        }
        return Integer.valueOf(icon);
    }


    /**
     * An empty or null address gives 0. Two fixed addresses get set palette colors, and a stored
     * color_code comes next. Otherwise the address hash picks a tile color, so the same address
     * always gets the same color.
     */
    public int getColorForAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return 0;
        } else if (address.equals("assistant@chat.example")) {
            return ColorPalette.hotPink;
        } else if (address.equals("soporte@chat.example")) {
            return ColorPalette.leafGreen;
        }
        int color = findColorForEmail(address);

        if (color != 0)
            return color;

        TypedArray colors = context.getResources().obtainTypedArray(R.array.letter_tile_colors);
        color = Math.abs(address.hashCode()) % colors.length();

        int iconBackgroundColor = colors.getColor(color, 0);
        colors.recycle();
        return iconBackgroundColor;
    }

    /**
     * True when a BlackListEntry exists for this exact address string.
     */
    public boolean isStoredEmail(String address) {
        List<BlackListEntry> contacts = BlackListEntry.find(BlackListEntry.class, "email = ?", address);
        if (contacts != null && contacts.size() > 0) {
            return true;
        }
        return false;
    }


    public boolean isCubanDomain(String address) {


        String domain = getDomain(address);
        if (domain.equals("chat.example") || domain.equals("nauta.cu"))
            return true;
        return false;
    }

    /**
     * Appends the domain unconditionally. The input should be a bare local part.
     */
    public String toNautaAddress(String addrss) {
        return addrss + "@nauta.cu";
    }

    /**
     * The two support addresses return fresh, unsaved users. Other addresses build a user from
     * device contacts (the last match wins) or fall back to the stored Contact. A stored name that
     * is non-empty and not an address overrides the name and edition_text. An empty name becomes
     * the email, and an unset color is filled from getColorForAddress.
     */
    public Contact getOrCreateUser(String emailAddress) {

        if (emailAddress.equals("soporte@chat.example")) {
            return new Contact(0L, context.getText(R.string.siju_support).toString(), "", emailAddress, true, false);
        } else if (emailAddress.equals("assistant@chat.example")) {
            return new Contact(0L, "Assistant", "", emailAddress, true, false);
        }


        boolean allowed = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        Contact user = null;
        if (allowed) {
            Query contactList = Contacts.getQuery();
            contactList.whereEqualTo(Field.Email, emailAddress);

            List<com.github.tamir7.contacts.Contact> contacts = contactList.find();
            if (contacts.size() > 0) {
                for (int i = 0; i < contacts.size(); i++) {
                    com.github.tamir7.contacts.Contact contact = contacts.get(i);
                    // The fifth argument is true when the address contains the nauta or siju
                    // domain returned by MainActivity.
                    user = new Contact(contact.getId(),
                            contact.getDisplayName(),
                            contact.getPhotoUri(),
                            emailAddress,
                            emailAddress.contains(MainActivity.getNautaDomain()) || emailAddress.contains(MainActivity.getSijuDomain()),
                            false);
                }
            }
        }

        Contact user2 = Contact.getUserByEmail(emailAddress);
        if (user == null)
            user = user2;
        // When user is null here, user was just set to user2, so the assignments below have a
        // target.
        if (user2 != null && !user2.name.isEmpty() && !user2.name.contains("@")) {
            user.name = user2.name;
            user.edition_text = user2.edition_text;
        }
        if (user != null && user.name.isEmpty())
            user.name = user.email;
        // Last fallback: an unsaved user named by its own address.
        if (user == null)
            user = new Contact(0L, emailAddress, "", emailAddress, emailAddress.contains(MainActivity.getNautaDomain()) || emailAddress.contains(MainActivity.getSijuDomain()), false);

        if (user.color_code == 0)
            user.color_code = getColorForAddress(emailAddress);
        Log.d("DF", "color_code: " + user.color_code + user.name + " " + user.edition_text);

        return user;

    }

    /**
     * Exact, case-sensitive match against three fixed addresses.
     */
    boolean isSupportAccount(String emailAddress) {
        return emailAddress.equals("soporte@chat.example") || emailAddress.equals(
                "assistant@chat.example") || emailAddress.equals("dev@chat.example");
    }
}
