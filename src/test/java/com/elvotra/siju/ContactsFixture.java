package com.elvotra.siju;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvotra.siju.nauta.R;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * What the contacts tests share: two device contacts in the contacts provider (Berta with two
 * e-mails and a phone, Carlos with one e-mail), a stored Nauta account with an open session, and
 * the way from the app's start to the contacts page.
 */
class ContactsFixture {

    final Application app = RuntimeEnvironment.getApplication();
    long berta;
    long carlos;

    ContactsFixture() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.CALL_PHONE);
        TestContactsProvider.install();
        berta = TestContactsProvider.insert(app, "Berta Diaz", new String[]{"berta@nauta.cu", "berta@gmail.com"}, "+5351234567");
        carlos = TestContactsProvider.insert(app, "Carlos Perez", new String[]{"carlos@nauta.cu"});
        AppStart.storeAccount("ana@nauta.cu", "secreto");
    }

    /** From the start to the home screen's contacts tab; returns the tab host. */
    MainTabsFragment contactsPage() throws Exception {
        AppCompatActivity home = (AppCompatActivity) AppStart.launch();
        MainTabsFragment tabs = find(home.getSupportFragmentManager().getFragments());
        if (tabs == null) { // the home screen's pages are not joined in this branch: host them as it does
            tabs = new MainTabsFragment();
            home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tabs).commitNow();
            idle();
        }
        tabs.getView().findViewById(R.id.btn_contact).performClick();
        idle();
        return tabs;
    }

    private static MainTabsFragment find(java.util.List<Fragment> fragments) {
        for (Fragment fragment : fragments) {
            MainTabsFragment found = fragment instanceof MainTabsFragment ? (MainTabsFragment) fragment
                    : find(fragment.getChildFragmentManager().getFragments());
            if (found != null) return found;
        }
        return null;
    }

    /** The contacts page's row view with the given id, in the row that shows the text. */
    static View rowView(MainTabsFragment tabs, String text, int id) {
        for (int round = 0; round < 50; round++) { // the page loads in the background
            for (Fragment page : tabs.getChildFragmentManager().getFragments()) {
                if (!(page instanceof ContactsFragment)) continue;
                RecyclerView list = page.getView().findViewById(R.id.contact_list);
                for (int i = 0; i < list.getChildCount(); i++)
                    if (AppStart.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i).findViewById(id);
            }
            idle();
        }
        throw new AssertionError("no row " + text);
    }

    /** The first view under root showing the text. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the view showing the text, or its nearest clickable parent. */
    static void click(View root, String text) {
        View view = withText(root, text);
        for (int round = 0; view == null && round < 50; round++) { // lists fill and filter off the main thread
            idle();
            view = withText(root, text);
        }
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    static void idle() {
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    static Activity open(android.content.Intent intent) throws Exception {
        Activity screen = AppStart.open(intent);
        idle();
        return screen;
    }
}
