/*
 * Shows one device contact found through the tamir7 contacts query by ContactId, and lets the user
 * edit it, star it or add a Siju account to it. newInstance stores the id and action as arguments
 * and returns null when no contact matches. onActivityCreated reloads from those arguments, then
 * refreshContact fills the header and calls tintIcons before populateDetailRows, which fills the
 * four sections through the create*Row builders. Edits go through the system contacts editor with
 * request code 15, and onActivityResult answers that code by reloading the views and broadcasting
 * a refresh for contactId. Any instance that loads a contact overwrites the static state the
 * others read.
 */
package com.elvotra.siju;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elvotra.siju.nauta.R;
import com.vansuita.materialabout.views.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing one device contact's phones, addresses, e-mails and Siju account as rows, with
 * a toolbar for editing and starring. The contact, its id, the action and the account e-mail are
 * static fields set by newInstance and set again from the fragment arguments when the screen is
 * created or resumed.
 */
public class ContactDetailFragment extends Fragment {
    /**
     * Static, so every instance of this fragment shares it; restoreContact sets it again from the
     * USER argument.
     */
    private static Long contactId;
    /**
     * Shared contact record; newInstance, restoreContact and refreshContact each overwrite it with
     * the first match of their query.
     */
    private static com.github.tamir7.contacts.Contact contact;
    private ImageView profileImage;
    private LinearLayout phoneLayout;
    private LinearLayout addressLayout;
    private LinearLayout emailLayout;
    private LinearLayout sijuAccountLayout;
    private CircleImageView contactImage;
    private Drawable smsIcon;
    private Drawable mapIcon;
    private Drawable emailIcon;
    private Drawable callIcon;
    private Drawable addIcon;
    /**
     * Launch action from the ACTION argument. onActivityCreated calls equals on it, so it must not
     * be null by then.
     */
    private static String action;

    private FriendStore contactHelper;
    private UserSettings account;

    /**
     * Built once in onActivityCreated from the loaded contact and sijuAccountEmail; refreshContact
     * does not rebuild it.
     */
    Contact contactDetails;

    /**
     * First e-mail of the contact, or empty when it has none. An empty value makes
     * populateDetailRows show the add-account row instead.
     */
    private static String sijuAccountEmail = "";
    private Toolbar toolbar;
    private TextView nameView;
    private com.pchmn.materialchips.util.LetterTileProvider chipHelper;

    /**
     * A null label with type 0 marks the empty row made by createEmptyAddressRow.
     * populateDetailRows passes TYPE_HOME, which is not 0, so real addresses take the second
     * branch even when their label is null. Address rows get no click listener.
     */
    private RelativeLayout createAddressRow(int type, String label, final String address) {
        RelativeLayout addressRow = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.x00011100001, addressLayout, false);
        TextView idLabel = (TextView) addressRow.findViewById(R.id.contact_detail_header);
        TextView addressView = (TextView) addressRow.findViewById(R.id.contact_detail_item);
        ImageView nextIneraction = (ImageView) addressRow.findViewById(R.id.icon_detail);
        TextView infoTag = (TextView) addressRow.findViewById(R.id.contact_detail_name);

        if (label == null && type == 0) {
            infoTag.setText(getResources().getString(R.string.address));
            addressView.setText(R.string.no_address);
        } else {
            infoTag.setText(getResources().getString(R.string.address));
            idLabel.setText(label);
            addressView.setText(address);
        }

        nextIneraction.setImageDrawable(mapIcon);

        return addressRow;
    }

    public static ContactDetailFragment newInstance(Long aContactId, String aAction) {
        ContactDetailFragment fragment = new ContactDetailFragment();
        // The static id and action are set before the query, so they change even when the method
        // returns null for an id that matches no contact.
        contactId = aContactId;
        action = aAction;

        // Look up the contact by its id
        com.github.tamir7.contacts.Query allContacts = com.github.tamir7.contacts.Contacts.getQuery();
        List<com.github.tamir7.contacts.Contact> contactList = allContacts
                .whereEqualTo(com.github.tamir7.contacts.Contact.Field.ContactId, aContactId).find();

        if (!contactList.isEmpty()) {
            if (!contactList.isEmpty() && contactList.size() > 0) {
                contact = contactList.get(0);
                loadSijuAccount(contact);
                Bundle args = new Bundle();
                args.putLong("USER", aContactId);
                args.putString("ACTION", aAction);
                fragment.setArguments(args);
                return fragment;
            }
        }

        return null;
    }

    private void restoreContact() {
        // Without arguments the static fields keep whatever the last load left. With them, the
        // contact is queried again, so edits saved in the contacts app are picked up.
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        contactId = args.getLong("USER");
        action = args.getString("ACTION");
        List<com.github.tamir7.contacts.Contact> contactList = com.github.tamir7.contacts.Contacts.getQuery()
                .whereEqualTo(com.github.tamir7.contacts.Contact.Field.ContactId, contactId).find();
        if (!contactList.isEmpty()) {
            contact = contactList.get(0);
            loadSijuAccount(contact);
        }
    }

    public static void loadSijuAccount(com.github.tamir7.contacts.Contact contact) {
        // Reset first so a contact without e-mail does not keep the previous contact's account.
        // The loop returns on its first pass: with two addresses, only the first becomes the
        // account.
        sijuAccountEmail = "";
        // The first e-mail address is used as the Siju account
        for (com.github.tamir7.contacts.Email email : contact.getEmails()) {
            sijuAccountEmail = email.getAddress();
            return;
        }
    }

    private boolean handleMenuItem(MenuItem aItem) {
        switch (aItem.getItemId()) {
            case R.id.action_edit:
                // Opens the system editor for this contact. Request code 15 makes onActivityResult
                // reload the view on return, and the finishActivityOnSaveCompleted extra asks the
                // editor to close after saving.
                Intent intent = new Intent(Intent.ACTION_EDIT);
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                intent.setData(uri);
                intent.putExtra("finishActivityOnSaveCompleted", true);
                startActivityForResult(intent, 15);
                return true;

            case R.id.action_favorite:
                // Toggles the star. It reads the current state through FriendStore, swaps the menu
                // icon, and writes 0 or 1 to STARRED on the contacts row whose _ID is contactId.
                // Nothing else on screen is redrawn.
                if (contactHelper.isStarred(contactId)) {
                    aItem.setIcon(R.drawable.ic_favorite_border_black_24dp);
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Contacts.STARRED, 0);
                    getContext().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts._ID + "= ?", new String[]{String.valueOf(contactId)});
                } else {

                    aItem.setIcon(R.drawable.ic_favorite_black_24dp);
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Contacts.STARRED, 1);
                    getContext().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts._ID + "= ?", new String[]{String.valueOf(contactId)});
                }
                return true;

        }
        // Every menu item, known or not, is reported as handled.
        return true;
    }

    private RelativeLayout createPhoneRow(int type, String label, final String number) {
        RelativeLayout phoneNumberRow = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.x00011100001, phoneLayout, false);
        TextView idLabel = (TextView) phoneNumberRow.findViewById(R.id.contact_detail_header);
        TextView phoneNumber = (TextView) phoneNumberRow.findViewById(R.id.contact_detail_item);
        TextView infoTag = (TextView) phoneNumberRow.findViewById(R.id.contact_detail_name);


        ImageView nextIneraction = (ImageView) phoneNumberRow.findViewById(R.id.icon_detail);

        View.OnClickListener listener;
        // The empty row shows the no-phone text and the call icon with a null listener, so tapping
        // it starts nothing. Real rows use TYPE_CUSTOM, which is 0, but their label is an enum
        // constant name and never null, so they never reach this branch.
        if (label == null && type == 0) {
            phoneNumber.setText(R.string.no_phone);
            nextIneraction.setVisibility(View.VISIBLE);
            nextIneraction.setImageDrawable(callIcon);
            infoTag.setText(getResources().getString(R.string.phone_number));
            listener = null;
        } else {
            // With TYPE_CUSTOM, getTypeLabel returns the label itself, so the header shows the
            // type name passed in by populateDetailRows.
            CharSequence idLabelValue = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), type, label);
            infoTag.setText(getResources().getString(R.string.phone_number));
            idLabel.setText(idLabelValue);
            phoneNumber.setText(number);
            nextIneraction.setImageDrawable(callIcon);
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String uri = "tel:" + number;
                    // ACTION_DIAL only opens the dialer with the number filled in; the user places
                    // the call from there.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(uri));
                    startActivity(intent);
                }
            };
        }
        phoneNumberRow.setOnClickListener(listener);
        return phoneNumberRow;

    }

    private RelativeLayout createEmailRow(int type, String label, final String email) {
        RelativeLayout emailRow = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.x00011100001, emailLayout, false);
        ImageView icon = (ImageView) emailRow.findViewById(R.id.contact_detail_icon);
        TextView emailAdress = (TextView) emailRow.findViewById(R.id.contact_detail_item);
        ImageView nextIneraction = (ImageView) emailRow.findViewById(R.id.icon_detail);
        TextView infoTag = (TextView) emailRow.findViewById(R.id.contact_detail_name);

        View.OnClickListener listener;
        // populateDetailRows passes TYPE_HOME, which is non-zero, so only createEmptyEmailRow
        // reaches this branch.
        if (label == null && type == 0) {
            emailAdress.setText(R.string.no_mail);
            infoTag.setText(getResources().getString(R.string.email_address));
            nextIneraction.setVisibility(View.VISIBLE);
            nextIneraction.setImageDrawable(emailIcon);
            listener = null;
        } else {
            CharSequence idLabel = ContactsContract.CommonDataKinds.Email.getTypeLabel(getResources(), type, label);
            infoTag.setText(getResources().getString(R.string.email_address));
            emailAdress.setText(email);
            nextIneraction.setImageDrawable(emailIcon);
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(EmailIntentFactory.createEmailIntent(getContext(), email));
                }
            };

        }

        emailRow.setOnClickListener(listener);
        return emailRow;
    }

    private RelativeLayout createSijuAccountRow(int type, String label, final String value) {
        RelativeLayout sijuAccountRow = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.x00011100001, sijuAccountLayout, false);
        ImageView icon = (ImageView) sijuAccountRow.findViewById(R.id.contact_detail_icon);
        TextView emailAdress = (TextView) sijuAccountRow.findViewById(R.id.contact_detail_item);
        ImageView nextIneraction = (ImageView) sijuAccountRow.findViewById(R.id.icon_detail);
        TextView infoTag = (TextView) sijuAccountRow.findViewById(R.id.contact_detail_name);
        // The leading icon is shown only on this kind of row: an add icon when it is empty, and no
        // image otherwise.
        icon.setVisibility(View.VISIBLE);

        View.OnClickListener listener;
        if (label == null && type == 0) {
            emailAdress.setText(R.string.no_siju_account);
            infoTag.setText(getResources().getString(R.string.siju_account));
            nextIneraction.setVisibility(View.VISIBLE);
            nextIneraction.setImageDrawable(smsIcon);
            icon.setImageDrawable(addIcon);
            // Tapping the empty row asks for an address and adds it to the contact through the
            // contacts editor.
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    showAddAccountDialog();
                }
            };
        } else {
            icon.setImageDrawable(null);
            infoTag.setText(getResources().getString(R.string.siju_account));
            emailAdress.setText(value);
            nextIneraction.setImageDrawable(smsIcon);

            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the static sijuAccountEmail at tap time rather than value.
                    // populateDetailRows passes that same field in, so the two agree unless a
                    // later load changed it.
                    ChatActivity.openProtectedChat(getContext(), sijuAccountEmail,
                            false, account);
                }
            };

        }

        sijuAccountRow.setOnClickListener(listener);
        return sijuAccountRow;
    }

    private void refreshContact() {
        // Both images are hidden first and shown again only when the query finds the contact. A
        // missing contact therefore leaves the header without images and the rows as they were.
        contactImage.setVisibility(View.GONE);
        profileImage.setVisibility(View.GONE);
        com.github.tamir7.contacts.Query allContacts = com.github.tamir7.contacts.Contacts.getQuery();
        List<com.github.tamir7.contacts.Contact> contactList = allContacts
                .whereEqualTo(com.github.tamir7.contacts.Contact.Field.ContactId, contactId).find();
        if (!contactList.isEmpty()) {
            if (!contactList.isEmpty() && contactList.size() > 0) {
                if (contactList.get(0) != null) {
                    contact = contactList.get(0);
                    loadSijuAccount(contact);
                    nameView.setText(contact.getDisplayName());

                    // One colour serves both the header background and every row icon.
                    int color = contactHelper.getAvatarColor(contact);
                    if (contact.getPhotoUri() != null) {
                        profileImage.setBackgroundColor(color);

                        Glide.with(this).load(contact.getPhotoUri()).centerCrop().into(contactImage);
                    } else {
                        // The first character of the display name becomes the round tile's letter,
                        // drawn at 230 by 230; an empty name gives a tile with no letter.
                        String letter = !contact.getDisplayName().isEmpty() ? contact.getDisplayName().substring(0, 1) : "";

                        com.amulyakhare.textdrawable.TextDrawable drawable2 = com.amulyakhare.textdrawable.TextDrawable.builder()
                                .beginConfig()
                                .width(230)
                                .height(230)
                                .endConfig()
                                .buildRound(letter, color);

                        contactImage.setImageDrawable(drawable2);
                        contactImage.setImageDrawable(drawable2);
                        profileImage.setBackgroundColor(color);
                    }

                    contactImage.setVisibility(View.VISIBLE);
                    profileImage.setVisibility(View.VISIBLE);
                    // Icons must be tinted before populateDetailRows, because the row builders
                    // read the icon fields when each row is made.
                    tintIcons(color);
                    populateDetailRows();
                }
            }
        }
    }

    private RelativeLayout createEmptyAddressRow() {
        return createAddressRow(0, null, null);
    }

    private RelativeLayout createEmptyPhoneRow() {
        return createPhoneRow(0, null, null);
    }

    private RelativeLayout createEmptyEmailRow() {
        return createEmailRow(0, null, null);
    }

    private RelativeLayout createEmptySijuAccountRow() {
        return createSijuAccountRow(0, null, null);
    }

    private void showAddAccountDialog() {
        // The dialog asks for an e-mail. On OK it opens the contacts editor with one extra e-mail
        // data row of type WORK in the data extra, so the editor shows the address ready to save.
        // Request code 15 is shared with the edit action, so the view reloads afterwards. If the
        // contact had no e-mail before, the new address becomes its Siju account after that
        // reload.
        ProtectedDialog.showWithFlag(getActivity(), ProtectedDialog.InputType.BYEMAIL,
                "Agregar cuenta",
                "", true,
                new ProtectedDialog.OkValidatedListener() {
                    @Override
                    public void onOkClicked(ProtectedDialog dialog, String input) {
                        dialog.dismiss();
                        final String email = input;
                        Uri updateUri;
                        Intent intent;
                        intent = new Intent(Intent.ACTION_EDIT);
                        updateUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                        intent.setData(updateUri);

                        ArrayList<ContentValues> data = new ArrayList<ContentValues>();
                        ContentValues mobileRow = new ContentValues();
                        mobileRow.put(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                        mobileRow.put(ContactsContract.CommonDataKinds.Email.DATA1, email);
                        mobileRow.put(ContactsContract.CommonDataKinds.Email.TYPE,
                                ContactsContract.CommonDataKinds.Email.TYPE_WORK);

                        data.add(mobileRow);
                        intent.putParcelableArrayListExtra("data", data);
                        intent.putExtra("finishActivityOnSaveCompleted", true);

                        startActivityForResult(intent, 15);
                    }
                });
    }

    public void populateDetailRows() {
        // Each section is emptied before refilling, so repeated calls do not stack rows, and a
        // section with no entries gets one placeholder row. contact must already be loaded.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        phoneLayout.removeAllViews();
        if (!contact.getPhoneNumbers().isEmpty()) {
            for (com.github.tamir7.contacts.PhoneNumber number : contact.getPhoneNumbers()) {
                // Every phone is shown as TYPE_CUSTOM, with the constant name of number.getType()
                // passed as the label.
                RelativeLayout phoneRow = createPhoneRow(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM,
                        number.getType().name(), number.getNumber());

                phoneLayout.addView(phoneRow, params);
            }
        } else phoneLayout.addView(createEmptyPhoneRow(), params);

        // Each section gets its own LayoutParams object.
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        addressLayout.removeAllViews();
        if (!contact.getAddresses().isEmpty()) {
            for (int i = 0; i < contact.getAddresses().size(); i++) {
                com.github.tamir7.contacts.Address addres = contact.getAddresses().get(i);
                // Addresses show the contact's own label as the header and the formatted address
                // as the item.
                RelativeLayout addressRow = createAddressRow(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME,
                        addres.getLabel(), addres.getFormattedAddress());

                addressLayout.addView(addressRow, params);
            }
        } else {
            addressLayout.addView(createEmptyAddressRow(), params);
        }

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        emailLayout.removeAllViews();
        if (!contact.getEmails().isEmpty()) {
            for (com.github.tamir7.contacts.Email emailString : contact.getEmails()) {
                RelativeLayout emailRow = createEmailRow(ContactsContract.CommonDataKinds.Email.TYPE_HOME, emailString.getLabel(), emailString.getAddress());

                emailLayout.addView(emailRow, params);
            }
        } else {
            emailLayout.addView(createEmptyEmailRow(), params);
        }

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        sijuAccountLayout.removeAllViews();
        // The Siju section has at most one row, and it depends on sijuAccountEmail rather than on
        // the e-mail list.
        if (!sijuAccountEmail.isEmpty()) {
            RelativeLayout emailRow = createSijuAccountRow(ContactsContract.CommonDataKinds.Email.TYPE_HOME, "", sijuAccountEmail);

            sijuAccountLayout.addView(emailRow, params);
        } else {
            sijuAccountLayout.addView(createEmptySijuAccountRow(), params);
        }

    }

    public void tintIcons(int color) {
        // Each icon is loaded fresh, then wrapped and mutated before tinting so the colour does
        // not spread to other users of the same drawable. Before Lollipop, a SRC_IN colour filter
        // on a mutated copy gives the same result.
        smsIcon = ContextCompat.getDrawable(getContext(), R.drawable.siju_icon_sms);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            smsIcon = DrawableCompat.wrap(smsIcon);
            DrawableCompat.setTint(smsIcon.mutate(), color);
        } else {
            smsIcon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        }

        addIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_add_circle_black_24dp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            addIcon = DrawableCompat.wrap(addIcon);
            DrawableCompat.setTint(addIcon.mutate(), color);
        } else {
            addIcon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        }


        callIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_siju_icon_chat_b_contactos_llamar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            callIcon = DrawableCompat.wrap(callIcon);
            DrawableCompat.setTint(callIcon.mutate(), color);
        } else {
            callIcon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        mapIcon = ContextCompat.getDrawable(getContext(), R.drawable.siju_icon_mapa);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mapIcon = DrawableCompat.wrap(mapIcon);
            DrawableCompat.setTint(mapIcon.mutate(), color);
        } else {
            mapIcon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        emailIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_siju_icon_correo);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            emailIcon = DrawableCompat.wrap(emailIcon);
            DrawableCompat.setTint(emailIcon.mutate(), color);
        } else {
            emailIcon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: restoreContact loads contact and action from the arguments before they
        // are read below, and refreshContact then builds the header and rows. With the
        // edit_contact action, the add-account dialog opens at once.
        restoreContact();
        contactDetails = new Contact(contact.getId(), contact.getDisplayName(), contact.getPhotoUri(), sijuAccountEmail, true, false);
        refreshContact();
        if (action.equals("com.elvotra.siju.nauta.actions.edit_contact")) {
            showAddAccountDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the contact and account state from the arguments but does not redraw the rows;
        // only refreshContact does that.
        restoreContact();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Serves both the edit action and the add-account flow. resultCode is not checked, so
            // a cancelled edit also reloads the view and broadcasts.
            case 15:
                refreshContact();
                EventBroadcastReceiver broadcastHelper = new EventBroadcastReceiver();
                broadcastHelper.sendContactRefresh(getContext(), contactId);
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        chipHelper = new com.pchmn.materialchips.util.LetterTileProvider(getContext());
        // FriendStore supplies the starred state and the avatar colour; the UserSettings object is
        // handed to the chat when the Siju row is tapped.
        contactHelper = FriendStore.newInstance(getContext());
        account = new UserSettings(getContext(), SijuApplication.getInstance().getPrefs());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only finds views and sets up the toolbar. Content comes later from refreshContact in
        // onActivityCreated, which needs these fields to be set.
        View fragment = inflater.inflate(R.layout.x00011010101, container, false);
        contactImage = (CircleImageView) fragment.findViewById(R.id.contact_image);
        profileImage = (ImageView) fragment.findViewById(R.id.image_profile);
        emailLayout = (LinearLayout) fragment.findViewById(R.id.contact_email_layout);
        phoneLayout = (LinearLayout) fragment.findViewById(R.id.contact_phone_layout);
        addressLayout = (LinearLayout) fragment.findViewById(R.id.contact_address_layout);
        sijuAccountLayout = (LinearLayout) fragment.findViewById(R.id.contact_siju_account_layout);
        nameView = (TextView) fragment.findViewById(R.id.name);
        toolbar = (Toolbar) fragment.findViewById(R.id.toolbar_detail_contact);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        // Once the toolbar is the support action bar, the title is hidden and the up arrow gets a
        // custom drawable.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(getContext(), R.drawable.ic_siju_icon_flechalante_300px));
        }

        toolbar.setTitle(null);

        // Toolbar menu taps go straight to handleMenuItem.
        toolbar.setOnMenuItemClickListener((item) -> handleMenuItem(item));
        TextWrapper.styleToolbar(toolbar, ColorPalette.white, getActivity());
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved under the same USER key that newInstance uses for the arguments.
        savedInstanceState.putLong("USER", contactId);
    }
}
