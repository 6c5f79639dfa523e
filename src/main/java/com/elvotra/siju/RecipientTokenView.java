/*
 * An autocomplete address field that keeps a token model in step with its own text. Typed edits
 * reach syncTokens through the text watcher, which re-splits the text and reports the changes to
 * the listener. Code that changes the text itself (addTokens, hasPendingText) sets the rebuilding
 * flag first so the watcher stays quiet. The tokens and tokenTexts lists are kept in step as a
 * pair. Contact completions come from a CursorLoader that refills the adapter each time it
 * finishes.
 */
package com.elvotra.siju;

import android.Manifest;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatMultiAutoCompleteTextView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Address field of the compose screen. Each address followed by a comma (or semicolon) is a token;
 * the text after the last separator is pending text. Token changes are reported to a
 * TokenListener, and the device contacts' addresses are offered as completions.
 */
public class RecipientTokenView extends AppCompatMultiAutoCompleteTextView {

    /**
     * Called from addTokens and syncTokens after the token list has already been updated, so
     * getAddresses reflects the change.
     */
    public interface TokenListener<T> {
        void onTokenAdded(T token);

        void onTokenRemoved(T token);

        void onTokenEdited(T token);
    }

    /**
     * One recipient: its address, plus the contact name and photo when it came from a contact.
     * Two tokens are equal when their addresses are.
     */
    public static class RecipientToken {
        public static final int STATE_UNKNOWN = 0;
        public static final int STATE_CONTACT = 1;

        public final InternetAddress address;
        public final String contactName;
        public final Uri photoUri;

        /**
         * A token with no contact name, so getState returns STATE_UNKNOWN.
         */
        public RecipientToken(InternetAddress address) {
            this(address, null, null);
        }

        public RecipientToken(InternetAddress address, String contactName, Uri photoUri) {
            this.address = address;
            this.contactName = contactName;
            this.photoUri = photoUri;
        }

        /**
         * The contact's name, else the address's personal name, else the bare address.
         */
        public String getDisplayName(Context context) {
            if (!TextUtils.isEmpty(contactName)) {
                return contactName;
            }
            if (!TextUtils.isEmpty(address.getPersonal())) {
                return address.getPersonal();
            }
            return address.getAddress();
        }

        /**
         * STATE_CONTACT for an address of a device contact, STATE_UNKNOWN otherwise.
         */
        public int getState() {
            // Tests for null rather than for emptiness, so an empty contact name still counts as
            // STATE_CONTACT.
            return contactName != null ? STATE_CONTACT : STATE_UNKNOWN;
        }

        @Override
        public boolean equals(Object o) {
            // Equality ignores contactName and photoUri, so the contains checks in addTokens and
            // syncTokens treat two tokens with one address as duplicates.
            return o instanceof RecipientToken && address.equals(((RecipientToken) o).address);
        }

        @Override
        public int hashCode() {
            return address.hashCode();
        }

        @Override
        public String toString() {
            // This text is what rebuildText writes into the field and what syncTokens matches
            // segments against.
            return address.toUnicodeString();
        }
    }

    /**
     * tokens and tokenTexts have equal size, and entry i of tokenTexts is the field text of
     * tokens[i]. No two tokens are equal.
     */
    private final List<RecipientToken> tokens = new ArrayList<>();
    private final List<String> tokenTexts = new ArrayList<>();
    private TokenListener<RecipientToken> tokenListener;
    /**
     * True while the view writes its own text, so afterTextChanged does not re-sync partway
     * through a programmatic change.
     */
    private boolean rebuilding;
    /**
     * Result of the last syncTokens run. hasIncompleteToken reads it.
     */
    private boolean hasInvalidSegment;

    public RecipientTokenView(Context context) {
        super(context);
        init();
    }

    public RecipientTokenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecipientTokenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // CommaTokenizer ends a picked completion with ", ", which turns it into a separated
        // segment. A threshold of 1 shows suggestions after the first typed character.
        setTokenizer(new CommaTokenizer());
        setThreshold(1);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!rebuilding) {
                    syncTokens(s.toString());
                }
            }
        });
    }

    public void setTokenListener(TokenListener<RecipientToken> listener) {
        this.tokenListener = listener;
    }

    /**
     * Offers the device contacts' e-mail addresses as completions, loaded through the given
     * manager (only with the contacts permission).
     */
    public void setLoaderManager(LoaderManager loaderManager) {
        // Without the contacts permission no loader is started, and the field offers no
        // completions.
        if (loaderManager == null || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        final String[] projection = {ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.ADDRESS};
        // The view's id is the loader's key in the manager.
        loaderManager.initLoader(getId(), null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new CursorLoader(getContext(), ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection,
                        null, null, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                List<String> suggestions = new ArrayList<>();
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // Indexes 1 and 2 follow the projection order: display name, then address.
                        String name = cursor.getString(1);
                        String address = cursor.getString(2);
                        if (address == null) {
                            // Inside do-while, continue jumps to the moveToNext test, so a row
                            // without an address is skipped without ending the loop.
                            continue;
                        }
                        try {
                            suggestions.add(new InternetAddress(address, name, "UTF-8").toUnicodeString());
                        } catch (Exception e) {
                            suggestions.add(address);
                        }
                    } while (cursor.moveToNext());
                }
                setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, suggestions));
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                setAdapter(null);
            }
        });
    }

    public void addTokens(RecipientToken... newTokens) {
        if (newTokens == null) {
            return;
        }
        // The pending text is read before the token lists change, because rebuildText replaces the
        // whole text.
        String pending = getPendingText();
        for (RecipientToken token : newTokens) {
            // contains also sees tokens added earlier in the same call, so duplicates within
            // newTokens are dropped as well.
            if (token == null || tokens.contains(token)) {
                continue;
            }
            tokens.add(token);
            tokenTexts.add(token.toString());
            if (tokenListener != null) {
                tokenListener.onTokenAdded(token);
            }
        }
        rebuildText(pending);
    }

    public InternetAddress[] getAddresses() {
        InternetAddress[] addresses = new InternetAddress[tokens.size()];
        for (int i = 0; i < tokens.size(); i++) {
            addresses[i] = tokens.get(i).address;
        }
        return addresses;
    }

    /**
     * True when some text can not be read as an address: a separated segment, or pending text
     * left after hasPendingText.
     */
    public boolean hasIncompleteToken() {
        // Pending text counts as incomplete even when it would parse; hasPendingText is what
        // converts it.
        return hasInvalidSegment || !getPendingText().isEmpty();
    }

    /**
     * True when text follows the last token. Pending text that is a valid address becomes a token.
     */
    public boolean hasPendingText() {
        String pending = getPendingText();
        if (pending.isEmpty()) {
            return false;
        }
        if (parse(pending) != null) {
            // The watcher is muted for the append, and syncTokens then runs once directly on the
            // full text.
            rebuilding = true;
            append(", ");
            rebuilding = false;
            syncTokens(getText().toString());
        }
        return true;
    }

    private String getPendingText() {
        List<String> segments = new ArrayList<>();
        // Only the trailing text matters here; the separated segments are discarded.
        return splitSegments(getText().toString(), segments);
    }

    /**
     * Each token is written back from its stored text followed by ", ". Separated segments that
     * were not tokens are not written, so they leave the field.
     */
    private void rebuildText(String pending) {
        StringBuilder text = new StringBuilder();
        for (String tokenText : tokenTexts) {
            text.append(tokenText).append(", ");
        }
        text.append(pending);
        rebuilding = true;
        setText(text);
        // Puts the cursor after the pending text, at the end.
        setSelection(text.length());
        rebuilding = false;
    }

    /**
     * Reads the tokens back from the text after the user edited it, reporting removed, added and
     * edited tokens.
     */
    private void syncTokens(String text) {
        List<String> segments = new ArrayList<>();
        splitSegments(text, segments);
        List<RecipientToken> newTokens = new ArrayList<>();
        List<String> newTexts = new ArrayList<>();
        hasInvalidSegment = false;
        for (String segment : segments) {
            // An unchanged segment keeps its existing token object, with its contact name and
            // photo. The contains check stops two copies of the same text from both reusing one
            // token.
            int existing = tokenTexts.indexOf(segment);
            if (existing >= 0 && !newTokens.contains(tokens.get(existing))) {
                newTokens.add(tokens.get(existing));
                newTexts.add(segment);
                continue;
            }
            InternetAddress address = parse(segment);
            // An unparseable segment stays in the text but gets no token; it only raises
            // hasInvalidSegment.
            if (address == null) {
                hasInvalidSegment = true;
                continue;
            }
            RecipientToken token = new RecipientToken(address);
            if (!newTokens.contains(token)) {
                newTokens.add(token);
                newTexts.add(segment);
            }
        }
        // State is replaced before any callback, so listeners that query the view see the new
        // tokens.
        List<RecipientToken> oldTokens = new ArrayList<>(tokens);
        tokens.clear();
        tokens.addAll(newTokens);
        tokenTexts.clear();
        tokenTexts.addAll(newTexts);
        if (tokenListener == null) {
            return;
        }
        // With equal counts, tokens are compared by identity. If old [A, B] becomes [A, C], only
        // onTokenEdited(C) fires, with no removal of B. A reordered list reports every shifted
        // index as edited.
        if (oldTokens.size() == newTokens.size()) {
            for (int i = 0; i < newTokens.size(); i++) {
                if (oldTokens.get(i) != newTokens.get(i)) {
                    tokenListener.onTokenEdited(newTokens.get(i));
                }
            }
            return;
        }
        // With different counts, removals and additions go by address equality. Old [A] and new
        // [A, B] gives onTokenAdded(B) only.
        for (RecipientToken old : oldTokens) {
            if (!newTokens.contains(old)) {
                tokenListener.onTokenRemoved(old);
            }
        }
        for (RecipientToken token : newTokens) {
            if (!oldTokens.contains(token)) {
                tokenListener.onTokenAdded(token);
            }
        }
    }

    /**
     * Splits at commas and semicolons outside quotes and angle brackets. Every trimmed, non-empty
     * segment followed by a separator goes to the list; the trimmed rest is returned.
     */
    private static String splitSegments(String text, List<String> segments) {
        boolean quoted = false;
        int angle = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '<') {
                angle++;
            } else if (!quoted && c == '>' && angle > 0) {
                angle--;
            } else if (!quoted && angle == 0 && (c == ',' || c == ';')) {
                String segment = text.substring(start, i).trim();
                if (!segment.isEmpty()) {
                    segments.add(segment);
                }
                start = i + 1;
            }
        }
        return text.substring(start).trim();
    }

    private static InternetAddress parse(String text) {
        try {
            // A strict parse that must yield exactly one address; zero or several give null, and
            // validate rejects bad syntax through AddressException.
            InternetAddress[] parsed = InternetAddress.parse(text, true);
            if (parsed.length != 1) {
                return null;
            }
            parsed[0].validate();
            return parsed[0];
        } catch (AddressException e) {
            return null;
        }
    }
}
