/*
 * Robolectric tests of the blacklist screen, which is backed by BlackListEntry records. Entries
 * saved before the screen opens must be listed. The add dialog must reject an invalid address and
 * a duplicate and store a new one. The trash icon must offer unblocking, which deletes only the
 * exact address. The helpers drive the UI by visible text through ContactsFixture and idle its
 * loopers after each action.
 */
package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.elvotra.siju.nauta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The blacklist screen that Settings opens. */
@RunWith(RobolectricTestRunner.class)
public class BlackListActivityTest {

    /**
     * Provides the application context and the shared open, click and idle helpers.
     */
    private final ContactsFixture fixture = new ContactsFixture();

    @Test
    public void listsAddsAndUnblocks() throws Exception {
        // Dated five minutes ago; its row must show blocked.dateTime as the entry's own
        // timeSeparatorStyle formats it.
        BlackListEntry blocked = new BlackListEntry(System.currentTimeMillis() - 5 * 60000, 0L, "carlos@nauta.cu");
        blocked.save();
        Activity screen = ContactsFixture.open(new Intent(fixture.app, BlackListActivity.class));
        View root = screen.getWindow().getDecorView();
        assertTrue(AppStart.texts(root).containsAll(java.util.Arrays.asList("carlos@nauta.cu",
                blocked.timeSeparatorStyle(blocked.dateTime, screen))));

        // An incomplete address leaves the entry_valid_email message in the dialog and saves
        // nothing.
        add(root, "eva@");
        assertTrue(AppStart.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(fixture.app.getString(R.string.entry_valid_email)));
        add(root, "eva@gmail.com");
        assertTrue(AppStart.texts(root).contains("eva@gmail.com"));
        assertEquals(1, BlackListEntry.find(BlackListEntry.class, "email = ?", "eva@gmail.com").size());
        add(root, "carlos@nauta.cu");
        // An address that is already listed gives a toast and no second record.
        assertEquals(fixture.app.getString(R.string.is_in_black_list), ShadowToast.getTextOfLatestToast());
        // Two records after three adds: the entry saved before the screen opened plus the valid
        // new one, so the invalid add and the duplicate stored nothing.
        assertEquals(2, BlackListEntry.count(BlackListEntry.class));

        // the row's trash icon offers only the unblocking
        trash(screen, "carlos@nauta.cu");
        View options = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The options dialog offers no new conversation, only unblocking.
        assertFalse(AppStart.texts(options).contains("Nueva conversación"));
        // After unblocking, the record is gone, the row leaves the list and the other entry stays.
        ContactsFixture.click(options, "Desbloquear");
        assertEquals(0, BlackListEntry.find(BlackListEntry.class, "email = ?", "carlos@nauta.cu").size());
        assertFalse(AppStart.texts(root).contains("carlos@nauta.cu"));
        assertTrue(AppStart.texts(root).contains("eva@gmail.com"));
    }

    @Test
    public void unblockingAnAddressLeavesTheContactWhoseAddressContainsItBlocked() throws Exception {
        new BlackListEntry(1L, 0L, "berta@nauta.cu").save();
        new BlackListEntry(1L, 0L, "rta@nauta.cu").save();
        Activity screen = ContactsFixture.open(new Intent(fixture.app, BlackListActivity.class));
        trash(screen, "rta@nauta.cu");
        ContactsFixture.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Desbloquear");
        assertEquals(0, BlackListEntry.find(BlackListEntry.class, "email = ?", "rta@nauta.cu").size());
        assertEquals(1, BlackListEntry.find(BlackListEntry.class, "email = ?", "berta@nauta.cu").size());
    }

    /** Taps the trash icon of the address's row. */
    private static void trash(Activity screen, String email) {
        android.support.v7.widget.RecyclerView list = screen.findViewById(R.id.black_list);
        // Scans only the rows attached to the RecyclerView, and every row listing the address is
        // clicked; if no row matches, nothing is clicked.
        for (int i = 0; i < list.getChildCount(); i++)
            if (AppStart.texts(list.getChildAt(i)).contains(email)) list.getChildAt(i).findViewById(R.id.icon_status).performClick();
        // Idling lets the options dialog show before the caller reads the latest dialog.
        ContactsFixture.idle();
    }

    /** The add button's dialog, with the address typed and confirmed. */
    private static void add(View root, String email) {
        ContactsFixture.click(root, "Añadir a la lista negra");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txt_email)).setText(email);
        // Idling after OK lets the save, the list refresh or the toast happen before the caller
        // asserts.
        dialog.findViewById(R.id.okButton).performClick();
        ContactsFixture.idle();
    }
}
