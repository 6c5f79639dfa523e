/*
 * Tests the home screen the app opens at start when an account is stored and the session is open.
 * Each test saves its records (contacts, rooms, chat messages, mails) or settings before start()
 * launches the app, then reads what the screen shows through RecyclerView rows, ViewPager
 * fragments found by their tag and badge fields read by reflection. Changes are pushed through the
 * paths the app itself uses, such as saved messages handed to MessagingController, broadcasts,
 * settings edits, menu clicks and permission and activity results. settle and select alternate
 * real sleeps with main-looper idling so that background loads finish before each check.
 */
package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elvotra.siju.nauta.R;

import androidx.test.platform.app.InstrumentationRegistry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home screen (BlackListScreen = MainActivity2) reached from the app's start with a stored account. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void chatsPageListsConversationsAndMovesAnIncomingOneToTop() throws Exception {
        // Marked favorite and saved; the test expects it on row 0 together with the assistant
        // entry.
        Contact fav = new Contact(null, "Luis", "", "luis@nauta.cu", false, false);
        fav.isFavorite = true;
        fav.save();
        // Its generated id is used as the room id of the chat messages below.
        ChatRoom room = new ChatRoom("Familia", "bob@nauta.cu,eva@nauta.cu", "", "c1", "ana@nauta.cu");
        room.save();
        // Times 1000 and 2000 make the direct message from bob (room id 0) the newer one, so it
        // comes before the room.
        chat("eva@nauta.cu", room.getId(), "cena a las 8", 1000L);
        chat("bob@nauta.cu", 0L, "hola bob", 2000L);

        Activity home = start();
        assertEquals(BlackListScreen.class, home.getClass());
        RecyclerView list = home.findViewById(R.id.conversations_list);
        assertTrue(row(list, 0).containsAll(Arrays.asList("Asistente", "Luis")));
        // Newest first, each row with its last message and its unread count.
        assertEquals(Arrays.asList("bob@nauta.cu", "hola bob", "00:00", "1"), row(list, 1));
        assertEquals(Arrays.asList("Familia", "cena a las 8", "00:00", "1"), row(list, 2));

        // A new room message with time 4000, newer than bob's, handed to the controller as a saved
        // message would be.
        Message2 incoming = new Message2(null, false, "ya llegue", "eva@nauta.cu", 3, 1, 4000L, "", "u4", 0, 0, room.getId(), false);
        MessagingController.getInstance(app).onMessageSaved(new UserSettings(app, SijuApplication.getInstance().getPrefs()), incoming, null, false);
        settle();
        // The room moves up to row 1 with its unread count raised from 1 to 2, pushing bob down to
        // row 2.
        assertEquals(Arrays.asList("Familia", "ya llegue", "00:00", "2"), row(list, 1));
        assertEquals("bob@nauta.cu", row(list, 2).get(0));
    }

    @Test
    public void groupsAndContactsPages() throws Exception {
        // The abandoned room below must not be listed, so only this one is counted.
        new ChatRoom("Familia", "bob@nauta.cu,eva@nauta.cu", "", "c1", "ana@nauta.cu").save();
        ChatRoom left = new ChatRoom("Antiguo", "eva@nauta.cu", "", "c2", "ana@nauta.cu");
        left.setAbandonate(true);
        left.save();
        // Two contacts with an e-mail address and one with only a phone number, which lets the
        // three settings show different lists.
        TestContactsProvider.install();
        TestContactsProvider.insert(app, "Nena", new String[]{"nena@nauta.cu"});
        TestContactsProvider.insert(app, "Pepe", new String[]{"pepe@gmail.com"});
        TestContactsProvider.insert(app, "Tia", new String[0], "+5351234567");
        // Granted before the launch so the contacts page can read the provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        Activity home = start();
        RecyclerView rooms = home.findViewById(R.id.rooms_list);
        assertEquals(1, rooms.getAdapter().getItemCount());
        assertEquals("Familia", row(rooms, 0).get(0));

        home.findViewById(R.id.btn_contact).performClick();
        settle();
        // With the starting settings only the two contacts that have an e-mail are listed.
        assertEquals(Arrays.asList("Nena", "Pepe"), contactNames(home));

        // Only the app's own domains (setting "contactsToShow" = 1), then every contact (0).
        new UserSettings(app, SijuApplication.getInstance().getPrefs()).setContactsToShow(app, app.getString(R.string.general_settings_contacts_show_entries_only_siju));
        settle();
        assertEquals(Arrays.asList("Nena"), contactNames(home));
        // Here only the raw preference is written, so the setting_edit broadcast is what makes the
        // screen reload.
        SettingsActivity.GeneralSettingsFragment.putStringPref(app, "contactsToShowKey", "0");
        app.sendBroadcast(new Intent("com.elvotra.siju.nauta.actions.setting_edit"));
        settle();
        assertEquals(Arrays.asList("Nena", "Pepe", "Tia"), contactNames(home));
    }

    @Test
    public void mailPageListsFoldersWithBadges() throws Exception {
        // Turned on before the launch so the mail page is shown.
        SettingsActivity.GeneralSettingsFragment.putBooleanPref(app, "activateEmailKey", true);
        // Folder 1 is the inbox; folders 2 and 3 both show in the sent list, 4 is drafts, and a
        // deleted mail appears only in the trash.
        mail("uno@nauta.cu", "Factura", 1, false, false);
        mail("dos@nauta.cu", "Reunion", 1, true, false);
        mail("ana@nauta.cu", "Enviado", 3, true, false);
        mail("ana@nauta.cu", "En cola", 2, true, false);
        EmailMessage draft = mail("ana@nauta.cu", "Borrador", 4, true, false);
        draft.setDraft(true);
        draft.save();
        mail("tres@nauta.cu", "Viejo", 1, true, true);

        Activity home = start();
        select(home, 1);
        EmailListFragment page = page(home, 1);
        // Every mail has the same time, so the expected order, Reunion before Factura, is the
        // reverse of the order they were saved.
        assertEquals(Arrays.asList("Reunion", "Factura"), subjects(page));
        assertTrue(row(page.emailList, 1).contains("Factura"));
        // Only Factura is unseen in the inbox, so the inbox badge is 1.
        assertEquals(1, badge(page.inboxShowcase));
        assertEquals(1, badge(page.sendShowcase));
        // After a pause and resume of the home screen a new mail is listed once.
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(home);
        host.callActivityOnResume(home);
        settle();
        // Delivered through the receiver's new-mail path, and expected at the top.
        new EventBroadcastReceiver().sendNewEmail(app, mail("cuatro@nauta.cu", "Nuevo", 1, false, false));
        settle();
        assertEquals(Arrays.asList("Nuevo", "Reunion", "Factura"), subjects(page));

        // Each folder button is clicked in turn and its list captured; trash is last, so the title
        // checked afterwards is the trash one.
        int[][] folders = {{R.id.btn_send}, {R.id.btn_draft}, {R.id.btn_trash}};
        List<List<String>> seen = new ArrayList<>();
        for (int[] folder : folders) {
            home.findViewById(folder[0]).performClick();
            settle();
            seen.add(subjects(page));
        }
        assertEquals(Arrays.asList(Arrays.asList("En cola", "Enviado"), Arrays.asList("Borrador"), Arrays.asList("Viejo")), seen);
        assertEquals("PAPELERA", ((TextView) home.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void dashboardPageShowsProfileHeader() throws Exception {
        // Set before the launch so the header reads it.
        new UserSettings(app, SijuApplication.getInstance().getPrefs()).setDisplayName(app, "Ana Maria");
        Activity home = start();
        select(home, 2);
        assertEquals("Ana Maria", ((TextView) home.findViewById(R.id.profile_name)).getText().toString());
        TextView email = home.findViewById(R.id.profile_email);
        assertEquals("ana@nauta.cu", email.getText().toString());
        assertTrue(email.isShown());
        assertNotNull(home.findViewById(R.id.ico_avatar));
    }

    @Test
    public void menuOpensSettingsAndProfile() throws Exception {
        Activity home = start();
        // Each item must be handled and must start one activity, recorded as class name and
        // action.
        int[] items = {R.id.action_settings, R.id.action_settings_chats, R.id.action_settings_email, R.id.action_profile};
        List<String> opened = new ArrayList<>();
        for (int item : items) {
            assertTrue(shadowOf(home).clickMenuItem(item));
            Intent next = shadowOf(home).getNextStartedActivity();
            // The package prefix is stripped so that only the class, a colon and the action (null
            // when none) are compared.
            opened.add(next.getComponent().getClassName().replace("com.elvotra.siju", "") + ":" + next.getAction());
            // Each started screen is opened too, and must not finish right away.
            assertFalse(AppStart.open(next).isFinishing());
        }
        assertEquals(Arrays.asList(".SettingsActivity:null", ".SettingsActivity:ajustes_chats",
                ".SettingsActivity:settings_email", ".ProfileActivity:null"), opened);
    }

    @Test
    public void viewEmailActionOpensTheReader() throws Exception {
        EmailMessage mail = mail("uno@nauta.cu", "Factura", 1, false, false);
        start();
        // The view_email action with the mail's id as EMAIL_SELECT, as a notification of a new
        // mail would send it.
        Intent intent = new Intent(app, MainActivity2.class).setAction("com.elvotra.siju.nauta.actions.view_email")
                .putExtra("EMAIL_SELECT", mail.getId());
        // The reader is the screen the home screen started in answer to the intent.
        Activity reader = AppStart.follow(AppStart.open(intent));
        assertEquals(EmailMessageActivity.class, reader.getClass());
        assertEquals((long) mail.getId(), reader.getIntent().getLongExtra("EMAIL_SELECT", 0));
        // A recreated home screen (rotation, restore) does not open the mail again.
        org.robolectric.android.controller.ActivityController<MainActivity2> home = org.robolectric.Robolectric.buildActivity(MainActivity2.class, intent).setup();
        assertNotNull(shadowOf(home.get()).getNextStartedActivity());
        assertEquals(null, shadowOf(home.recreate().get()).getNextStartedActivity());
    }

    @Test
    public void colourCameraAndPermissionResultsReachTheDashboard() throws Exception {
        Activity home = start();
        select(home, 2);
        MainActivity2 host = (MainActivity2) home;
        // The dialog argument is null; only the colour is used, and it is stored as the user's
        // colour.
        host.onColorSelection(null, 0xff00ff00);
        assertEquals(0xff00ff00, new UserSettings(app, SijuApplication.getInstance().getPrefs()).getColor());

        // The storage answer (request 4) reaches the dashboard, which opens the camera (request 3);
        // the camera's picture becomes the avatar.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 4 with grant result 0, which is PackageManager.PERMISSION_GRANTED; the
        // camera permissions were granted just before.
        host.onRequestPermissionsResult(4, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0});
        Intent camera = shadowOf(home).getNextStartedActivity();
        assertEquals(com.elvotra.siju.Camera.CaptureActivity.class.getName(), camera.getComponent().getClassName());
        // The camera's answer carries the picture paths under UPLOAD_MODEL; this one path is
        // expected to become the avatar preference.
        Intent photo = new Intent().putStringArrayListExtra("UPLOAD_MODEL", new ArrayList<>(Arrays.asList("/tmp/a.jpg")));
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, photo);
        assertEquals("/tmp/a.jpg", SettingsActivity.GeneralSettingsFragment.getStringPref(app, SettingsActivity.getKeyavatar()));
    }

    @Test
    public void shownPageReloadsAndStripFollowsConnection() throws Exception {
        Activity home = start();
        // Saved after the launch with no event, so only the reload on switching pages away and
        // back can show it.
        chat("bob@nauta.cu", 0L, "sin aviso", 1000L);
        select(home, 1);
        select(home, 0);
        assertEquals("sin aviso", row(home.<RecyclerView>findViewById(R.id.conversations_list), 1).get(1));

        View strip = page(home, 0).getView().findViewById(R.id.status_conexion);
        // Status 0 shows the connection strip; the connection-changed event hides it again.
        app.sendBroadcast(new Intent("com.elvotra.siju.nauta.actions.notifyConection").putExtra(AboutTheme.ExtraKeys.CONNECTION_STATUS, 0));
        settle();
        assertEquals(View.VISIBLE, strip.getVisibility());
        new EventBroadcastReceiver().sendConnectionChanged(app);
        settle();
        assertEquals(View.GONE, strip.getVisibility());
    }

    // --- helpers ---

    /** Lets the background loads and the main looper's work run. */
    private static void settle() throws InterruptedException {
        // 25 rounds of a 20 ms sleep and a 500 ms idle: about half a second of real time for
        // background threads and 12.5 s of looper clock.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private static Message2 chat(String from, Long roomId, String text, long time) {
        // The sender and the time joined form the message's unique id, so each call gets a
        // distinct id as long as the time differs.
        Message2 m = new Message2(null, false, text, from, 3, 1, time, "", from + time, 0, 0, roomId, false);
        m.save();
        return m;
    }

    private static EmailMessage mail(String from, String subject, int folder, boolean seen, boolean deleted) {
        // Every mail gets the same time, 1000, and the account as recipient; folder, seen and
        // deleted are the test's choice.
        EmailMessage m = new EmailMessage(from, subject, 1000L, 1L, 0, "", "ana@nauta.cu", "", "", 10);
        m.setFolder(folder);
        m.setSeen(seen);
        m.setDeleted(deleted);
        m.save();
        return m;
    }

    /** A stored account with an open session: the start goes to the home screen. */
    private Activity start() throws Exception {
        // With the account stored, AppStart.launch is expected to land on the home screen.
        AppStart.storeAccount("ana@nauta.cu", "secreto");
        return AppStart.launch();
    }

    private static void select(Activity home, int page) throws Exception {
        TabLayout tabs = home.findViewById(R.id.tabs_main);
        tabs.getTabAt(page).select();
        settle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(Activity home, int position) {
        // The tag FragmentPagerAdapter gives its fragments, which matches the position only while
        // the adapter's item ids are the positions.
        return (T) ((AppCompatActivity) home).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager_main + ":" + position);
    }

    private static List<String> row(RecyclerView list, int position) {
        // Only laid-out rows have a view holder; for any other position the call returns null.
        return AppStart.texts(list.findViewHolderForAdapterPosition(position).itemView);
    }

    private static List<String> contactNames(Activity home) {
        RecyclerView list = home.findViewById(R.id.contact_list);
        List<String> names = new ArrayList<>();
        // Starts at position 1: position 0 is left out and the contact names begin at position 1.
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            names.add(row(list, i).get(0));
        }
        return names;
    }

    private static List<String> subjects(EmailListFragment page) {
        List<String> out = new ArrayList<>();
        // getheader is the subject, as the mails saved by mail() show.
        for (EmailMessage m : page.emails) out.add(m.getheader());
        return out;
    }

    private static int badge(Object badge) throws Exception {
        // getDeclaredField only sees fields declared on the badge's own class, not on a
        // superclass.
        java.lang.reflect.Field number = badge.getClass().getDeclaredField("badgeNumber");
        java.lang.reflect.Field hidden = badge.getClass().getDeclaredField("hidden");
        number.setAccessible(true);
        hidden.setAccessible(true);
        // A hidden badge counts as 0, whatever number it holds.
        return hidden.getBoolean(badge) ? 0 : number.getInt(badge);
    }
}
