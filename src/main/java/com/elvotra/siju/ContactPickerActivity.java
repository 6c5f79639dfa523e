/*
 * Lets the user choose e-mail addresses from stored and device contacts, or type one, and hands
 * them back to the caller as an activity result. The intent action set in onCreate decides which
 * controls show, what tapping a contact does and what result is built. Taps go through
 * contactSelectListener, which either adds a chip to chipsInput or hands off to showUpdateScreen.
 * The start button and focus changes turn typed text into a chip, and onStartClicked collects the
 * chips into the "EMAILS" extra. The contacts list is shared by loadContacts, onCreate's special
 * entries and the adapter, so the order in which they fill it matters.
 */
package com.elvotra.siju;

import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elvotra.siju.nauta.R;
import com.pchmn.materialchips.ChipsInput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Activity to pick from the contact list the e-mail addresses to start a chat with.
 */

public class ContactPickerActivity extends MainActivity {

   /**
    * Shows a ContactChipAdapter over the contacts list; filterContacts casts its adapter to that
    * type.
    */
   public RecyclerView contactList;
   /**
    * One of the four action strings. Every listener compares against it, so it must be set before
    * any tap or tip.
    */
   private String action;
   private ChipsInput chipsInput;
   private Button startButton;
   /**
    * Last text typed in the chips field, used by onStartClicked when no chip has been picked.
    */
   private String query;
   private LinearLayout tipLayout;
   /**
    * Holds the user's own address and the tip flags.
    */
   private UserSettings session2;
   private boolean showSupport;
   private boolean allowNewContact;
   /**
    * The list handed to the adapter. loadContacts replaces it with a new list, so code that needs
    * the shown list must keep the old reference.
    */
   private List<com.pchmn.materialchips.model.Chip> contacts;
   /**
    * Only set for resend_message. It is passed back unchanged beside the chosen addresses.
    */
   private Message2 message;
   private RelativeLayout contentLayout;
   private boolean allowSearch;
   private boolean allowEdit;
   /**
    * When true in pick_contact, tapping a device contact opens the system contact editor instead
    * of returning its address.
    */
   private boolean editExistingContact;


   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.x00011010011);

      session2 = new UserSettings(this, SijuApplication.getInstance().getPrefs());
      contacts = new ArrayList<>();
      contentLayout = findViewById(R.id.ll_content);
      startButton = findViewById(R.id.start_chat);
      chipsInput = findViewById(R.id.chips_input);
      LinearLayout chipHolder = findViewById(R.id.ll_chips);
      chipsInput.setShowChipDetailed(false);

      tipLayout = findViewById(R.id.tip);
      // The intent must carry one of these actions. A switch on a null string throws, and any
      // other action leaves action null, which later code calls equals on. The group picker
      // started from showUpdateScreen picks like a new chat.
      switch (getIntent().getAction()) {
         case "com.elvotra.siju.nauta.actions.create_group":
         case "com.elvotra.siju.nauta.actions.star_chat":
            action = "com.elvotra.siju.nauta.actions.star_chat";
            // Support and search flags are read here but only pick_contact later adds a search
            // entry. Star_chat uses only the support flag.
            showSupport = getIntent().getBooleanExtra("SHOW_SUPPORT", false);
            allowSearch = getIntent().getBooleanExtra(AboutTheme.ExtraKeys.ALLOW_SEARCH, false);
            // The button stays dimmed and disabled until a chip is added or a valid address is
            // typed.
            startButton.setEnabled(false);
            startButton.setAlpha(0.5f);
            chipHolder.setVisibility(View.VISIBLE);
            allowEdit = true;
            setupToolbar(getText(R.string.new_conversation).toString());
            break;
         case "com.elvotra.siju.nauta.actions.pick_contact":
            action = "com.elvotra.siju.nauta.actions.pick_contact";
            allowSearch = getIntent().getBooleanExtra(AboutTheme.ExtraKeys.ALLOW_SEARCH, false);
            showSupport = getIntent().getBooleanExtra("SHOW_SUPPORT", false);
            allowNewContact = getIntent().getBooleanExtra(AboutTheme.ExtraKeys.ALLOW_NEW_CONTACT, false);
            // All four pick_contact flags come from the caller and default to false.
            allowEdit = getIntent().getBooleanExtra(AboutTheme.ExtraKeys.ALLOW_EDIT, false);
            editExistingContact = getIntent().getBooleanExtra(AboutTheme.ExtraKeys.EDIT_EXISTING_CONTACT, false);
            chipHolder.setVisibility(View.VISIBLE);
            startButton.setEnabled(false);
            startButton.setAlpha(0.5f);
            setupToolbar(getString(R.string.add_contact_2));
            break;
         case "com.elvotra.siju.nauta.actions.resend_message":
            action = "com.elvotra.siju.nauta.actions.resend_message";
            Message2 tempMessage = getIntent().getParcelableExtra("MESSAGE");
            if(tempMessage != null)
               message = tempMessage;
            chipHolder.setVisibility(View.VISIBLE);
            allowEdit = true;
            setupToolbar(getText(R.string.resend_message).toString());
            break;
         case "com.elvotra.siju.nauta.actions.invite_email":
            action = "com.elvotra.siju.nauta.actions.invite_email";
            chipHolder.setVisibility(View.VISIBLE);
            allowEdit = false;
            setupToolbar("Invitar a: ");
            break;
      }

      // Runs after the switch because showTip reads action.
      showTip();

      contactList = findViewById(R.id.contact_list);
      contactList.setVisibility(View.VISIBLE);

      LinearLayoutManager layoutManager = new LinearLayoutManager(this);
      layoutManager.setStackFromEnd(false);
      contactList.setLayoutManager(layoutManager);
      contactList.setAdapter(new ChatListAdapter(this, new ArrayList<>(), session2));

      // Must run before the special entries below are inserted, since loadContacts replaces the
      // contacts list.
      loadContacts();

      if("com.elvotra.siju.nauta.actions.pick_contact".equals(getIntent().getAction())) {
         // Each entry goes to index 0, so the later one ends up first: with both flags set the
         // list starts with search, then new contact, then the loaded contacts.
         if (allowNewContact)
            contacts.add(0, new com.pchmn.materialchips.model.Chip("new_contact",
                  getText(R.string.add_new_contact).toString(), ""));
         if (allowSearch) {
            contacts.add(0, new com.pchmn.materialchips.model.Chip("search_contact",
                  getText(R.string.search_contact).toString(), ""));
         }

      }else if("com.elvotra.siju.nauta.actions.star_chat".equals(getIntent().getAction())) {
         if (showSupport) {
            contacts.add(0, new
                  com.pchmn.materialchips.model.Chip("chat_support", getText(R.string.siju_support).toString(), "soporte@chat.example"));
         }
      }

      startButton.setOnClickListener(v -> this.onStartClicked(getIntent().getAction(), v));

      // Replaces the adapter set just above, now with the filled contacts list.
      contactList.setAdapter(new ContactChipAdapter(this, contacts));
      ((ContactChipAdapter) contactList.getAdapter()).setItemClickListener(contactSelectListener);
      chipsInput.addChipsListener(new ChipsInput.ChipsListener() {
         @Override
         public void onChipAdded(com.pchmn.materialchips.model.ChipInterface chip, int index) {
         }

         @Override
         public void onTextChanged(CharSequence text) {
            if (text == null)
               return;
            query = text.toString();

            // Runs before filtering, and only changes the button while no chip is selected.
            updateStartButton(text);
            filterContacts(text);
            ((ContactChipAdapter) contactList.getAdapter()).setSearchQuery(text.toString());
         }

         @Override
         public void onChipRemoved(com.pchmn.materialchips.model.ChipInterface chip, int index) {
            // Removing the chip at position 0 dims the button even when other chips remain.
            if (index == 0) {
               startButton.setEnabled(false);
               startButton.setAlpha(0.5f);
            }
            chipsInput.getDetailedChipView(chip).removeAllViews();
         }
      });
      // Both gaining and losing focus try to turn the typed text into a chip.
      chipsInput.setOnFocusChangeListener((v, hasFocus) -> this.onSearchFocusChanged(v, hasFocus));
      // An empty query shows the full list at start.
      filterContacts("");
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Hides the keyboard so it does not stay open over the next screen.
      BitmapUtils.hideKeyboard(this);
   }

   private final ContactChipAdapter.OnItemClickListener contactSelectListener = new ContactChipAdapter.OnItemClickListener() {
      @Override
      public void onItemClick(com.pchmn.materialchips.model.Chip contactChip, View contactChipView) {
         Log.d("pickcontact", contactChip.getInfo());
         // getInfo holds the address. Your own address and already chosen ones are refused with a
         // dialog in the else branch.
         if (!isAlreadySelected(contactChip.getInfo())) {
            // Resend and invite always add the chip, even for special entries.
            if(action.equals("com.elvotra.siju.nauta.actions.resend_message") ||
                  action.equals("com.elvotra.siju.nauta.actions.invite_email")) {
               chipsInput.addChip(contactChip);
               startButton.setEnabled(true);
               startButton.setAlpha(1.0f);
               return;
            }else if(action.equals("com.elvotra.siju.nauta.actions.pick_contact") || (
                  contactChip.getId().equals("new_contact") || contactChip.getId().equals("search_contact"))){
               showUpdateScreen(contactChip);
               return;
            }else if(action.equals("com.elvotra.siju.nauta.actions.star_chat")) {
               if (contactChip.getId().equals("new_contact") ||
                     contactChip.getId().equals("search_contact")) {
                  return;
               }
               Log.d("STARCHAT", contactChip.getInfo());
            }else {
               return;
            }
            chipsInput.addChip(contactChip);
            startButton.setEnabled(true);
            startButton.setAlpha(1.0f);

         } else {
            // In star_chat your own address is not counted as selected, so reaching here means it
            // was already added as a chip.
            if (contactChip.getInfo().equals(session2.getEmail())) {
               new com.afollestad.materialdialogs.MaterialDialog.Builder(ContactPickerActivity.this)
                     .title(R.string.information)
                     .content(R.string.no_add_if_selft)
                     .positiveText(R.string.OK)
                     .show();
            } else {
               new com.afollestad.materialdialogs.MaterialDialog.Builder(ContactPickerActivity.this)
                     .title(R.string.information)
                     .content(R.string.this_contact_exist)
                     .positiveText(R.string.OK)
                     .show();
            }
         }
      }
   };

   /**
    * Collapses the app bar and shows a back arrow that behaves like the system back key.
    */
   private void setupToolbar(String title) {
      AppBarLayout appbar = findViewById(R.id.app_bar);
      appbar.setExpanded(false);
      appbar.setVerticalScrollBarEnabled(true);
      Toolbar toolbar = findViewById(R.id.toolbar);
      toolbar.setTitle(title);
      setSupportActionBar(toolbar);
      if (getSupportActionBar() != null) {
         getSupportActionBar().setDisplayHomeAsUpEnabled(true);
         getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_siju_icon_flechalante_blue);
      }
      toolbar.setNavigationOnClickListener(v -> this.onExitClicked(v));
   }


   private void onExitClicked(View view) {
      onBackPressed();
   }

   private void onStartClicked(String action, View view) {
      // With no chip, the typed query becomes one if it is a valid address. Otherwise the list
      // stays empty and an empty EMAILS list is returned.
      if (chipsInput.getSelectedChipList().size() == 0)
         addTypedEmail(query);

      ArrayList<String> emails = new ArrayList<>();
      for (com.pchmn.materialchips.model.ChipInterface chip : chipsInput.getSelectedChipList()) {
         // Your own address is dropped unless it is the only chip. With chips [a@x, own], EMAILS
         // is [a@x]. With [own] alone, it is kept. Addresses are lowercased before the compare and
         // the add.
         if(chipsInput.getSelectedChipList().size() == 1 || !chip.getInfo().toLowerCase().equals(session2.getEmail())) {
            emails.add(chip.getInfo().toLowerCase());
         }
      }

      Intent result;
      // A resend skips the size limit and carries the original message back.
      if(action.equals("com.elvotra.siju.nauta.actions.resend_message"))
      {
         result = new Intent();
         result.putExtra("RESEND", true);
         result.putStringArrayListExtra("EMAILS", emails);
         result.putExtra("MESSAGE", message);
      } else {
         // More than 15 addresses shows a dialog and keeps the activity open, so the user can
         // remove some.
         if (emails.size() > 15) {
            new com.afollestad.materialdialogs.MaterialDialog.Builder(ContactPickerActivity.this)
                  .title(R.string.information)
                  .content(R.string.only_room_7_members)
                  .positiveText(R.string.OK)
                  .show();
            return;
         }

         result = new Intent();
         result.putStringArrayListExtra("EMAILS", emails);
         result.putExtra("RESEND", false);
      }

      setResult(RESULT_OK, result);
      finish();
   }

   private void onSearchFocusChanged(View view, boolean hasFocus) {
      addTypedEmail(chipsInput.getEditText().getText());
   }

   private void updateStartButton(CharSequence searchCharSequence) {
      // A picked chip keeps the button enabled whatever is typed afterwards.
      if (chipsInput.getSelectedChipList().size() > 0) return;
      if (searchCharSequence == null) return;
      CharSequence text = searchCharSequence.toString().trim();
      if (!text.toString().isEmpty() && Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
         startButton.setEnabled(true);
         startButton.setAlpha(1.0f);
      } else {
         startButton.setEnabled(false);
         startButton.setAlpha(0.5f);
      }
   }

   private boolean isAlreadySelected(String address) {
      // The own address counts as selected unless a new conversation is being started
      if (address.equals(session2.getEmail()) && !action.equals("com.elvotra.siju.nauta.actions.star_chat"))
         return true;
      for (com.pchmn.materialchips.model.ChipInterface chip : chipsInput.getSelectedChipList()) {
         if (chip.getInfo().equals(address)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns true and adds a chip only when the trimmed text matches Patterns.EMAIL_ADDRESS. The
    * chip's id is 0 and both its label and info are the typed text.
    */
   private boolean addTypedEmail(CharSequence searchCharSequence) {
      if (searchCharSequence == null) return false;
      CharSequence text = searchCharSequence.toString().trim();
      com.pchmn.materialchips.model.Chip newContact;
      FriendStore contactHelper = FriendStore.newInstance(this);
      if (!text.toString().isEmpty() && Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
         if (contactHelper.isCubanDomain(text.toString())) {
            newContact = new com.pchmn.materialchips.model.Chip(0l, text.toString(),
                  text.toString());
         } else {
            String localPart = contactHelper.getLocalPart(text.toString());
            String nautaEmailPicked = contactHelper.toNautaAddress(localPart);
            newContact = new com.pchmn.materialchips.model.Chip(0l, text.toString(),
                  text.toString());
         }

         chipsInput.addChip(newContact);
         startButton.setEnabled(true);
         startButton.setAlpha(1.0f);
         return true;
      }
      return false;
   }

   /**
    * Receives the filter's result count, which is not needed.
    */
   private static void ignoreCode(int r) {
   }

   /**
    * The filter runs asynchronously, so the list updates after this returns.
    */
   public void filterContacts(CharSequence query) {
      ((ContactChipAdapter) contactList.getAdapter()).getFilter().filter(query, ContactPickerActivity::ignoreCode);
   }

   /**
    * Picks at most one tip card from the settings flags and the action. Resend_message and any
    * case whose flag is off fall to the else branch, which clears the tip area.
    */
   public void showTip() {
      NotificationCardBuilder.NotificationType notificationType;
      int drawable;
      String title = "";
      String message = "";
      int color = 0;
      LinearLayout.OnClickListener dismissListener;
      LinearLayout targetLayout;


      // The same new-chat flag gates both the star_chat and the pick_contact tip, so dismissing
      // either hides both.
      if (session2.shouldShowNewChatTip() && action.equals("com.elvotra.siju.nauta.actions.star_chat")) {
         notificationType = NotificationCardBuilder.NotificationType.TIP;
         dismissListener = tipPrimaryListener;
         targetLayout = tipLayout;
         drawable = R.drawable.ic_siju_icon_notifications_conversaciones;
         title = "¿Cómo empiezo a chatear?";
         message = "Escribe la dirección nauta.cu o chat.example de tu contacto, ejemplo \"pepito@nauta.cu\" y luego pincha en LISTO";
      } else  if (session2.shouldShowNewChatTip() && action.equals("com.elvotra.siju.nauta.actions.pick_contact")) {
         notificationType = NotificationCardBuilder.NotificationType.TIP;
         message = getString(R.string.for_add_contact_explication);
         drawable = R.drawable.ic_siju_icon_ajustes_14_contactamostrar_300px;
         title = "¿Cómo agrego un contacto?";
         dismissListener = tipPrimaryListener;
         targetLayout = tipLayout;
      } else if (session2.isShowInviteTip() && action.equals("com.elvotra.siju.nauta.actions.invite_email")) {
         notificationType = NotificationCardBuilder.NotificationType.TIP;
         message = "Selecciona los amigos que aun no están en SIJÚ y le enviaremos a cada uno invitación por tí. Apenas te consumirá datos. ;)";
         drawable = R.drawable.ic_siju_icon_chat_invitatasiju;
         title = "Invitar a un amigo";
         color = ColorPalette.aqua;
         // Only the invite tip uses the secondary listener, which clears the invite flag instead
         // of the new-chat one.
         dismissListener = tipSecondaryListener;
         targetLayout = tipLayout;
      } else {
         tipLayout.removeAllViews();
         return;
      }
      NotificationCardBuilder.addNotificationCard(this, session2, notificationType, drawable, title,
            message, color, targetLayout, dismissListener);
      tipLayout.setVisibility(View.VISIBLE);
   }

   /**
    * Clears the setting so the tip does not come back, and removes the card now.
    */
   View.OnClickListener tipPrimaryListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         session2.hideNewChatTip(ContactPickerActivity.this);
         tipLayout.removeAllViews();
      }
   };

   View.OnClickListener tipSecondaryListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         session2.hideInviteTip(ContactPickerActivity.this);
         tipLayout.removeAllViews();
      }
   };

   /**
    * Ends the activity for new_contact and for plain contacts. Search and create_group return
    * early and keep it open.
    */
   void showUpdateScreen(com.pchmn.materialchips.model.Chip selectedContact) {
      if(selectedContact.getId().equals("new_contact")) {
         Intent result = new Intent();
         // The caller tells this result apart by its action, since it carries no addresses.
         result.setAction("com.elvotra.siju.nauta.actions.new_contact_black");
         setResult(RESULT_OK, result);
      }else if(selectedContact.getId().equals("search_contact")) {
         ProtectedDialog.showWithBareListener(this, ProtectedDialog.InputType.BYPHONE, getText(R.string.search_contact_by_number).toString(), ""
               , new ProtectedDialog.BareListener() {
               });
         return;
      }else if(selectedContact.getId().equals("create_group")) {
         // Starts a nested picker that works like a new chat. Its result comes back through
         // onActivityResult with request code 14.
         Intent intent = new Intent(this, ContactPickerActivity.class);
         intent.setAction("com.elvotra.siju.nauta.actions.create_group");
         intent.putExtra("SHOW_SUPPORT", false);
         intent.putExtra(AboutTheme.ExtraKeys.ALLOW_CREATE_GROUP, false);
         startActivityForResult(intent, 14);
         return;
      }else {
         // A stored contact's chip id is its address, not a device contact id, so it has nothing to
         // edit and returns its address as without edit mode.
         if(editExistingContact && android.text.TextUtils.isDigitsOnly(selectedContact.getId().toString())) {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(selectedContact.getId().toString()));
            intent.setData(uri);
            // Asks the contacts app to close itself once the edit is saved.
            intent.putExtra("finishActivityOnSaveCompleted", true);
            startActivityForResult(intent, 15);
         }else {

            ArrayList<String> emails = new ArrayList<>();
            emails.add(selectedContact.getInfo());
            Intent intent = new Intent();
            intent.putStringArrayListExtra("EMAILS", emails);
            setResult(RESULT_OK, intent);
         }
      }
      finish();
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Request code 14 comes only from the nested picker started for create_group. The activity
      // finishes whatever the result, but forwards addresses only on RESULT_OK.
      if(requestCode == 14) {
         if(resultCode == RESULT_OK) {
            ArrayList<String> emails = data.getStringArrayListExtra("EMAILS");
            Intent result = new Intent();
            result.putStringArrayListExtra("EMAILS", emails);
            result.putExtra("RESEND", false);
            setResult(RESULT_OK, result);
         }
         finish();
      }

   }

   /**
    * Without the READ_CONTACTS permission it asks for it and leaves contacts empty.
    * onRequestPermissionsResult loads them later.
    */
   public void loadContacts() {
      contacts = new ArrayList<>();
      if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED) {
         ActivityCompat.requestPermissions(this,
               new String[]{android.Manifest.permission.READ_CONTACTS},
               9);
      }else {
         com.github.tamir7.contacts.Query contactsFetcher = com.github.tamir7.contacts.Contacts.getQuery();

         try {
            List<com.github.tamir7.contacts.Contact> projectList = contactsFetcher.find();

            // E-mails already added, used to avoid duplicates
            List<String> emails = new ArrayList<>();

            // Stored contacts come first and use their address as chip id, which showUpdateScreen
            // relies on to skip editing them.
            List<Contact> contactsList = Contact.find(Contact.class, "email != ? AND name != ? ", "", "");
            for (Contact contact:
                  contactsList) {
               com.pchmn.materialchips.model.Chip chip = new com.pchmn.materialchips.model.Chip(contact.email,
                     contact.name != null && !contact.name.isEmpty() ? contact.name : contact.email, contact.email);
               // Only stored addresses go into this check list, so a device address matching a
               // stored contact is skipped.
               emails.add(contact.email);
               contacts.add(chip);
            }

            for (com.github.tamir7.contacts.Contact contact: projectList
                 ) {
               if(contact == null)
                  continue;
               Uri contactAvatar = null;
               if(contact.getPhotoUri() != null) {
                  contactAvatar = Uri.parse(contact.getPhotoUri());
               }
               if (contact.getEmails().size() > 0) {
                  for (com.github.tamir7.contacts.Email email:
                        contact.getEmails()) {
                     String emailStr = email.getAddress();
                     if(emails.contains(emailStr))
                        continue; //This contact is added
                     if (emailStr != null && Patterns.EMAIL_ADDRESS.matcher(emailStr).matches()) {
                        // Device chips use the numeric device contact id, which the editor intent
                        // in showUpdateScreen needs.
                        com.pchmn.materialchips.model.Chip chip = new com.pchmn.materialchips.model.Chip(contact.getId().toString(),
                              contactAvatar,
                              contact.getDisplayName(), emailStr);
                        contacts.add(chip);
                     }
                  }
               }
            }
            // Sorting happens only after both sources are added. An exception before it leaves
            // whatever was added so far, unsorted.
            Collections.sort(contacts, ContactComparator.DEFAULT);
         }catch (Exception exception) {
            exception.printStackTrace();
            BitmapUtils.showSnackbar("Ha ocurrido un error cargando los contactos", contentLayout);
         }
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      if (requestCode == 9) {
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The adapter keeps the list from onCreate, which holds the special entries, so the
            // loaded contacts go in after them there.
            List<com.pchmn.materialchips.model.Chip> shown = contacts;
            loadContacts();
            shown.addAll(contacts);
            contacts = shown;
            filterContacts("");
         } else {
            // Refusing the permission closes the picker without setting a result.
            finish();
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      // Runs after onCreate and puts back the saved action over the one read from the intent.
      action = savedInstanceState.getString("action_storage_key");
   }


   @Override
   protected void onSaveInstanceState(Bundle outState) {
      outState.putString("action_storage_key", action);
      super.onSaveInstanceState(outState);
   }
}
