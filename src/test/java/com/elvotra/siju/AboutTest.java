/*
 * Robolectric tests of the about screen, reached the way a user reaches it. Setup clears the
 * preferences and stores a signed-in account. It then opens Settings from the home menu, fires the
 * version preference's click listener and builds the activity that click started. Each test taps
 * rows by their visible text through tap, which searches the view tree depth-first and drains the
 * main looper. It then checks the intent or dialog that resulted.
 */
package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvotra.siju.nauta.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** AboutActivity as the settings' version row opens it (home screen menu -> Settings): the page, its links and actions. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Rebuilt by openFromSettings before every test, so no test sees another's dialogs or started
     * intents.
     */
    private Activity about;

    @Before
    public void openFromSettings() throws Exception {
        // Fresh preferences come first, so nothing an earlier test stored changes what Settings
        // shows.
        RegistrationTest.freshPrefs();
        AppStart.storeAccount("ana@nauta.cu", "secreto");
        Activity settings = SettingsTest.fromHome(R.id.action_settings).get();
        SettingsActivity.GeneralSettingsFragment general = (SettingsActivity.GeneralSettingsFragment)
                settings.getFragmentManager().findFragmentById(R.id.setting);
        // Calls the preference's listener directly instead of tapping a list row, so the test
        // relies only on that listener being attached to versionKey.
        general.findPreference("versionKey").getOnPreferenceClickListener().onPreferenceClick(general.findPreference("versionKey"));
        // Under Robolectric, Settings only records the started intent; AppStart.open builds and
        // sets up the activity it names.
        about = AppStart.open(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void pageFeedbackMailAndShare() {
        assertTrue(AppStart.texts(about.getWindow().getDecorView()).contains(about.getString(R.string.description_app)));
        assertEquals(View.GONE, about.findViewById(R.id.app_icon).getVisibility());

        tap(about.getWindow().getDecorView(), "Email");
        Intent feedback = shadowOf(about).getNextStartedActivity();
        assertEquals("mailto:feedback@mail.example", feedback.getDataString());
        // The subject and the body both carry the app's version number, 46 in this build.
        assertEquals("Feedback V.46", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(feedback.getStringExtra(Intent.EXTRA_TEXT).contains("Versión de App: 46"));

        tap(about.getWindow().getDecorView(), "Share app");
        // Share goes through a chooser, so the ACTION_SEND intent is the chooser's EXTRA_INTENT
        // and not the started intent itself.
        Intent share = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(about.getString(R.string.app_name)));
    }

    @Test
    public void collaboratorsDialogListsEveryoneAndMailsThoseWithAnAddress() {
        tap(about.getWindow().getDecorView(), "Colaboradores");
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout list = dialog.findViewById(R.id.list_colaborators);
        // One row per collaborator, nine in all, each with a title and a mail icon.
        assertEquals(9, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("Colaborador Uno", ((TextView) first.findViewById(R.id.title)).getText().toString());
        View mailButton = first.findViewById(R.id.icon_email);
        assertEquals(View.VISIBLE, mailButton.getVisibility());
        // The mail icon opens the app's own ComposeActivity with that collaborator in EXTRA_EMAIL,
        // not an outside mail app.
        mailButton.performClick();
        Intent compose = shadowOf(about).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals("colaborador.uno@mail.example", compose.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The third row's mail icon is drawn dimmed at alpha 0.2, unlike the first row's.
        assertEquals(0.2f, list.getChildAt(2).findViewById(R.id.icon_email).getAlpha(), 0.001f);
    }

    @Test
    public void licencesDialogAndHelpIntro() throws Exception {
        tap(about.getWindow().getDecorView(), "Licenses");
        Dialog licences = ShadowDialog.getLatestDialog();
        assertTrue(licences.isShowing());
        assertTrue(AppStart.texts(licences.getWindow().getDecorView()).contains(about.getString(R.string.title_licences)));

        // performClick reaches the about page's row even while the licences dialog is still
        // showing.
        tap(about.getWindow().getDecorView(), "Introduction");
        Intent help = shadowOf(about).getNextStartedActivity();
        assertEquals(MainActivity.actionHelp(), help.getAction());
        // The help action lands on IntroActivity, which shows its first slide's subtitle.
        Activity intro = AppStart.open(help);
        assertEquals(IntroActivity.class, intro.getClass());
        assertTrue(AppStart.texts(intro.getWindow().getDecorView()).contains(intro.getString(R.string.subtitle_slider_0)));
    }

    /** Taps the row of the page that shows the given text. */
    private static void tap(View view, String text) {
        View found = find(view, text);
        // A missing text fails with its name instead of a NullPointerException further on.
        if (found == null) throw new AssertionError("no " + text);
        found.performClick();
        // Idling runs the posted work, so dialogs and started activities exist before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // Matches the whole text exactly, and contentEquals also accepts styled CharSequence text;
        // in depth-first order the first match wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
