/*
 * Drives registration end to end against the local mail server from the MailServer rule: from the
 * splash screen to AccountActivity, then RegisterActivity, then the intro. The tests check the
 * mail sent, the stored account and the intro's route home. openRegistration records the
 * AccountActivity it passes through in the account field, and the first test later hands the
 * registration result back to that screen. Registration finishes asynchronously, so idle and
 * waitUntil pump the main looper while real time passes. SettingsTest reuses freshPrefs, waitUntil
 * and fill.
 */
package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.Spinner;

import com.elvotra.siju.nauta.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import javax.mail.internet.MimeMessage;

/** Nauta registration from the welcome screen: the SMTP registration mail, the stored account, the intro. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Each test gets its own mail server; mail.account creates the mailbox and the password the
     * app must authenticate with.
     */
    @Rule
    public final MailServer mail = new MailServer();

    @Before
    public void before() {
        // Runs before any screen is opened so the prefs of an earlier test's application are not
        // reused.
        freshPrefs();
    }

    @Test
    public void registersSendsMailStoresAccountAndRunsIntro() throws Exception {
        mail.account("ana@nauta.cu", "secreto");
        Activity register = openRegistration();
        // Spinner position 3 is expected to be stored as the string "4" under provinceKey, as the
        // assertions below check.
        fill(register, "Ana Perez", "ana@nauta.cu", "secreto", "52345678", 3);
        register.findViewById(R.id.btn_ok).performClick();
        // The OK click starts work that ends off the main thread; waitUntil keeps pumping the
        // looper until the screen calls finish.
        waitUntil(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());

        MimeMessage sent = mail.greenMail.getReceivedMessagesForDomain("siju.registro@nauta.cu")[0];
        assertEquals("ana@nauta.cu", sent.getFrom()[0].toString());
        // The phone typed as 52345678 is expected in the body with the +53 prefix, as +5352345678.
        assertTrue(String.valueOf(sent.getContent()).contains("+5352345678"));
        // The account goes to the application's prefs, while the name and province go to the
        // default shared preferences, so both stores are checked.
        assertEquals("ana@nauta.cu", SijuApplication.getInstance().getPrefs().getString(MainActivity.emailKey(), ""));
        assertEquals("secreto", SijuApplication.getInstance().getPrefs().getString(SettingsActivity.getKeyPassword(), ""));
        assertEquals("Ana Perez", PreferenceManager.getDefaultSharedPreferences(register).getString(MainActivity.nameKey(), ""));
        assertEquals("4", PreferenceManager.getDefaultSharedPreferences(register).getString("provinceKey", ""));

        // AccountActivity takes the result on to the first-run intro, whose last slide leads home.
        ShadowActivity.IntentForResult asked = shadowOf(account).getNextStartedActivityForResult();
        // The request stayed queued because openRegistration only peeked at it; answering it with
        // RESULT_OK is what moves AccountActivity on to the intro.
        shadowOf(account).receiveResult(asked.intent, Activity.RESULT_OK, null);
        Intent intro = shadowOf(account).getNextStartedActivity();
        assertEquals(MainActivity.actionFirstTime(), intro.getAction());
        // lastSlide taps NEXT through every slide and opens the screen the last one starts.
        Activity home = lastSlide(AppStart.open(intro));
        assertEquals(BlackListScreen.class, home.getClass());
    }

    @Test
    public void wrongPasswordOrBadFieldShowsItsErrorAndStoresNothing() throws Exception {
        mail.account("ana@nauta.cu", "secreto");
        Activity register = openRegistration();
        // Each row holds a name, email, password, phone and the error text expected. Only the
        // first row is valid enough to reach the server, where the wrong password fails
        // authentication.
        String[][] cases = {
                {"Ana Perez", "ana@nauta.cu", "otra", "52345678", register.getString(R.string.authentication_failed)},
                {"", "ana@nauta.cu", "secreto", "52345678", register.getString(R.string.invalid_name_more_that)},
                {"Ana Perez", "ana.nauta.cu", "secreto", "52345678", register.getString(R.string.entry_valid_email)},
                {"Ana Perez", "ana@nauta.cu", "", "52345678", register.getString(R.string.passwordEmpty)},
                {"Ana Perez", "ana@nauta.cu", "secreto", "12", register.getString(R.string.invalid_phone)}};
        // All cases reuse the same screen, overwriting every field each round.
        for (String[] c : cases) {
            fill(register, c[0], c[1], c[2], c[3], 3);
            register.findViewById(R.id.btn_ok).performClick();
            // The test takes btn_ok being enabled again as the end of that attempt before it looks
            // for the error.
            waitUntil(() -> register.findViewById(R.id.btn_ok).isEnabled());
            // The expected text doubles as the failure message, so a failing case names itself.
            assertTrue(c[4], AppStart.texts(register.getWindow().getDecorView()).contains(c[4]));
        }
        // No case sends a mail, not even the one that reached the server and failed to log in.
        assertEquals(0, mail.greenMail.getReceivedMessages().length);
        assertTrue(SijuApplication.getInstance().getPrefs().getString(MainActivity.emailKey(), "").isEmpty());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(register).getString(MainActivity.nameKey(), "").isEmpty());
    }

    @Test
    public void recreatedAccountScreenOpensRegistrationOnlyOnce() throws Exception {
        // Builds the AccountActivity intent that the splash screen's ENTRAR button sends, with the
        // same action and extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class)
                .setAction("com.elvotra.siju.nauta.actions.registrate_account")
                .putExtra("DELETE_MESSAGES", true).putExtra("ISNAUTA", true);
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class, intent).setup();
        ShadowActivity.IntentForResult asked = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(RegisterActivity.class.getName(), asked.intent.getComponent().getClassName());
        // Request code 0 is also what openRegistration expects, so the result handled in the first
        // test belongs to this request.
        assertEquals(0, asked.requestCode);

        controller.recreate(); // e.g. on rotation, with RegisterActivity still on top
        // The recreated instance must not start RegisterActivity a second time.
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }

    /** AppPreferences keeps the prefs of the first application it saw; each test has its own. */
    static void freshPrefs() {
        // Clears the static field named prefs on AppPreferences through AppStart.forget, so the
        // next access binds to the current test's application.
        AppStart.forget(AppPreferences.class, "prefs");
    }

    /**
     * Set by openRegistration and read only by the first test, which answers this screen's pending
     * request.
     */
    private Activity account;

    /** Splash -> ENTRAR -> AccountActivity(registrate_account) -> RegisterActivity. */
    Activity openRegistration() throws Exception {
        Activity splash = AppStart.launch();
        splash.findViewById(R.id.btn_register).performClick();
        account = AppStart.open(shadowOf(splash).getNextStartedActivity());
        // The method only peeks, so the request stays queued for the caller to take and answer
        // later.
        ShadowActivity.IntentForResult asked = shadowOf(account).peekNextStartedActivityForResult();
        assertEquals(0, asked.requestCode);
        return AppStart.open(asked.intent);
    }

    static void fill(Activity screen, String name, String email, String password, String phone, int province) {
        ((EditText) screen.findViewById(R.id.input_name)).setText(name);
        ((EditText) screen.findViewById(R.id.input_email)).setText(email);
        ((EditText) screen.findViewById(R.id.input_password)).setText(password);
        ((EditText) screen.findViewById(R.id.input_phone)).setText(phone);
        ((Spinner) screen.findViewById(R.id.input_province)).setSelection(province);
    }

    /** Pages through the intro with NEXT and returns the screen the last one opens. */
    static Activity lastSlide(Activity intro) throws Exception {
        // Tries at most six pages and stops early once the intro is finishing; each slide is
        // looked up by the tag the pager adapter gives it, built as "android:switcher:" plus the
        // container id, a colon and the page index.
        for (int page = 0; page < 6 && !intro.isFinishing(); page++) {
            Fragment slide = ((AppCompatActivity) intro).getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.container + ":" + page);
            slide.getView().findViewById(R.id.btn_next).performClick();
            idle();
        }
        waitUntil(intro::isFinishing);
        Intent next = shadowOf(intro).getNextStartedActivity();
        // If the intro started nothing, the intro itself is returned, so the caller's class check
        // fails plainly.
        return next == null ? intro : AppStart.open(next);
    }

    static void idle() throws InterruptedException {
        // The short real sleep lets background threads move on; idleFor then runs every
        // main-looper task due within 500 ms of virtual time.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Gives up after 500 rounds, which means at least 10 s of real sleep and 250 s of virtual
        // looper time.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
        }
        // The condition is checked once more after the loop, so a timeout fails with the message
        // "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }
}
