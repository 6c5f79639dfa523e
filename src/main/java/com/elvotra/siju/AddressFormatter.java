package com.elvotra.siju;

import android.content.Context;

import javax.mail.internet.InternetAddress;

/**
 * Chooses and formats the address a mail row or header shows: the sender of a received mail, or
 * the first recipient of a mail the account sent itself.
 */
public class AddressFormatter {

    private static AddressFormatter instance;
    private final FriendStore contacts;

    private AddressFormatter(Context context) {
        this.contacts = FriendStore.newInstance(context.getApplicationContext());
    }

    public static synchronized AddressFormatter getInstance(Context context) {
        if (instance == null) {
            instance = new AddressFormatter(context);
        }
        return instance;
    }

    /**
     * The name of an address: the device contact's name, else the personal part, else the bare
     * address. Empty for a null address.
     */
    public static CharSequence format(InternetAddress address, FriendStore contacts) {
        if (address == null) {
            return "";
        }
        String name = contacts != null ? contacts.getDisplayName(address) : null;
        if (name == null || name.isEmpty()) {
            name = address.getPersonal() != null && !address.getPersonal().isEmpty() ? address.getPersonal() : address.getAddress();
        }
        return name != null ? name : "";
    }

    /**
     * The e-mail address a row is keyed on (contact, avatar, colour): the first recipient when the
     * first sender is the account itself, otherwise the first sender. Empty when there is none.
     */
    public CharSequence formatSender(UserSettings account, InternetAddress[] from, InternetAddress[] to) {
        InternetAddress address = pickAddress(account, from, to);
        return address != null && address.getAddress() != null ? address.getAddress() : "";
    }

    /**
     * The name shown for the same address as formatSender.
     */
    public CharSequence formatDisplayName(UserSettings account, InternetAddress[] from, InternetAddress[] to) {
        return format(pickAddress(account, from, to), contacts);
    }

    private static InternetAddress pickAddress(UserSettings account, InternetAddress[] from, InternetAddress[] to) {
        InternetAddress sender = from != null && from.length > 0 ? from[0] : null;
        boolean sent = sender == null || (account != null && account.isOwnAddress(sender));
        if (sent && to != null && to.length > 0) {
            return to[0];
        }
        return sender;
    }
}
