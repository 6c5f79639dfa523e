/*
 * Exercises the home screen's contacts page: each test reaches it through
 * ContactsFixture.contactsPage and finds a contact's row by the text it shows. A long press on a
 * row opens an options dialog. Its entries either start an activity, read back from the host
 * activity's started-intent queue, or change stored state such as the favourite flag and the block
 * list. The call, SMS and add buttons are checked against the intents they start, or against the
 * dialog shown when none can be built.
 */
package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotra.siju.nauta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The contacts page's options: the long-press menu, call and SMS buttons, and the add button. */
@RunWith(RobolectricTestRunner.class)
public class ContactsPageOptionsTest {

    /**
     * JUnit builds a new instance per test, so every test gets the provider's Berta and Carlos and
     * a stored account afresh.
     */
    private final ContactsFixture fixture = new ContactsFixture();
    /**
     * Assigned by each test once the page is up; option() reads it, so it must be set first.
     */
    private MainTabsFragment tabs;

    /** Long-presses the contact's row and taps the option. */
    private Intent option(String contact, String option) {
        // Long-pressing the row's description area opens the options dialog, and the option is
        // then clicked by its text in that dialog's window.
        ContactsFixture.rowView(tabs, contact, R.id.ll_description).performLongClick();
        ContactsFixture.idle();
        ContactsFixture.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), option);
        // Null when the option starts nothing, as for favourites or when a code must be asked for
        // first.
        return shadowOf(tabs.getActivity()).getNextStartedActivity();
    }

    /**
     * Fills a field of the latest dialog and confirms with its okButton; used for the transfer
     * code and for the add dialog's address.
     */
    private static void enter(int field, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.findViewById(R.id.okButton).performClick();
        ContactsFixture.idle();
    }

    @Test
    public void favouriteNewChatNewMailAndSendMoney() throws Exception {
        tabs = fixture.contactsPage();
        assertNull(option("Berta Diaz", "Añadir a favoritos"));
        assertTrue(Contact.getUserByEmail("berta@nauta.cu").isFavorite);

        Intent chat = option("Berta Diaz", "Nueva conversación");
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("berta@nauta.cu", chat.getStringExtra("EMAIL"));

        Intent compose = option("Berta Diaz", "Nuevo correo");
        assertEquals(ComposeActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals("berta@nauta.cu", compose.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // no transfer code stored: it is asked for, then the balance transfer USSD is dialled
        assertNull(option("Berta Diaz", "Enviar saldo"));
        enter(R.id.txt_code, "1234");
        Intent ussd = shadowOf(tabs.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, ussd.getAction());
        // The number in the dialled data is Berta's +5351234567 with the leading +53 dropped,
        // followed by the entered code 1234, with # written as %23.
        assertEquals("tel:*234*1*51234567*1234*%23", ussd.getDataString());
    }

    @Test
    public void blockAsksConfirmationThenUnblockRemovesEveryAddress() throws Exception {
        tabs = fixture.contactsPage();
        option("Berta Diaz", "Bloquear");
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Blocking asks first, with block_message_text; nothing is stored until the positive
        // button.
        assertEquals(fixture.app.getString(R.string.block_message_text), confirm.getContentView().getText().toString());
        assertEquals(0, BlackListEntry.count(BlackListEntry.class));
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming stores one entry per address, so two for Berta.
        assertEquals(2, BlackListEntry.count(BlackListEntry.class));

        // Unblocking needs no confirmation and removes every entry of hers.
        option("Berta Diaz", "Desbloquear");
        assertEquals(0, BlackListEntry.count(BlackListEntry.class));
    }

    @Test
    public void callAndSmsButtonsUseTheContactsCubanNumber() throws Exception {
        // Eva has only a +34 number; she is inserted before the page loads so her row is listed.
        TestContactsProvider.insert(fixture.app, "Eva Ruiz", new String[]{"eva@gmail.com"}, "+34600111222");
        tabs = fixture.contactsPage();
        ContactsFixture.rowView(tabs, "Berta Diaz", R.id.call).performClick();
        Intent call = shadowOf(tabs.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // +5351234567 is called as 51234567; the SMS button uses the same number under smsto.
        assertEquals("tel:51234567", call.getDataString());
        ContactsFixture.rowView(tabs, "Berta Diaz", R.id.sms).performClick();
        Intent sms = shadowOf(tabs.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("smsto:51234567", sms.getDataString());

        ContactsFixture.rowView(tabs, "Eva Ruiz", R.id.call).performClick();
        ContactsFixture.idle();
        // With no Cuban number nothing is started and the contact_not_have_numbers dialog appears
        // instead.
        assertNull(shadowOf(tabs.getActivity()).getNextStartedActivity());
        assertEquals(fixture.app.getString(R.string.contact_not_have_numbers),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    @Test
    public void addButtonRefusesMalformedAddressAndOpensTheContactsApp() throws Exception {
        tabs = fixture.contactsPage();
        tabs.getView().findViewById(R.id.fab_new).performClick();
        // "pepe@" fails validation: the dialog stays open with the example hint and starts
        // nothing.
        enter(R.id.txt_email, "pepe@");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppStart.texts(dialog.getWindow().getDecorView()).contains(
                "Debes escribir una dirección de correo válida. Ejemplo: nombre@correo.example"));
        assertNull(shadowOf(tabs.getActivity()).getNextStartedActivity());

        ((EditText) dialog.findViewById(R.id.txt_email)).setText("pepe@nauta.cu");
        dialog.findViewById(R.id.okButton).performClick();
        // A valid address starts SHOW_OR_CREATE_CONTACT with a mailto URI for it, and the dialog
        // closes.
        Intent insert = shadowOf(tabs.getActivity()).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, insert.getAction());
        assertEquals("mailto", insert.getData().getScheme());
        assertEquals("pepe@nauta.cu", insert.getData().getSchemeSpecificPart());
        assertFalse(dialog.isShowing());
    }
}
