/*
 * Opens ContactDetailActivity by clicking a row on the contacts page that ContactsFixture builds,
 * and checks what its rows start, starring through FriendStore, adding an account through the
 * contacts editor, and closing on an unknown contact. openDetail asserts that the row click
 * targets the detail screen before it launches that intent. The account test acts out the contacts
 * app by writing the data row itself and returning RESULT_OK, after which both the detail screen
 * and the contacts page must show the new address.
 */
package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.EditText;

import com.elvotra.siju.nauta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** The contact detail screen, opened from a row of the contacts page. */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailActivityTest {

    /**
     * A new fixture for each test instance, which also supplies the app context and the contact
     * ids used below.
     */
    private final ContactsFixture fixture = new ContactsFixture();

    private Activity openDetail(MainTabsFragment tabs, String name) throws Exception {
        // The click goes to the row's description area, which is the part that opens the detail
        // screen.
        ContactsFixture.rowView(tabs, name, R.id.ll_description).performClick();
        Intent started = shadowOf(tabs.getActivity()).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), started.getComponent().getClassName());
        return ContactsFixture.open(started);
    }

    @Test
    public void detailShowsRowsThatDialComposeChatAndStar() throws Exception {
        Activity detail = openDetail(fixture.contactsPage(), "Berta Diaz");
        android.view.View root = detail.getWindow().getDecorView();
        java.util.List<String> texts = AppStart.texts(root);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Berta Diaz", "+5351234567",
                "MOBILE", "berta@nauta.cu", "berta@gmail.com", "Sin dirección")));
        // no photo: the avatar is the letter tile in the contact's colour
        assertTrue(((android.widget.ImageView) detail.findViewById(R.id.contact_image)).getDrawable()
                instanceof com.amulyakhare.textdrawable.TextDrawable);

        ContactsFixture.click(root, "+5351234567");
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The phone row dials, and does not call directly, using a tel: Uri of the shown number.
        assertEquals("tel:+5351234567", dial.getDataString());

        ContactsFixture.click(root, "berta@gmail.com");
        Intent compose = shadowOf(detail).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), compose.getComponent().getClassName());
        // An address other than the account row opens ComposeActivity with that address as the
        // first recipient.
        assertEquals("berta@gmail.com", compose.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // the account row is the contact's first address: it opens the chat with it
        ContactsFixture.click(root.findViewById(R.id.contact_siju_account_layout), "berta@nauta.cu");
        Intent chat = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("berta@nauta.cu", chat.getStringExtra("EMAIL"));

        assertFalse(FriendStore.newInstance(detail).isStarred(fixture.berta));
        detail.findViewById(R.id.action_favorite).performClick();
        assertTrue(FriendStore.newInstance(detail).isStarred(fixture.berta));
        detail.findViewById(R.id.action_favorite).performClick();
        // Each click flips the star, so two clicks return to the starting state.
        assertFalse(FriendStore.newInstance(detail).isStarred(fixture.berta));
    }

    @Test
    public void accountAddedInTheEditorShowsOnDetailAndContactsPage() throws Exception {
        // Dora is inserted with no email addresses, so her detail screen offers "Sin cuenta de
        // Siju".
        long dora = TestContactsProvider.insert(fixture.app, "Dora Gil", new String[0]);
        // Set before contactsPage() builds the page, which must list Dora for openDetail to find
        // her row.
        new UserSettings(fixture.app, SijuApplication.getInstance().getPrefs()).setContactsToShow(fixture.app, "0");
        MainTabsFragment tabs = fixture.contactsPage();
        Activity detail = openDetail(tabs, "Dora Gil");
        android.view.View root = detail.getWindow().getDecorView();
        assertTrue(AppStart.texts(root).contains("Sin cuenta de Siju"));

        ContactsFixture.click(root, "Sin cuenta de Siju");
        ProtectedDialog dialog = (ProtectedDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txt_email)).setText("dora@nauta.cu");
        dialog.findViewById(R.id.okButton).performClick();
        Intent edit = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The edit intent targets Dora's contact Uri, built from the id that insert returned.
        assertEquals("content://com.android.contacts/contacts/" + dora, edit.getDataString());
        ArrayList<ContentValues> rows = edit.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA);
        assertEquals("dora@nauta.cu", rows.get(0).getAsString(ContactsContract.CommonDataKinds.Email.ADDRESS));

        // the contacts app saves the row and returns
        ContentValues row = new ContentValues(rows.get(0));
        // The row is tied to Dora's raw contact id, so the provider files the new address under
        // her.
        row.put(ContactsContract.Data.RAW_CONTACT_ID, dora);
        fixture.app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
        // The result with RESULT_OK is what makes the detail screen reload the contact.
        shadowOf(detail).receiveResult(edit, Activity.RESULT_OK, null);
        ContactsFixture.idle();
        assertTrue(AppStart.texts(root.findViewById(R.id.contact_siju_account_layout)).contains("dora@nauta.cu"));
        // the refresh_contact broadcast redraws the contacts page's row
        assertTrue(AppStart.texts(tabs.getView()).toString(), AppStart.texts(tabs.getView()).contains("dora@nauta.cu"));
    }

    @Test
    public void firstScreenStarsItsOwnContactAfterASecondOneClosed() throws Exception {
        MainTabsFragment tabs = fixture.contactsPage();
        ContactsFixture.rowView(tabs, "Berta Diaz", R.id.ll_description).performClick();
        // Pause and stop leave Berta's screen alive but hidden, as if another screen covered it.
        ActivityController<ContactDetailActivity> first = Robolectric.buildActivity(ContactDetailActivity.class,
                shadowOf(tabs.getActivity()).getNextStartedActivity()).setup().pause().stop();
        // Carlos's screen opens on top, then Back closes it and Berta's screen is shown again.
        ContactsFixture.rowView(tabs, "Carlos Perez", R.id.ll_description).performClick();
        Robolectric.buildActivity(ContactDetailActivity.class, shadowOf(tabs.getActivity()).getNextStartedActivity())
                .setup().pause().stop().destroy();
        // Berta's screen comes back through restart and resume, not through a new create.
        first.restart().resume();
        first.get().findViewById(R.id.action_favorite).performClick();
        assertTrue(FriendStore.newInstance(first.get()).isStarred(fixture.berta));
        // The star must go to the contact of the screen that was clicked, not to the one opened
        // last.
        assertFalse(FriendStore.newInstance(first.get()).isStarred(fixture.carlos));
    }

    @Test
    public void unknownContactClosesTheScreen() throws Exception {
        // 999 is not one of the fixture's contact ids, so the screen has nothing to show and
        // finishes.
        Intent intent = new Intent(fixture.app, ContactDetailActivity.class).putExtra("USER", 999L);
        assertTrue(ContactsFixture.open(intent).isFinishing());
    }
}
