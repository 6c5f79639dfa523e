/*
 * Opens SettingsActivity the way the home screen's menu does and drives its preference rows,
 * dialogs and pickers. The tests then check the stored prefs, the summaries, broadcasts, started
 * services and activities, and the mail server's state. Every test starts with fresh prefs and a
 * stored account, so launching the app lands on the home screen. open stores the controller in the
 * settings field so a test can reach the new instance after the screen is recreated. click finds a
 * row by its Preference object in the list adapter, and choose, pickRingtone, setTime and
 * enterCode build on it.
 */
package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotra.siju.nauta.R;
import com.icegreen.greenmail.util.GreenMailUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * SettingsActivity as the home screen's menu opens it: the general list (no action), the messages
 * screen ("ajustes_chats") and the mail screen ("settings_email"), with their sub-screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Mail server for the tests that need an account with a real inbox, such as do-not-disturb and
     * deleting the server inbox.
     */
    @Rule
    public final MailServer mail = new MailServer();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open; the screen is read through settings.get() after a recreate, because the old
     * instance is destroyed.
     */
    private ActivityController<SettingsActivity> settings;

    @Before
    public void account() {
        RegistrationTest.freshPrefs();
        // A stored account makes AppStart.launch land on BlackListScreen, which fromHome asserts.
        AppStart.storeAccount("ana@nauta.cu", "secreto");
    }

    @Test
    public void themeAndLanguageRecreateTheScreenAndOtherScreensFollow() throws Exception {
        SettingsActivity general = open(null);
        // Entry 1 stores AppThemeBlack and recreates the screen, so the old instance is destroyed
        // and settings.get() is the new one.
        choose(general, "themeKey", 1);
        assertEquals("AppThemeBlack", pref("themeKey"));
        assertTrue(general.isDestroyed());
        assertEquals(color(R.color.colorPrimaryBlack), primary(settings.get()));
        // A screen opened afterwards picks up the black primary colour too.
        assertEquals(color(R.color.colorPrimaryBlack), primary(AppStart.open(new Intent(app, AboutActivity.class))));

        // Entry 1 of the language list applies the "en" locale.
        choose(settings.get(), "languageKey", 1);
        assertEquals("en", settings.get().getResources().getConfiguration().locale.getLanguage());
        // The language picked, not the one stored before it, is applied before the screen is rebuilt.
        SettingsActivity shown = settings.get();
        click(shown, "languageKey");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        while (pref("languageKey").equals("en")) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("es", shown.getResources().getConfiguration().locale.getLanguage());
        // Lets the remaining tasks run, including the rebuild.
        idle();
    }

    @Test
    public void contactsToShowIsStoredShownAndAnnounced() throws Exception {
        SettingsActivity general = open(null);
        // Clears earlier broadcasts so announced() sees only what this change sends.
        shadowOf(app).clearBroadcastIntents();
        choose(general, "contactsToShowKey", 0);
        assertEquals(0, new UserSettings(app, SijuApplication.getInstance().getPrefs()).getContactsToShow());
        assertEquals("Todos los contactos", preference(general, "contactsToShowKey").getSummary());
        // The change is announced with the broadcast whose action is MainActivity.actionPCH().
        assertTrue(announced());
    }

    @Test
    public void blackListAndVersionOpenTheirScreens() throws Exception {
        SettingsActivity general = open(null);
        click(general, "blackListKey");
        assertEquals(BlackListActivity.class.getName(), shadowOf(general).getNextStartedActivity().getComponent().getClassName());
        click(general, "versionKey");
        assertEquals(AboutActivity.class.getName(), shadowOf(general).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void doNotDisturbWindowCoveringNowStopsTheMailService() throws Exception {
        mail.account("ana@nauta.cu", "secreto");
        // One mail in the inbox lets the test check afterwards that the monitor never marked it.
        mail.greenMail.getUserManager().getUser("ana@nauta.cu").deliver(GreenMailUtil.createTextEmail(
                "ana@nauta.cu", "eva@nauta.cu", "hola", "hola", mail.greenMail.getSmtp().getServerSetup()));
        SettingsActivity general = open(null);
        click(general, "notdisturbKey");
        // The window runs from one hour before the current hour to two hours after, wrapping
        // modulo 24. For example, at hour 0 it runs from 23 to 2, so now is always inside it.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        setTime(general, "startDisturbKey", (hour + 23) % 24);
        setTime(general, "endDisturbKey", (hour + 2) % 24);
        // Times are stored as hour, colon and unpadded minute, for example "23:0".
        assertEquals((hour + 23) % 24 + ":0", pref("startDisturbKey"));
        assertEquals((hour + 2) % 24 + ":0", pref("endDisturbKey"));

        shadowOf(app).clearBroadcastIntents();
        org.robolectric.shadows.ShadowTrafficStats.setTotalRxBytes(1);
        // The boot broadcast is expected to start MailMonitorService; the intent it started is
        // picked up below.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        org.robolectric.android.controller.ServiceController<MailMonitorService> monitor =
                Robolectric.buildService(MailMonitorService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        try {
            RegistrationTest.waitUntil(() -> saveModeBroadcast() != null);
            // The save-mode broadcast must carry SAVE_MODE true.
            assertTrue(saveModeBroadcast().getBooleanExtra(AboutTheme.ExtraKeys.SAVE_MODE, false));
            // The monitor's tick reports its decision; inside the window it opens no IMAP session.
            RegistrationTest.waitUntil(() -> org.robolectric.shadows.ShadowLog.getLogsForTag("Monitor").stream()
                    .anyMatch(log -> log.msg.contains("ModeActive true")));
            // The inbox mail must not carry reviewFlag.
            assertFalse(inboxMail().getFlags().contains(MailMonitorService.reviewFlag));
        } finally {
            // Destroyed in finally so the monitor stops even when an assertion fails.
            monitor.destroy();
        }
    }

    @Test
    public void liteModeAsksConfirmationToTurnOnAndResetsTheMailMonitor() throws Exception {
        SettingsActivity general = open(null);
        // Without this, the service start made by the home screen would be taken for the one under
        // test.
        shadowOf(app).clearStartedServices(); // the home screen's own start of the monitor
        click(general, "sijuLiteKey");
        // The first tap leaves activateSijuLiteKey false with no dialog and still restarts the
        // monitor with action_reset_idle.
        assertFalse(SettingsActivity.GeneralSettingsFragment.getBooleanPref(app, "activateSijuLiteKey"));
        assertEquals("com.elvotra.siju.nauta.actions.action_reset_idle", shadowOf(app).getNextStartedService().getAction());

        click(general, "sijuLiteKey");
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Declining the confirmation changes nothing and starts no service.
        confirm.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(SettingsActivity.GeneralSettingsFragment.getBooleanPref(app, "activateSijuLiteKey"));
        assertNull(shadowOf(app).getNextStartedService());

        click(general, "sijuLiteKey");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(new UserSettings(app, SijuApplication.getInstance().getPrefs()).isSijuLiteActive());
        assertEquals(app.getString(R.string.active), preference(general, "sijuLiteKey").getSummary());
        assertEquals("com.elvotra.siju.nauta.actions.action_reset_idle", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void deleteServerInboxExpungesEveryMail() throws Exception {
        mail.account("ana@nauta.cu", "secreto");
        for (String subject : new String[]{"uno", "dos"}) {
            mail.greenMail.getUserManager().getUser("ana@nauta.cu").deliver(GreenMailUtil.createTextEmail(
                    "ana@nauta.cu", "eva@nauta.cu", subject, subject, mail.greenMail.getSmtp().getServerSetup()));
        }
        SettingsActivity general = open(null);
        // The row asks for confirmation first; the test then waits for the success text in
        // whichever dialog is shown last.
        click(general, "deleteMessagesKey");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        RegistrationTest.waitUntil(() -> AppStart.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(app.getString(R.string.delete_inbox_message_sucess)));
        // Both delivered mails must be gone from the server inbox.
        assertEquals(0, mail.greenMail.getManagers().getImapHostManager()
                .getInbox(mail.greenMail.getUserManager().getUser("ana@nauta.cu")).getMessageCount());
    }

    @Test
    public void balanceCodesAreDialledOnceCallPermissionIsGranted() throws Exception {
        SettingsActivity general = open(null);
        click(general, "consultBolsaKey");
        ShadowActivity.PermissionsRequest asked = shadowOf(general).getLastRequestedPermission();
        // Dialling waits for the CALL_PHONE request with code 5; a denied result starts no call.
        assertEquals(5, asked.requestCode);
        shadowOf(general).clearNextStartedActivities();
        general.onRequestPermissionsResult(5, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(general).getNextStartedActivity());

        // The permission is granted in the shadow application as well as in the result.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        general.onRequestPermissionsResult(5, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Uri.decode undoes the encoding of "#" in the tel: data string.
        assertCall(shadowOf(general).getNextStartedActivity(), "*222*328#");
        click(general, "addBolsaKey");
        // With the permission already granted, addBolsaKey dials at once.
        assertCall(shadowOf(general).getNextStartedActivity(), "*133*1*2#");
    }

    @Test
    public void dataUsageCountsStoredMessagesAndMails() throws Exception {
        // One sent message and two received ones, whose types 2 and 6 are expected to add one
        // picture and one audio; this gives 1 sent, 2 received and 3 in total.
        storeMessage(true, 1);
        storeMessage(false, 2);
        storeMessage(false, 6);
        // Folders 1, 1, 3 and 5 give 2 mails in the inbox count and 4 in the total.
        for (int folder : new int[]{1, 1, 3, 5}) {
            EmailMessage email = new EmailMessage("eva@nauta.cu", "hola", 1000L, 1L, 0, "", "ana@nauta.cu", "", "", 10);
            email.setFolder(folder);
            email.save();
        }
        SettingsActivity general = open(null);
        click(general, "dataKey");
        // The counts are filled in asynchronously, so the test waits for the last summary to
        // appear.
        RegistrationTest.waitUntil(() -> preference(general, "emailTotalKey").getSummary() != null);
        String messages = " " + app.getString(R.string.messages);
        assertEquals("1" + messages, preference(general, "chatSentKey").getSummary());
        assertEquals("2" + messages, preference(general, "chatRecivedKey").getSummary());
        assertEquals("3" + messages, preference(general, "totalKey").getSummary());
        assertEquals("1 " + app.getString(R.string.picture_transmited), preference(general, "totalImageKey").getSummary());
        assertEquals("1 " + app.getString(R.string.audios_transmited), preference(general, "totalAudioKey").getSummary());
        assertEquals("2" + messages, preference(general, "emailInboxKey").getSummary());
        assertEquals("4" + messages, preference(general, "emailTotalKey").getSummary());
        // Recreated on this screen, the restored screen and its count do not crash the new one.
        settings.recreate();
        Thread.sleep(500);
        idle();
    }

    @Test
    public void messageSoundsAndVibration() throws Exception {
        SettingsActivity chats = open("ajustes_chats");
        // The first tap turns vibration off and the second turns it back on; turning it on
        // vibrates for 1000 ms.
        click(chats, SettingsActivity.getKeyVibracion());
        assertFalse(new UserSettings(app, SijuApplication.getInstance().getPrefs()).isVibrate());
        click(chats, SettingsActivity.getKeyVibracion());
        assertTrue(new UserSettings(app, SijuApplication.getInstance().getPrefs()).isVibrate());
        assertEquals(1000, shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.os.Vibrator.class)).getMilliseconds());

        // The default alarm URI stands in for whatever the picker would return, for both the error
        // sound and the message sound.
        Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        pickRingtone(chats, "soundErrorKey", tone);
        pickRingtone(chats, SettingsActivity.getKeySonido(), tone);
        UserSettings user = new UserSettings(app, SijuApplication.getInstance().getPrefs());
        assertEquals(tone.toString(), user.getErrorSound());
        assertEquals(tone.toString(), user.getSound());
    }

    @Test
    public void lockCodeIsSetThenChangedOnlyWithTheOldCode() throws Exception {
        SettingsActivity chats = open("ajustes_chats");
        click(chats, "protectMessagesKey");
        // With no code stored yet, the first dialog takes the new code directly.
        enterCode("1234");
        assertEquals("1234", pref(SettingsActivity.getKeyMessageCodeProtect()));

        click(chats, "protectMessagesKey");
        // Once a code exists, the dialog first asks for the old one; a wrong code keeps it open
        // with an error on txt_code and leaves the stored code unchanged.
        ProtectedDialog askOld = enterCode("9999");
        assertTrue(askOld.isShowing());
        assertEquals(app.getString(R.string.invalid_code), ((EditText) askOld.findViewById(R.id.txt_code)).getError().toString());
        assertEquals("1234", pref(SettingsActivity.getKeyMessageCodeProtect()));

        // The right old code closes that dialog and opens a new one for the new code, which the
        // next call fills in.
        enterCode("1234");
        assertFalse(askOld.isShowing());
        enterCode("5678");
        assertEquals("5678", pref(SettingsActivity.getKeyMessageCodeProtect()));
        assertTrue(MainActivity.verifyMessageCode(app, "5678"));
    }

    @Test
    public void textSizeIsPickedBetween15And25() throws Exception {
        SettingsActivity chats = open("ajustes_chats");
        // The summary shows 17 before any choice, and the picker's range is 15 to 25.
        assertEquals("17", preference(chats, "sizeTextPreferenceKey").getSummary());
        click(chats, "sizeTextPreferenceKey");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        CustomNumberPicker picker = dialog.getCustomView().findViewById(R.id.numberPicker);
        assertEquals(15, picker.getMinValue());
        assertEquals(25, picker.getMaxValue());
        assertEquals(17, picker.getValue());
        picker.setValue(22);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("22", pref("textSizeMessagesKey"));
        assertEquals("22", preference(chats, "sizeTextPreferenceKey").getSummary());
    }

    @Test
    public void mailSettingsFeedTheAccount() throws Exception {
        SettingsActivity email = open("settings_email");
        shadowOf(app).clearBroadcastIntents();
        // Entry 3 of delete_policy maps to MARK_AS_READ, and entry 1 of account_autodownload_size
        // maps to 32768.
        choose(email, "delete_policy", 3);
        choose(email, "account_autodownload_size", 1);
        // These two taps turn mail and the mail-list preview off.
        click(email, "activateEmailKey");
        click(email, "activatePreviewEmailListKey");
        Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        pickRingtone(email, "sonidoMailKey", tone);
        pickRingtone(email, "soundErrorEmailKey", tone);

        UserSettings user = new UserSettings(app, SijuApplication.getInstance().getPrefs());
        assertEquals(UserSettings.DeletePolicy.MARK_AS_READ, user.getDeletePolicy());
        assertEquals("Al marcar como leído", preference(email, "delete_policy").getSummary());
        assertEquals(32768, user.getAutoDownloadSize());
        assertFalse(user.isEmailActive());
        assertFalse(user.isPreviewEmailList());
        assertEquals(tone.toString(), user.getMailSound());
        assertEquals(tone.toString(), user.getErrorEmailSound());
        assertTrue(announced());
    }

    /** From the app's start (a stored account: the home screen) through the menu item for the action. */
    private SettingsActivity open(String action) throws Exception {
        // A null action selects the general settings item, "ajustes_chats" the messages item, and
        // any other action the mail item.
        settings = fromHome(action == null ? R.id.action_settings
                : action.equals("ajustes_chats") ? R.id.action_settings_chats : R.id.action_settings_email);
        // The opened screen's intent action must match the one asked for, with null for the
        // general list.
        assertEquals(action, settings.get().getIntent().getAction());
        return settings.get();
    }

    static ActivityController<SettingsActivity> fromHome(int menuItem) throws Exception {
        Activity home = AppStart.launch();
        assertEquals(BlackListScreen.class, home.getClass());
        assertTrue(shadowOf(home).clickMenuItem(menuItem));
        // setup runs the creation and resume steps on the intent the menu click started.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        idle();
        return settings;
    }

    /**
     * Runs every pending main-looper task without sleeping, unlike RegistrationTest.idle.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Preference preference(Activity screen, String key) {
        // The preference fragment is looked up in the R.id.setting container.
        return ((PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.setting)).findPreference(key);
    }

    /** Taps a row of the shown preference list. */
    private static void click(Activity screen, String key) {
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.setting);
        Preference preference = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Matches the row by identity with the Preference object and clicks it by position; a key
        // with no visible row fails with "no row".
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Taps a list preference and picks one of its entries. */
    private static void choose(Activity screen, String key, int entry) {
        click(screen, key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
        idle();
    }

    /** Taps a ringtone preference and returns the picker's choice to the screen. */
    private static void pickRingtone(Activity screen, String key, Uri tone) {
        click(screen, key);
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // Delivers the result to the screen as the ringtone picker would.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        idle();
    }

    /** Taps a do-not-disturb time and sets it to the full hour in the time dialog. */
    private static void setTime(Activity screen, String key, int hour) {
        click(screen, key);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.dialog_time_picker);
        picker.setHour(hour);
        picker.setMinute(0);
        // rightButton confirms the time dialog.
        dialog.findViewById(R.id.rightButton).performClick();
        idle();
    }

    private static ProtectedDialog enterCode(String code) {
        ProtectedDialog dialog = (ProtectedDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txt_code)).setText(code);
        dialog.findViewById(R.id.okButton).performClick();
        idle();
        return dialog;
    }

    private String pref(String key) {
        return SettingsActivity.GeneralSettingsFragment.getStringPref(app, key);
    }

    private int color(int id) {
        return app.getResources().getColor(id);
    }

    /**
     * resolveAttribute resolves references here, so value.data holds the colour itself.
     */
    private static int primary(Activity screen) {
        TypedValue value = new TypedValue();
        screen.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    private boolean announced() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (MainActivity.actionPCH().equals(intent.getAction())) return true;
        }
        return false;
    }

    /**
     * Returns the first save-mode broadcast, or null if none has been sent yet.
     */
    private Intent saveModeBroadcast() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.elvotra.siju.nauta.actions.action_save_mode".equals(intent.getAction())) return intent;
        }
        return null;
    }

    private com.icegreen.greenmail.store.StoredMessage inboxMail() throws Exception {
        return mail.greenMail.getManagers().getImapHostManager()
                .getInbox(mail.greenMail.getUserManager().getUser("ana@nauta.cu")).getMessages().get(0);
    }

    private static void assertCall(Intent call, String code) {
        assertNotNull(call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + code, Uri.decode(call.getDataString()));
    }

    private static void storeMessage(boolean isMe, int type) {
        // The nanoTime suffix keeps each message's id distinct.
        new Message2(null, isMe, "hola", "eva@nauta.cu", 1, type, System.currentTimeMillis(), "", "id" + System.nanoTime(), 1, 0, 0L, false).save();
    }
}
