/*
 * Parses the text of a mailto URI by hand rather than through Uri's own query accessors, then
 * sorts each address into one of three arrays. The part between the optional "mailto:" prefix and
 * the first '?' is percent-decoded and read as To. The query after '?' is split at '&' into
 * name=value fields. The constructor fills all three arrays once, and the getters only hand them
 * out. Parsing is lenient: when a whole list fails, addAll retries each comma-separated piece so
 * one bad entry is dropped on its own.
 */
package com.elvotra.siju;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * The recipients of a "mailto:" URI (RFC 6068): the addresses before '?' and in "to" fields go to
 * To, the "cc" and "bcc" fields to Cc and Bcc. Addresses that do not parse are left out.
 */
public class RecipientSnapshot {
    private final InternetAddress[] to;
    private final InternetAddress[] cc;
    private final InternetAddress[] bcc;

    public RecipientSnapshot(Uri mailto) {
        List<InternetAddress> toList = new ArrayList<>();
        List<InternetAddress> ccList = new ArrayList<>();
        List<InternetAddress> bccList = new ArrayList<>();
        String text = mailto.toString();
        // The scheme is matched case-insensitively, so "MAILTO:" is stripped too; text without the
        // prefix is read as if it were the address part.
        if (text.regionMatches(true, 0, "mailto:", 0, 7)) {
            text = text.substring(7);
        }
        // The '?' is looked up before decoding, so an encoded "%3F" inside an address does not
        // split the URI.
        int question = text.indexOf('?');
        addAll(toList, Uri.decode(question >= 0 ? text.substring(0, question) : text));
        if (question >= 0) {
            for (String field : text.substring(question + 1).split("&")) {
                int equals = field.indexOf('=');
                // Fields with no '=' or with an empty name (equals at 0) are skipped; only the
                // value is decoded, so an encoded '&' stays inside it.
                if (equals <= 0) {
                    continue;
                }
                String name = field.substring(0, equals);
                String value = Uri.decode(field.substring(equals + 1));
                if (name.equalsIgnoreCase("to")) {
                    addAll(toList, value);
                } else if (name.equalsIgnoreCase("cc")) {
                    addAll(ccList, value);
                } else if (name.equalsIgnoreCase("bcc")) {
                    addAll(bccList, value);
                }
            }
        }
        to = toList.toArray(new InternetAddress[toList.size()]);
        cc = ccList.toArray(new InternetAddress[ccList.size()]);
        bcc = bccList.toArray(new InternetAddress[bccList.size()]);
    }

    private static void addAll(List<InternetAddress> list, String addresses) {
        if (addresses == null || addresses.trim().isEmpty()) {
            return;
        }
        try {
            // Non-strict parsing of the whole comma-separated list; when it fails, the loop below
            // parses each piece alone and keeps the ones that succeed.
            Collections.addAll(list, InternetAddress.parse(addresses, false));
        } catch (AddressException e) {
            e.printStackTrace();
            for (String address : addresses.split(",")) {
                try {
                    Collections.addAll(list, InternetAddress.parse(address, false));
                } catch (AddressException ignored) {
                }
            }
        }
    }

    public InternetAddress[] getTo() {
        return to;
    }

    public InternetAddress[] getCc() {
        return cc;
    }

    public InternetAddress[] getBcc() {
        return bcc;
    }
}
