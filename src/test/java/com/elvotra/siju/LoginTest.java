/*
 * Tests the login screen for an account already stored on the device, with a GreenMail server for
 * the mail account and the WebServices rule for the backend. storeAccount writes the preferences a
 * registration leaves, with the password, the stored version and the closed-session flag chosen
 * per test, and AppStart.launch then opens the login screen. The checks look at what reached the
 * servers (an IMAP flag, a mail received, recorded request bodies) and at the preferences left
 * behind. The recovery test follows the hand-off from the login screen to the recovery screen for
 * a result and back.
 */
package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.elvotra.siju.nauta.R;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMailUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import javax.mail.internet.MimeMessage;

/** Login of a stored account (same or changed password), forgotten password recovery, help intro. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public final MailServer mail = new MailServer();

    /**
     * Replies for the backend calls of the recovery flow.
     */
    @Rule
    public final WebServices web = new WebServices(false);

    @Before
    public void freshPrefs() {
        RegistrationTest.freshPrefs();
    }

    @Test
    public void newVersionLoginMarksServerMailResendsRegistrationAndGoesHome() throws Exception {
        // The server password matches the stored one, so the login succeeds.
        mail.account("ana@nauta.cu", "secreto");
        // A mail already in the inbox; after the login it is expected to carry the SIJU_REVIEW
        // flag.
        MimeMessage old = GreenMailUtil.createTextEmail("ana@nauta.cu", "eva@nauta.cu", "hola", "hola", mail.greenMail.getSmtp().getServerSetup());
        mail.greenMail.getUserManager().getUser("ana@nauta.cu").deliver(old);
        // A stored version different from the app's own and an open session; after the login the
        // stored version must be the current one.
        storeAccount("secreto", "ver. 0.9", false);

        Activity login = AppStart.launch();
        // The stored password is filled in for the user.
        assertEquals("secreto", ((EditText) login.findViewById(R.id.input_password)).getText().toString());
        login.findViewById(R.id.btn_ok).performClick();

        RegistrationTest.waitUntil(() -> inboxMail().getFlags().contains("SIJU_REVIEW"));
        RegistrationTest.waitUntil(login::isFinishing);
        assertEquals(BlackListScreen.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Exactly one screen is started, the home screen.
        assertNull(shadowOf(login).getNextStartedActivity());
        // One registration mail must reach the server.
        assertEquals(1, mail.greenMail.getReceivedMessagesForDomain("siju.registro@nauta.cu").length);
        assertEquals(AppPreferences.getVersionName(login), prefs().getString("versionKey", ""));
        // The login leaves the session marked open.
        assertFalse(SettingsActivity.GeneralSettingsFragment.getBooleanPref(login, SettingsActivity.getKeyCloseSession()));
    }

    @Test
    public void changedPasswordIsTestedWithMailToSelfThenStored() throws Exception {
        mail.account("ana@nauta.cu", "nuevo");
        // The server now has a different password from the stored one, and the session is closed.
        storeAccount("viejo", null, true);

        Activity login = AppStart.launch();
        EditText password = login.findViewById(R.id.input_password);
        // A password the server refuses: the button comes back and the stored password is
        // unchanged.
        password.setText("malo");
        login.findViewById(R.id.btn_ok).performClick();
        RegistrationTest.waitUntil(() -> login.findViewById(R.id.btn_ok).isEnabled());
        assertEquals("viejo", prefs().getString(SettingsActivity.getKeyPassword(), ""));

        password.setText("nuevo");
        login.findViewById(R.id.btn_ok).performClick();
        RegistrationTest.waitUntil(login::isFinishing);
        // The new password is tested by a mail to the account itself, whose body is checked here
        // before the password is stored.
        assertEquals("Este es un mensaje de prueba", GreenMailUtil.getBody(inboxMail().getMimeMessage()));
        assertEquals("nuevo", new UserSettings(login, prefs()).getPassword());
    }

    @Test
    public void forgottenPasswordRecoversWithPhoneAndCodeThenRunsIntro() throws Exception {
        // activateLogin first answers with an error so that the wrong-code case can be seen.
        storeAccount("secreto", null, true);
        web.reply("POST /loginByPhone", "{\"loginByPhoneResult\":{\"state\":\"ok\"}}");
        web.reply("POST /activateLogin", "{\"activateLoginResult\":{\"state\":\"error\"}}");

        Activity login = AppStart.launch();
        login.findViewById(R.id.link_signup_recovery).performClick();
        // The recovery screen is started for a result with request code 1 and the local part of
        // the stored address as USER.
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(1, asked.requestCode);
        assertEquals("ana", asked.intent.getStringExtra("USER"));
        Activity recovery = AppStart.open(asked.intent);

        ((EditText) recovery.findViewById(R.id.input_phone)).setText("52345678");
        recovery.findViewById(R.id.btn_ok).performClick();
        // The code field is expected only after the phone has been sent.
        RegistrationTest.waitUntil(() -> recovery.findViewById(R.id.input_code) != null);
        // The sent phone value must end with the typed digits and be followed by the token field.
        assertTrue(web.body("POST /loginByPhone").contains("52345678\",\"token\""));

        // The service refuses a wrong code; the form says so and the user tries again.
        ((EditText) recovery.findViewById(R.id.input_code)).setText("1111");
        recovery.findViewById(R.id.btn_ok).performClick();
        TextView error = recovery.findViewById(R.id.line_error);
        RegistrationTest.waitUntil(() -> error.getText().toString().equals(recovery.getString(R.string.invalid_code)));
        assertFalse(recovery.isFinishing());

        // The reply changes to ok, so the next code is accepted and the screen finishes with
        // RESULT_OK.
        web.reply("POST /activateLogin", "{\"activateLoginResult\":{\"state\":\"ok\"}}");
        ((EditText) recovery.findViewById(R.id.input_code)).setText("2468");
        recovery.findViewById(R.id.btn_ok).performClick();
        RegistrationTest.waitUntil(recovery::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(recovery).getResultCode());

        // The recovery result handed back to the login screen makes it start the first-time
        // action.
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals(MainActivity.actionFirstTime(), shadowOf(login).getNextStartedActivity().getAction());
        // The session is open again: the next start of the app goes home, not back to the login.
        shadowOf(login).clearNextStartedActivities();
        assertEquals(BlackListScreen.class, AppStart.launch().getClass());
    }

    @Test
    public void helpIntroShowsSlidesAndFinishes() throws Exception {
        // The help action opens the intro on its own, without a stored account.
        Intent help = new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class).setAction(MainActivity.actionHelp());
        Activity intro = AppStart.open(help);
        assertTrue(AppStart.texts(intro.getWindow().getDecorView()).contains(intro.getString(R.string.subtitle_slider_0)));
        // lastSlide is expected to return this same activity, which must be finishing after the
        // last slide.
        assertEquals(intro, RegistrationTest.lastSlide(intro));
        assertTrue(intro.isFinishing());
    }

    /**
     * The first message of the account's inbox read straight from the server's IMAP manager;
     * checked exceptions are wrapped so the method can be used inside wait conditions.
     */
    private StoredMessage inboxMail() {
        try {
            return mail.greenMail.getManagers().getImapHostManager()
                    .getInbox(mail.greenMail.getUserManager().getUser("ana@nauta.cu")).getMessages().get(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static SharedPreferences prefs() {
        return SijuApplication.getInstance().getPrefs();
    }

    /** An account as registration leaves it; version null keeps the current one. */
    private static void storeAccount(String password, String version, boolean sessionClosed) {
        android.content.Context app = RuntimeEnvironment.getApplication();
        prefs().edit().putString(MainActivity.emailKey(), "ana@nauta.cu")
                .putString(SettingsActivity.getKeyPassword(), password)
                .putString("versionKey", version != null ? version : AppPreferences.getVersionName(app)).commit();
        SettingsActivity.GeneralSettingsFragment.putStringPref(app, SettingsActivity.getKeyPho(), "+5352345678");
        SettingsActivity.GeneralSettingsFragment.putStringPref(app, MainActivity.nameKey(), "Ana Perez");
        SettingsActivity.GeneralSettingsFragment.putBooleanPref(app, SettingsActivity.getKeyCloseSession(), sessionClosed);
    }
}
