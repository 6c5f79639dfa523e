/*
 * Application subclass that sets up the whole process: multidex, fonts, contacts, emoji, the Auth
 * helper and a foreground/background callback. It makes itself available as a singleton through
 * getInstance(). It builds one SecurePreferences store on first use, created with a value from the
 * native xxx() call, and the app's UserSettings read from that store. It also keeps a static
 * in-memory list of Message2 contacts that can be added to and pruned by room id or email, and it
 * tracks whether the app is in the background.
 */
package com.elvotra.siju;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.elvotra.siju.Auth.Auth;
import com.elvotra.siju.nauta.R;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.ios.IosEmojiProvider;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class SijuApplication extends com.orm.SugarApp {
    /**
     * Set in the constructor, which runs before onCreate, so getInstance() returns this object for
     * any code that runs after the application is created.
     */
    private static SijuApplication instance;

    static {
        System.loadLibrary("native-lib");
    }

    public Auth auth;
    public static volatile Context appContext = null;
    private static boolean inBackground;
    /**
     * Null until onCreate, so add and remove calls made before then are ignored.
     */
    private static List<Message2> contacts;
    private com.securepreferences.SecurePreferences prefs;
    private UserSettings userProfile;

    public SijuApplication() {
        instance = this;
    }

    /**
     * Maps the stored theme to a dialog style. AppThemeLight, or no stored value, gives
     * Theme_Dialog, and any other value gives Theme_Dialog_Dark.
     */
    public static int getThemeRes(Context context) {
        SharedPreferences appStartPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        String theme = appStartPrefs.getString("themeKey", "AppThemeLight");
        if (theme != null && theme.equals("AppThemeLight")) {
            return R.style.Theme_Dialog;
        }
        return R.style.Theme_Dialog_Dark;
    }
    public native String xxx();

    public static SijuApplication getInstance() {
        return instance;
    }
    public static void addContact(Message2 message) {
        if (contacts!=null) {
            contacts.add(message);
        }
    }
    /**
     * Walks the list by index and steps i back after each removal, so the element that shifts into
     * the freed slot is also checked. For example, matches at 3 and 4 are both removed. Null
     * entries are skipped.
     */
    public static void removeContactById(Long roomId) {
        if(contacts!=null){
            for (int i = 0; i < contacts.size(); i++) {
                if ( (contacts.get(i) != null) && contacts.get(i).roomID.equals(roomId)) {
                    contacts.remove(i--);
                }
            }
        }
    }
    /**
     * Removes entries the same way as removeContactById, but matches on email.
     */
    public static void removeContactByEmail(String email) {
        if(contacts!=null){
            for (int i = 0; i < contacts.size(); i++) {
                if ((contacts.get(i) != null) && contacts.get(i).email.equals(email)) {
                    contacts.remove(i--);
                }
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can be
        // loaded.
        MultiDex.install(this);
    }

    /**
     * Built on the first call and cached, so every later caller gets the same instance. Logging is
     * switched on once, when the store is created.
     */
    public SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = new com.securepreferences.SecurePreferences(this,
                    "", xxx());
            com.securepreferences.SecurePreferences.setLoggingEnabled(true);
        }
        return prefs;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // userProfile is built after super.onCreate, and the foreground callback below reads it.
        userProfile = new UserSettings(this, getInstance().getPrefs());
        inBackground = false;
        contacts = new ArrayList<>();
        auth = new  Auth(this);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/MyriadPro-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        AppContextHolder.init(this);
        com.github.tamir7.contacts.Contacts.initialize(this);
        EmojiManager.install(new IosEmojiProvider());
        CategoryCatalog.registerLifecycle(this,
                new CategoryCatalog.Callback() {
                    @Override
                    public void onForeground() {
                        Log.d("X00010110001", "app is from background to foreground");
                        // When the app returns to the foreground, the mail idle state is reset
                        // only if the email is not empty and is outside the nauta.cu domain.
                        if (!userProfile.getEmail().contains("@nauta.cu") && !userProfile.getEmail().isEmpty())
                            MailMonitorService.resetIdle(SijuApplication.this);
                        inBackground = false;
                    }
                    @Override
                    public void onBackground() {
                        Log.d("X00010110001", "app is from foreground to background");
                        inBackground = true;
                    }
                });
    }
}
