/*
 * Drives ContactPickerActivity under Robolectric in the modes it is started with (star_chat,
 * invite_email, pick_contact, resend_message and create_group) and checks what it hands back. A
 * picker is opened in one of two ways. One is the real path from the home screen's tabs, so the
 * started intent can be fed back to the caller with its result. The other is directly from an
 * intent built by picker(). ContactsFixture supplies the device contacts Berta and Carlos and a
 * stored account. Each action is followed by its idle(), because lists fill and filter off the
 * main thread.
 */
package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elvotra.siju.nauta.R;
import com.pchmn.materialchips.ChipsInput;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import javax.mail.internet.MimeMessage;

/** The contact picker in the modes its callers start. */
@RunWith(RobolectricTestRunner.class)
public class ContactPickerActivityTest {

    @Rule
    public final MailServer mail = new MailServer();
    /**
     * JUnit builds a new instance per test, so every test starts from freshly inserted provider
     * contacts and a freshly stored account.
     */
    private final ContactsFixture fixture = new ContactsFixture();

    /** The chats tab's new-chat button opens the picker in star_chat mode. */
    private Activity newChatPicker(MainTabsFragment tabs) throws Exception {
        // Switches to the messages page first; fab_new on the contacts page opens the add-address
        // dialog instead of the picker.
        tabs.getView().findViewById(R.id.btn_message).performClick();
        tabs.getView().findViewById(R.id.fab_new).performClick();
        // The tests that later need this same start for receiveResult read it again with
        // getNextStartedActivityForResult.
        Intent started = shadowOf(tabs.getActivity()).getNextStartedActivity();
        assertEquals("com.elvotra.siju.nauta.actions.star_chat", started.getAction());
        // A new picker is opened from the started intent and idled, so its contact list is filled
        // before the caller uses it.
        return ContactsFixture.open(started);
    }

    /** The picker as ChatActivity and the pages start it, in one mode. */
    private Intent picker(String mode) {
        // Only the last segment of the action changes per mode, e.g. picker("resend_message")
        // gives com.elvotra.siju.nauta.actions.resend_message; callers chain the mode's extras
        // with putExtra.
        return new Intent(fixture.app, ContactPickerActivity.class).setAction("com.elvotra.siju.nauta.actions." + mode);
    }

    /**
     * setText replaces the whole query rather than appending, and the idle lets the off-thread
     * filtering settle before the list or START's state is read.
     */
    private static void type(Activity picker, String text) {
        ((ChipsInput) picker.findViewById(R.id.chips_input)).getEditText().setText(text);
        ContactsFixture.idle();
    }

    /** START, and the picker's result handed back to the screen that started it. */
    private static Intent start(Activity picker, Activity caller, Intent started) {
        picker.findViewById(R.id.start_chat).performClick();
        // START finishes the picker; the result intent it set is read from the finished activity.
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        // The result goes back as RESULT_OK against the exact intent the caller started for
        // result, so callers must pass the intent from getNextStartedActivityForResult; the idle
        // lets the caller's follow-up start go through.
        shadowOf(caller).receiveResult(started, Activity.RESULT_OK, result);
        ContactsFixture.idle();
        return result;
    }

    @Test
    public void newChatWithTwoPickedContactsStartsGroupCreation() throws Exception {
        MainTabsFragment tabs = fixture.contactsPage();
        Activity picker = newChatPicker(tabs);
        View list = picker.findViewById(R.id.contact_list);
        // With nothing picked START is disabled.
        assertFalse(picker.findViewById(R.id.start_chat).isEnabled());
        ContactsFixture.click(list, "berta@gmail.com");
        type(picker, "carl");
        ContactsFixture.click(list, "carlos@nauta.cu");
        assertTrue(picker.findViewById(R.id.start_chat).isEnabled());

        Intent result = start(picker, tabs.getActivity(), shadowOf(tabs.getActivity()).getNextStartedActivityForResult().intent);
        // Addresses come back in pick order.
        assertEquals(Arrays.asList("berta@gmail.com", "carlos@nauta.cu"), result.getStringArrayListExtra("EMAILS"));
        // With two addresses the caller starts GroupDetailActivity in create_group mode, passing
        // the same list on unchanged.
        Intent group = shadowOf(tabs.getActivity()).getNextStartedActivity();
        assertEquals(GroupDetailActivity.class.getName(), group.getComponent().getClassName());
        assertEquals("com.elvotra.siju.nauta.actions.create_group", group.getAction());
        assertEquals(result.getStringArrayListExtra("EMAILS"), group.getStringArrayListExtra("EMAILS"));
    }

    @Test
    public void typedAddressEnablesStartOnlyWhenValidAndOpensTheChat() throws Exception {
        MainTabsFragment tabs = fixture.contactsPage();
        Activity picker = newChatPicker(tabs);
        Intent started = shadowOf(tabs.getActivity()).getNextStartedActivityForResult().intent;
        // A partial address such as "dora@" leaves START disabled; the complete address enables it
        // even with nothing picked from the list.
        type(picker, "dora@");
        assertFalse(picker.findViewById(R.id.start_chat).isEnabled());
        type(picker, "Dora@nauta.cu");
        assertTrue(picker.findViewById(R.id.start_chat).isEnabled());

        assertEquals(Arrays.asList("dora@nauta.cu"), start(picker, tabs.getActivity(), started).getStringArrayListExtra("EMAILS"));
        Intent chat = shadowOf(tabs.getActivity()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("dora@nauta.cu", chat.getStringExtra("EMAIL"));
    }

    @Test
    public void inviteFromContactsPageMailsTheAssistant() throws Exception {
        // Gives the server the account the app sends from, so the invitation can be delivered and
        // read back.
        mail.account("ana@nauta.cu", "secreto");
        MainTabsFragment tabs = fixture.contactsPage();
        // The contacts page's invite row starts the picker for result in invite_email mode.
        ContactsFixture.click(tabs.getView(), "Invita a tu amigo");
        Intent started = shadowOf(tabs.getActivity()).getNextStartedActivityForResult().intent;
        assertEquals("com.elvotra.siju.nauta.actions.invite_email", started.getAction());
        Activity picker = ContactsFixture.open(started);
        assertFalse(picker.findViewById(R.id.start_chat).isEnabled());
        ContactsFixture.click(picker.findViewById(R.id.contact_list), "berta@nauta.cu");

        start(picker, tabs.getActivity(), started);
        // Sending happens off the test thread; this waits up to 15000 ms for one message.
        assertTrue(mail.greenMail.waitForIncomingEmail(15000, 1));
        MimeMessage invite = mail.greenMail.getReceivedMessages()[0];
        assertEquals("invite", invite.getSubject());
        // The invite goes to the assistant address, not to Berta; her address is carried in the
        // body.
        assertEquals("assistant@bot.example", invite.getAllRecipients()[0].toString());
        assertTrue(String.valueOf(invite.getContent()).contains("berta@nauta.cu"));
    }

    @Test
    public void pickContactAndResendReturnTheChosenAddress() throws Exception {
        // ALLOW_SEARCH adds a "Buscar contacto" row; tapping it opens a search dialog with the
        // phone field shown.
        Activity picker = ContactsFixture.open(picker("pick_contact").putExtra(AboutTheme.ExtraKeys.ALLOW_SEARCH, true));
        ContactsFixture.click(picker.findViewById(R.id.contact_list), "Buscar contacto");
        android.app.Dialog search = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, search.findViewById(R.id.ll_phone).getVisibility());
        // OK with the fields left empty just closes the dialog and leaves the list usable.
        search.findViewById(R.id.okButton).performClick();
        assertFalse(search.isShowing());
        // In pick_contact mode a single tap returns the address and finishes at once, with no
        // START step.
        ContactsFixture.click(picker.findViewById(R.id.contact_list), "berta@nauta.cu");
        assertTrue(picker.isFinishing());
        assertEquals(Arrays.asList("berta@nauta.cu"), shadowOf(picker).getResultIntent().getStringArrayListExtra("EMAILS"));

        // Only the text "hola" of this message is checked on the way back.
        Message2 message = new Message2(0L, true, "hola", "carlos@nauta.cu", 1, 1, 1L, "", "id1", 0, 0, 0L, false);
        picker = ContactsFixture.open(picker("resend_message").putExtra("MESSAGE", message));
        // resend_message needs a pick before START is enabled.
        assertFalse(picker.findViewById(R.id.start_chat).isEnabled());
        ContactsFixture.click(picker.findViewById(R.id.contact_list), "berta@gmail.com");
        picker.findViewById(R.id.start_chat).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        // The result carries the RESEND flag and the message itself as a parcelable next to the
        // picked addresses.
        assertTrue(result.getBooleanExtra("RESEND", false));
        assertEquals(Arrays.asList("berta@gmail.com"), result.getStringArrayListExtra("EMAILS"));
        assertEquals("hola", ((Message2) result.getParcelableExtra("MESSAGE")).getMessage());

        // create_group mode returns its picks through START, here with SHOW_SUPPORT off.
        picker = ContactsFixture.open(picker("create_group").putExtra("SHOW_SUPPORT", false));
        ContactsFixture.click(picker.findViewById(R.id.contact_list), "berta@gmail.com");
        picker.findViewById(R.id.start_chat).performClick();
        assertEquals(Arrays.asList("berta@gmail.com"), shadowOf(picker).getResultIntent().getStringArrayListExtra("EMAILS"));
    }

    @Test
    public void editModeEditsDeviceContactsAndReturnsStoredOnes() throws Exception {
        new Contact(null, "Abel", "", "abel@nauta.cu", false, false).save(); // sorts first, in view
        Intent edit = picker("pick_contact").putExtra(AboutTheme.ExtraKeys.EDIT_EXISTING_CONTACT, true);
        Activity picker = ContactsFixture.open(edit);
        // A contact stored only in the app is returned like in plain pick_contact, even in edit
        // mode.
        ContactsFixture.click(picker.findViewById(R.id.contact_list), "abel@nauta.cu");
        assertEquals(Arrays.asList("abel@nauta.cu"), shadowOf(picker).getResultIntent().getStringArrayListExtra("EMAILS"));
        picker = ContactsFixture.open(edit);
        // A device contact is not returned; edit mode starts ACTION_EDIT for it instead.
        ContactsFixture.click(picker.findViewById(R.id.contact_list), "berta@nauta.cu");
        assertEquals(Intent.ACTION_EDIT, shadowOf(picker).getNextStartedActivity().getAction());
    }

    @Test
    public void contactsShowOnceReadPermissionIsGranted() throws Exception {
        // Read access is denied when the picker opens, so it has to ask for it.
        shadowOf(fixture.app).denyPermissions(android.Manifest.permission.READ_CONTACTS);
        Activity picker = ContactsFixture.open(picker("star_chat").putExtra("SHOW_SUPPORT", true));
        shadowOf(fixture.app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        // The grant is delivered through the activity's permission callback with request code 9,
        // and a result of 0, which is PackageManager.PERMISSION_GRANTED.
        picker.onRequestPermissionsResult(9, new String[]{android.Manifest.permission.READ_CONTACTS}, new int[]{0});
        ContactsFixture.idle();
        java.util.List<String> texts = AppStart.texts(picker.findViewById(R.id.contact_list));
        assertTrue(texts.toString(), texts.contains("berta@nauta.cu") && texts.indexOf(picker.getString(R.string.siju_support)) == 0);
    }

    @Test
    public void tipShowsUntilDismissedOncePerMode() throws Exception {
        Activity picker = ContactsFixture.open(picker("star_chat"));
        assertTrue(AppStart.texts(picker.findViewById(R.id.tip)).contains("¿Cómo empiezo a chatear?"));
        // Dismissing with "LO TENGO" is remembered for star_chat only: a new star_chat picker has
        // no tip, while invite_email still shows its own.
        ContactsFixture.click(picker.findViewById(R.id.tip), "LO TENGO");
        assertTrue(AppStart.texts(ContactsFixture.open(picker("star_chat")).findViewById(R.id.tip)).isEmpty());
        assertTrue(AppStart.texts(ContactsFixture.open(picker("invite_email")).findViewById(R.id.tip)).contains("Invitar a un amigo"));
    }
}
