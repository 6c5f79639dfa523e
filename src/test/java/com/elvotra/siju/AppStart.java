package com.elvotra.siju;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/**
 * The app's start, with Robolectric as its Android host: launches the manifest's launcher activity
 * the way the launcher would, lets its background and delayed work run, follows the screens it
 * opens, and prints the screen it reached and the texts on it.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        System.out.println("Screen: " + screen.getClass().getSimpleName()
                + (screen.getIntent().getAction() != null ? " (" + screen.getIntent().getAction() + ")" : ""));
        for (String text : texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }

    /**
     * An account in use, as registration and login leave it: the e-mail and password in the app's
     * secure preferences, the current version and an open session.
     */
    static void storeAccount(String email, String password) {
        Context app = RuntimeEnvironment.getApplication();
        SijuApplication.getInstance().getPrefs().edit()
                .putString(MainActivity.emailKey(), email)
                .putString(SettingsActivity.getKeyPassword(), password)
                .putString("versionKey", AppPreferences.getVersionName(app))
                .commit();
        SettingsActivity.GeneralSettingsFragment.putBooleanPref(app, SettingsActivity.getKeyCloseSession(), false);
    }

    /**
     * Forgets a static cache of the app (a singleton or cached preferences), which would outlive
     * the test's Application; its next use binds to the current one.
     */
    static void forget(Class<?> type, String field) {
        try {
            java.lang.reflect.Field cached = type.getDeclaredField(field);
            cached.setAccessible(true);
            cached.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the launcher activity and returns the screen the app settles on. */
    static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(app, launchers.get(0).activityInfo.name);
        return follow(open(main));
    }

    /** Opens the activity an intent names, as Android would. */
    static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs pending work and follows each screen that the current one starts. */
    static Activity follow(Activity screen) throws Exception {
        for (int round = 0; round < 100; round++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                screen = open(next);
                round = 0;
            }
        }
        return screen;
    }

    /** The texts shown in a view tree, in order. */
    static List<String> texts(View view) {
        List<String> out = new java.util.ArrayList<>();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
