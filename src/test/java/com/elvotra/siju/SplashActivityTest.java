/*
 * Checks where SplashActivity sends the user. With no account it shows the welcome screen, whose
 * ENTRAR button starts registration. A stored account with a different stored version goes to
 * login with DELETE_MESSAGES set, and a stored account otherwise goes home.
 */
package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: SplashActivity routes by the stored account, version and session. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void withoutAccountShowsWelcomeAndEntrarOpensRegistration() throws Exception {
        Activity screen = AppStart.launch();
        assertEquals(SplashActivity.class, screen.getClass());
        // "ENTRAR" in the view tree marks the welcome screen.
        assertTrue(AppStart.texts(screen.getWindow().getDecorView()).contains("ENTRAR"));

        screen.findViewById(com.elvotra.siju.nauta.R.id.btn_register).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // ENTRAR hands over to AccountActivity with the registrate_account action.
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.elvotra.siju.nauta.actions.registrate_account", next.getAction());
    }

    @Test
    public void storedAccountWithOtherVersionGoesToLogin() throws Exception {
        AppStart.storeAccount("ana@nauta.cu", "secreto");
        // A version string that differs from the stored "ver. 0.9" sends the app to login.
        SijuApplication.getInstance().getPrefs().edit().putString("versionKey", "ver. 0.9").commit();

        Activity screen = AppStart.launch();
        assertEquals(AccountActivity.class, screen.getClass());
        assertEquals("com.elvotra.siju.nauta.actions.login_account", screen.getIntent().getAction());
        assertTrue(screen.getIntent().getBooleanExtra("DELETE_MESSAGES", false));
    }

    @Test
    public void storedAccountWithOpenSessionGoesHome() throws Exception {
        // With the account stored and the version left untouched, launch lands on the home screen.
        AppStart.storeAccount("ana@nauta.cu", "secreto");

        Activity screen = AppStart.launch();
        assertEquals(BlackListScreen.class, screen.getClass());
    }
}
