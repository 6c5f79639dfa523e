/*
 * Drives the Google path of the registration screen end to end under Robolectric, with the
 * WebServices rule answering each HTTP call by method and path and recording the request bodies
 * for later checks. Each test first registers its replies through signInService and web.reply,
 * then builds the activity, types a phone number and clicks OK. It then catches the intent the
 * activity starts for a result and hands back an AppAuth response built from the deserialized
 * request. The first test goes on through the pushed code, the backend activation and the Gmail
 * label and filter calls, and ends on the stored account; the second stops at an error reply.
 */
package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.elvotra.siju.nauta.R;
import com.google.firebase.messaging.RemoteMessage;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The Google path of RegisterActivity (ISNAUTA=false): AppAuth sign-in against the local sign-in
 * stand-in, which signs in the user this run gives, the app backend's loginByPhone / activateLogin
 * with the code pushed to the app, and the Gmail label, watch and filter calls.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleRegistrationTest {

    /**
     * A new rule instance per test; what a test registers with reply is what the app's requests
     * get, and body reads back what the app sent.
     */
    @Rule
    public final WebServices web = new WebServices(true);

    @Before
    public void freshPrefs() {
        // Each test starts from the preferences RegistrationTest.freshPrefs leaves, so nothing
        // written by an earlier test carries over.
        RegistrationTest.freshPrefs();
    }

    @Test
    public void signsInActivatesSetsUpGmailAndStoresAccount() throws Exception {
        // Registered before the activity is built so every sign-in request and the browser lookup
        // find an answer.
        signInService("luis@gmail.com", "Luis", "Diaz");
        web.reply("POST /loginByPhone", "{\"loginByPhoneResult\":{\"state\":\"ok\"}}");
        web.reply("POST /activateLogin", "{\"activateLoginResult\":{\"state\":\"ok\"}}");
        // The label list holds only INBOX, so the label has to be created by the POST below, whose
        // id Label_7 is later expected in the filter body.
        web.reply("GET /gmail/v1/users/me/labels", "{\"labels\":[{\"id\":\"INBOX\",\"name\":\"INBOX\"}]}");
        web.reply("POST /gmail/v1/users/me/labels", "{\"id\":\"Label_7\",\"name\":\"SIJU\"}");
        web.reply("POST /gmail/v1/users/me/watch", "{\"historyId\":\"1\"}");
        // One existing filter whose query matches the app's text, so the expected sequence is
        // DELETE of F0 and then POST of a new filter.
        web.reply("GET /gmail/v1/users/me/settings/filters", "{\"filter\":[{\"id\":\"F0\",\"criteria\":{\"query\":\"Enviado desde SIJU\"}}]}");
        web.reply("DELETE /gmail/v1/users/me/settings/filters/F0", "");
        web.reply("POST /gmail/v1/users/me/settings/filters", "{\"id\":\"F1\"}");

        // setup() runs the activity through create, start and resume, so its views can be looked
        // up at once.
        Activity register = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("ISNAUTA", false)).setup().get();
        ((EditText) register.findViewById(R.id.input_phone)).setText("3055550123");
        register.findViewById(R.id.btn_ok).performClick();

        // The browser step: the sign-in page answers the app's redirect with an authorization code.
        RegistrationTest.waitUntil(() -> shadowOf(register).peekNextStartedActivityForResult() != null);
        // Unlike the peek in the wait above, this call takes the intent off the queue, so the same
        // intent can be passed back to receiveResult.
        ShadowActivity.IntentForResult browser = shadowOf(register).getNextStartedActivityForResult();
        // The result below is delivered under this same request code 100.
        assertEquals(100, browser.requestCode);
        // AppAuth's activities are the app's: the sign-in opens in one, the redirect comes back to the other.
        assertEquals("net.openid.appauth.AuthorizationManagementActivity",
                register.getPackageManager().resolveActivity(browser.intent, 0).activityInfo.name);
        // resolveActivity finds the redirect receiver only if the app declares an intent filter
        // for this scheme and path with the BROWSABLE category.
        Intent back = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("com.elvotra.siju:/oauth2redirect?code=c"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals("net.openid.appauth.RedirectUriReceiverActivity",
                register.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        // The request is read from the started intent's authRequest extra so that the response is
        // built on the exact request the activity made, including its state.
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(browser.intent.getStringExtra("authRequest"));
        Intent redirect = new AuthorizationResponse.Builder(request).setAuthorizationCode("auth-code")
                .setState(request.state).build().toIntent();
        // Delivers the response as the result of the sign-in activity, which is how the screen
        // learns the authorization code.
        shadowOf(register).receiveResult(browser.intent, Activity.RESULT_OK, redirect);

        // The backend answers by push with the code, which the push service hands on to the screen.
        RegistrationTest.waitUntil(() -> web.body("POST /loginByPhone") != null);
        assertTrue(web.body("POST /loginByPhone").contains("\"phone\":\"+13055550123\""));
        // Runs the queued main-looper work before the push arrives.
        RegistrationTest.idle();
        // A service instance is created directly and given a data message of type userCreateCode
        // with value 4711; the test then expects that value in the activateLogin body.
        Robolectric.buildService(MessageService.class).create().get()
                .onMessageReceived(new RemoteMessage(java.util.Map.of("type", "userCreateCode", "value", "4711")));

        // Finishing is expected only after activation and the Gmail setup have run.
        RegistrationTest.waitUntil(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertTrue(web.body("POST /activateLogin").contains("\"code\":\"4711\""));
        // The filter must point at the label id the label POST returned.
        assertTrue(web.body("POST /gmail/v1/users/me/settings/filters").contains("Label_7"));
        // The old SIJU filter is deleted; Gmail's empty answer to that is no filter error.
        RegistrationTest.waitUntil(() -> !ShadowLog.getLogsForTag("deleteFiltersResult").isEmpty());
        RegistrationTest.idle();
        // A message FALSE under this tag marks a failed filter step; the empty DELETE reply must
        // not cause one.
        assertTrue("filter error", ShadowLog.getLogsForTag("onDeleteFilters").stream().noneMatch(log -> log.msg.equals("FALSE")));
        // The e-mail goes to the app's own preferences, while the name is read from the default
        // shared preferences, joined from the userinfo given and family names with one space.
        assertEquals("luis@gmail.com", SijuApplication.getInstance().getPrefs().getString(MainActivity.emailKey(), ""));
        assertEquals("Luis Diaz", PreferenceManager.getDefaultSharedPreferences(register).getString(MainActivity.nameKey(), ""));
    }

    @Test
    public void errorReplyToLoginByPhoneEndsTheWaitAndEnablesOk() throws Exception {
        signInService("luis@gmail.com", "Luis", "Diaz");
        // An error, though the word "token" holds the letters "ok".
        web.reply("POST /loginByPhone", "{\"loginByPhoneResult\":{\"state\":\"error\",\"token\":\"expired\"}}");
        Activity register = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("ISNAUTA", false)).setup().get();
        ((EditText) register.findViewById(R.id.input_phone)).setText("3055550123");
        register.findViewById(R.id.btn_ok).performClick();
        RegistrationTest.waitUntil(() -> shadowOf(register).peekNextStartedActivityForResult() != null);
        Intent browser = shadowOf(register).getNextStartedActivityForResult().intent;
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(browser.getStringExtra("authRequest"));
        shadowOf(register).receiveResult(browser, Activity.RESULT_OK, new AuthorizationResponse.Builder(request)
                .setAuthorizationCode("auth-code").setState(request.state).build().toIntent());

        // Two waits: first until the request has been sent, then until OK is enabled again, which
        // shows the wait ended.
        RegistrationTest.waitUntil(() -> web.body("POST /loginByPhone") != null);
        RegistrationTest.waitUntil(() -> register.findViewById(R.id.btn_ok).isEnabled());
        // The last dialog shown, the wait indicator, must have been dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The sign-in service's ends (discovery, token, user info) and a browser on the device. */
    private void signInService(String email, String given, String family) {
        // The discovery document points every endpoint at this base; the replies below are keyed
        // only by method and path.
        String base = "https://accounts.google.com";
        // AppAuth's discovery parsing requires issuer, both endpoints, jwks_uri and the three
        // supported lists, so each is present.
        web.reply("GET /.well-known/openid-configuration", "{\"issuer\":\"" + base + "\",\"authorization_endpoint\":\"" + base
                + "/o/oauth2/v2/auth\",\"token_endpoint\":\"" + base + "/token\",\"jwks_uri\":\"" + base
                + "/certs\",\"response_types_supported\":[\"code\"],\"subject_types_supported\":[\"public\"],"
                + "\"id_token_signing_alg_values_supported\":[\"RS256\"]}");
        // A Bearer token that expires in 3600 s, with a refresh token.
        web.reply("POST /token", "{\"access_token\":\"at-1\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"refresh_token\":\"rt-1\"}");
        // The userinfo reply carries the values the test passes in, which end up in the stored
        // account.
        web.reply("GET /oauth2/v3/userinfo", "{\"email\":\"" + email + "\",\"given_name\":\"" + given + "\",\"family_name\":\"" + family + "\"}");

        // AppAuth looks for an installed app that handles browsable http and https VIEW intents,
        // so one is installed with an intent filter for both schemes.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        // The browser selection reads the package's signatures, so one is set.
        browser.signatures = new Signature[]{new Signature("00")};
        pm.installPackage(browser);
        ComponentName page = new ComponentName(browser.packageName, "org.example.browser.Page");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        // The activity has to be registered before a filter can be attached to it.
        pm.addActivityIfNotPresent(page);
        pm.addIntentFilterForActivity(page, filter);
    }
}
