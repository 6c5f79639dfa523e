/*
 * Hosts the app's settings: one activity swaps preference fragments into a container, starting
 * with the general list or, for a matching intent action, the chat or email screen. Sub-screen
 * fragments set their own static flag and the general list clears them all, and each screen writes
 * the toolbar title through a static view; back and up read those flags to choose between
 * returning to the general list and leaving. Most preference changes pass through
 * updatePreferenceValue, which sets summaries, applies language, theme and vibration effects and
 * broadcasts a change notice. Deleting the server inbox goes from a confirmation dialog, by local
 * broadcast, to the activity's receiver, which runs a background mail task.
 */
package com.elvotra.siju;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotra.siju.nauta.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * The static native key getters below are read by the nested static fragments as well as by this
 * activity, and the change notice action comes from MainActivity.actionPCH().
 */
public class SettingsActivity extends MainActivity {

    /**
     * One flag per sub-screen. A fragment being created sets its own flag and clears most of the
     * others, and onBackPressed and onExitClicked read them. Because they are static, they outlive
     * any one activity instance and are shared by every fragment, whichever activity holds it.
     */
    private static boolean isDndScreen;
    private static boolean isDataScreen;
    private static boolean isMessagesScreen;
    private static boolean isAdvancedScreen;
    private static boolean isEmailScreen;
    private static boolean isNetworkScreen;
    private static boolean isGeneralScreen;

    /**
     * Static so that the static nested fragments, which hold no reference to this activity, can
     * write the toolbar title. It points at the view from whichever activity assigned it last.
     */
    private static TextView titleView;
    /**
     * Intent action captured in onCreate. A non-empty value means the screen was opened directly
     * on one sub-screen, so back and up leave the activity instead of returning to the general
     * list.
     */
    private String action;
    /**
     * Account settings built from the application preferences in onCreate. DeleteInboxReceiver
     * hands this to each DeleteInboxTask it starts.
     */
    private UserSettings mailAccount;
    /**
     * Shown by DeleteInboxTask while the server delete runs. It is kept on the activity so the
     * task's result step can find and dismiss it.
     */
    MaterialDialog progressDialog;
    /**
     * Kept so that onDestroy can unregister the same instance that onCreate registered.
     */
    private DeleteInboxReceiver deleteInboxReceiver;

    static {
        // Loads the native library before any native getter below can run. Calling a getter
        // without the library loaded throws UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    /**
     * Preference keys come from the native library. The fragments pass them to findPreference and
     * the prefs helpers, so each returned key must match a key in the preference XML, or
     * findPreference returns null and the following call throws.
     */
    public static native String getLanguageKey();

    public static native String getKeyRec();

    public static native String getDeleteMessageKey();

    public static native String getKeySonido();

    public static native String getKeyVibracion();

    public static native String getKeyStatus();

    public static native String getKeyDom();

    public static native String getKeyavatar();

    public static native String getKeyPho();

    public static native String getKeyMessageCodeProtect();

    public static native String getKeyCloseSession();

    public static native String getKeyToken();

    public static native String getKeyPassword();

    public static native String isNauta();

    /**
     * On a sub-screen reached from the general list, back swaps the general list in again and
     * restores its title instead of leaving. When the activity was opened with an action, or when
     * the general list is showing (its onCreate clears every flag), back falls through to the
     * inherited handling.
     */
    @Override
    public void onBackPressed() {
        if (isDndScreen || isDataScreen || isMessagesScreen || isAdvancedScreen || isEmailScreen || isNetworkScreen) {
            // The custom title view carries the title, so the action bar's own title stays hidden
            // on every screen.
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            if (action == null || action.isEmpty()) {
                // Uses replace without the back stack, so the fragment manager holds no history;
                // the static flags are the only record of where the user is.
                getFragmentManager().beginTransaction().replace(R.id.setting, new GeneralSettingsFragment()).commit();
                titleView.setText(R.string.Settings);
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Inflates the layout and sets up the toolbar, then picks the first fragment from the intent
     * action. It also registers the delete-inbox receiver, which stays registered until onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.x00011011101);
        // titleView is static so the nested fragments can set the toolbar title. It must be
        // assigned here, before the fragment added below runs its onCreate; a fragment restored
        // inside super.onCreate finds no toolbar yet and leaves the title as set here.
        titleView = findViewById(R.id.toolbar_title);
        Toolbar toolbar = findViewById(R.id.toolbar);
        titleView.setText(R.string.Settings);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_siju_icon_flechalante_blue));
        }
        // Built once per activity and passed by reference to every delete task started from this
        // instance.
        mailAccount = new UserSettings(this, SijuApplication.getInstance().getPrefs());
        // Read before the fragment is chosen; onBackPressed and onExitClicked rely on the same
        // value later.
        action = getIntent().getAction();
        SettingsActivity settings = this;
        // The toolbar's up arrow goes through onExitClicked rather than straight to onBackPressed,
        // so it can also reset the general screen.
        toolbar.setNavigationOnClickListener(view -> settings.onExitClicked(view));
        FragmentTransaction fragmentTransaction;
        PreferenceFragment fragmentPreference;
        // Example: action "settings_email" opens EmailSettingsFragment directly, and
        // "ajustes_chats" opens MessageSettingsFragment. Any other non-empty action, or no action
        // at all, opens GeneralSettingsFragment.
        if (action != null && !action.isEmpty()) {
            switch (action) {
                case "ajustes_chats":
                    fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentPreference = new MessageSettingsFragment();
                    break;
                case "settings_email":
                    fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentPreference = new EmailSettingsFragment();
                    break;
                default:
                    fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentPreference = new GeneralSettingsFragment();
                    break;
            }
        } else {
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentPreference = new GeneralSettingsFragment();
        }
        // Uses replace rather than add, so when the activity is re-created it swaps out the
        // fragment restored into R.id.setting instead of stacking a second one on top.
        fragmentTransaction.replace(R.id.setting, fragmentPreference)
                .commit();
        // Registered with the application context's local broadcast manager, so only senders in
        // this process that use the same manager reach it. The delete-inbox confirmation in
        // GeneralSettingsFragment is one such sender.
        IntentFilter intentFilter = new IntentFilter();
        deleteInboxReceiver = new DeleteInboxReceiver();
        intentFilter.addAction(actionDI());
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(deleteInboxReceiver, intentFilter);
    }

    /**
     * Unlike onBackPressed, this also checks isGeneralScreen. When there is no launch action and a
     * flag is set, it shows the general list again; otherwise it defers to onBackPressed, which
     * then applies its own checks.
     */
    private void onExitClicked(View view) {
        if ((isDndScreen || isDataScreen || isMessagesScreen || isAdvancedScreen || isEmailScreen || isGeneralScreen || isNetworkScreen) && (action == null || action.isEmpty())) {
            getFragmentManager().beginTransaction().replace(R.id.setting, new GeneralSettingsFragment()).commit();
            titleView.setText(R.string.Settings);
        } else onBackPressed();
    }

    /**
     * Finishes a dial that a bolsa preference click had to put off until CALL_PHONE was granted:
     * request code 5 comes from consultBolsaKey and 6 from addBolsaKey. A denied result, or any
     * other request code, returns without dialing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int number;
        switch (requestCode) {
            case 5:
                // grantResults can be empty when the permission request is interrupted, so its
                // length is checked before index 0 is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    number = 5;
                    break;
                }
                return;

            case 6:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    number = 6;
                    break;
                }
                return;
            default:
                return;
        }
        // Reached only through one of the breaks above, so only after the permission was granted.
        dialBolsaCode(number);
    }

    /**
     * Code 5 dials the consult number and any other value dials the add number. Both pass '#'
     * through Uri.encode, because a raw '#' would start a URI fragment and be cut from the dialed
     * number.
     */
    private void dialBolsaCode(int code) {
        boolean isConsultCode = code == 5;
        Intent intentCall = new Intent(Intent.ACTION_CALL);
        if (isConsultCode) {
            intentCall.setData(Uri.parse("tel:*222*328" + Uri.encode("#")));
        } else {
            intentCall.setData(Uri.parse("tel:*133*1*2" + Uri.encode("#")));
        }
        // ACTION_CALL needs CALL_PHONE when it is launched. Checking again returns silently if the
        // permission is missing, rather than letting startActivity throw a SecurityException.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
            return;
        startActivity(intentCall);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. Without it, the local manager would keep
        // holding the receiver, and through it this activity.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(deleteInboxReceiver);
    }

    /**
     * Top-level list. It binds the language, theme, contact and scroll entries to
     * updatePreferenceValue and turns the other entries into click actions that open sub-screens,
     * confirmation dialogs or phone calls.
     */
    public static class GeneralSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        /**
         * Reads from the default shared preferences; a key that was never stored yields an empty
         * string.
         */
        public static String getStringPref(Context context, String key) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String defaultValue = "";
            return sharedPref.getString(key, defaultValue);
        }

        /**
         * Writes with apply(): the next read sees the new value at once from memory, while the
         * disk write completes later.
         */
        public static void putStringPref(Context context, String key, String value) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(key, value);
            editor.apply();
        }

        public static void putBooleanPref(Context context, String key, boolean value) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }

        /**
         * Registers this fragment as the change listener, then calls onPreferenceChange once with
         * the stored value, so the summary shows the current value before the user changes
         * anything. A key with no stored value is passed as an empty string.
         */
        private void bindStringPreference(Preference preference) {
            preference.setOnPreferenceChangeListener(this);
            onPreferenceChange(
                    preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        }

        /**
         * Boolean counterpart of bindStringPreference; a key with no stored value is passed as
         * true.
         */
        private void bindBooleanPreference(Preference preference) {
            preference.setOnPreferenceChangeListener(this);
            onPreferenceChange(
                    preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .getBoolean(preference.getKey(), true));
        }

        /**
         * A key with no stored value reads as true here. updateDndSummary and the lite toggle both
         * rely on this default.
         */
        public static boolean getBooleanPref(Context context, String key) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            boolean defaultValue = true;
            return sharedPref.getBoolean(key, defaultValue);
        }

        /**
         * The summary mirrors saveModeKey, the switch on the do-not-disturb screen. When that key
         * is unset it shows the active text, because getBooleanPref defaults to true.
         */
        public void updateDndSummary() {
            Preference preference = findPreference("notdisturbKey");
            preference.setSummary(getText(getBooleanPref(getActivity(), "saveModeKey") ? R.string.active : R.string.no_active).toString());
        }

        public void updateSijuLiteSummary() {
            Preference preference = findPreference("sijuLiteKey");
            preference.setSummary(getText(getBooleanPref(getActivity(), "activateSijuLiteKey") ? R.string.active : R.string.no_active).toString());
        }

        /**
         * Clears all seven screen flags, so back and up treat this as the root list. It then
         * inflates general_settings and wires its entries.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            isDndScreen = false;
            isDataScreen = false;
            isMessagesScreen = false;
            isEmailScreen = false;
            isAdvancedScreen = false;
            isNetworkScreen = false;
            isGeneralScreen = false;
            addPreferencesFromResource(R.xml.general_settings);
            // Each key must exist in general_settings; otherwise findPreference returns null and
            // the bind call throws.
            bindStringPreference(findPreference(getLanguageKey()));
            bindStringPreference(findPreference("themeKey"));
            bindStringPreference(findPreference("contactsToShowKey"));
            bindBooleanPreference(findPreference("activateScrollKey"));
            // Stored account email, or an empty string when none is saved. It is used only for the
            // title check on the do-not-disturb entry below.
            String email = SijuApplication.getInstance().getPrefs().getString(emailKey(), "");
            Preference preferenceBlackList = findPreference("blackListKey");
            Preference preferenceVersion = findPreference("versionKey");
            preferenceBlackList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), BlackListActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
            preferenceVersion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), AboutActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
            Preference preferenceDnd = findPreference("notdisturbKey");
            // When the email does not contain the domain checked here, the entry gets the plain
            // do-not-disturb title; otherwise the title from the XML stays.
            if (!email.contains("@nauta.cu"))
                preferenceDnd.setTitle(R.string.mode_not_disturbe);
            // Set once here, and again by nothing in this fragment. A change made on the
            // do-not-disturb screen shows when this fragment is created anew on return.
            updateDndSummary();
            preferenceDnd.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Going back from the new screen is handled by the activity's screen flags,
                    // not by the fragment manager, because no back stack entry is added.
                    getFragmentManager().beginTransaction().replace(R.id.setting, new DoNotDisturbSettingsFragment()).commit();
                    return true;
                }
            });
            if ("com.elvotra.siju.nauta".equals("com.elvotra.siju.nauta")) {
                Preference preferenceNetwork = findPreference("networkKey");
                preferenceNetwork.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        getFragmentManager().beginTransaction().replace(R.id.setting, new NetworkSettingsFragment()).commit();
                        return true;
                    }
                });
                Preference preferenceSijuLite = findPreference("sijuLiteKey");
                updateSijuLiteSummary();
                preferenceSijuLite.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Read at click time rather than cached, so the branch follows the latest
                        // stored value. With the key unset it reads true, so the first click turns
                        // the mode off without a dialog.
                        boolean activate = getBooleanPref(getActivity(), "activateSijuLiteKey");
                        if (!activate) {
                            // Turning the mode on asks for confirmation first; turning it off in
                            // the else branch does not.
                            new MaterialDialog.Builder(getActivity())
                                    .title(R.string.Confirmation)
                                    .content("Activa esta opción si quieres disminuir al mínimo el consumo de tus datos. Ten en cuenta que no se transmitirán notificaciones de tipo 'está escribiendo' ni se enviarán confirmaciones independientes")
                                    .positiveText("ACTIVAR")
                                    .negativeText(R.string.CANCEL)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            putBooleanPref(getActivity(), "activateSijuLiteKey", true);
                                            // Called after the flag is written, so anything
                                            // resetIdle reads from the preferences already holds
                                            // the new value. The summary is refreshed last so it
                                            // matches what was stored.
                                            MailMonitorService.resetIdle(getActivity());
                                            updateSijuLiteSummary();
                                            dialog.dismiss();
                                        }
                                    })
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else {
                            putBooleanPref(getActivity(), "activateSijuLiteKey", false);
                            MailMonitorService.resetIdle(getActivity());
                            updateSijuLiteSummary();
                        }
                        return true;
                    }
                });
                Preference deleteInboxPreference = findPreference(getDeleteMessageKey());
                deleteInboxPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The fragment holds no mail account. After confirmation it only sends the
                        // local delete broadcast, which the activity's DeleteInboxReceiver picks
                        // up to start DeleteInboxTask.
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.Confirmation)
                                .content(R.string.confirmate_delete_inbox)
                                .positiveText(R.string.OK)
                                .negativeText(R.string.CANCEL)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                        Intent intentBI = new Intent();
                                        intentBI.setAction(actionDI());
                                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intentBI);
                                    }
                                })
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                        return true;
                    }
                });
                Preference consultBolsaPreference = findPreference("consultBolsaKey");
                consultBolsaPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Without CALL_PHONE, this requests it with code 5 on the activity and
                        // stops; the activity's onRequestPermissionsResult dials once the
                        // permission is granted. With it, this dials at once, using the same
                        // number as dialBolsaCode(5).
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.CALL_PHONE},
                                    5);

                        } else {
                            String dial = "tel:" + "*222*328" + Uri.encode("#");
                            Intent intentCall = new Intent(Intent.ACTION_CALL);
                            intentCall.setData(Uri.parse(dial));
                            startActivity(intentCall);
                        }
                        return true;
                    }
                });
                Preference addBolsaPreference = findPreference("addBolsaKey");
                addBolsaPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Same flow as the consult entry, but with request code 6 and the number
                        // that dialBolsaCode uses for any code other than 5.
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.CALL_PHONE},
                                    6);

                        } else {
                            String dial = "tel:" + "*133*1*2" + Uri.encode("#");
                            Intent intentCall = new Intent(Intent.ACTION_CALL);
                            intentCall.setData(Uri.parse(dial));
                            startActivity(intentCall);
                        }
                        return true;
                    }
                });

            }
            // The data, messages and email entries each swap in their sub-screen the same way.
            // Each new fragment's onCreate then sets its own flag and title.
            Preference preferenceData = findPreference("dataKey");
            preferenceData.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    getFragmentManager().beginTransaction().replace(R.id.setting, new DataUsageFragment()).commit();
                    return true;
                }
            });
            Preference preferenceMessage = findPreference("messagesKey");
            preferenceMessage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    getFragmentManager().beginTransaction().replace(R.id.setting, new MessageSettingsFragment()).commit();
                    return true;
                }
            });
            Preference preferenceMail = findPreference("emailsKey");
            preferenceMail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    getFragmentManager().beginTransaction().replace(R.id.setting, new EmailSettingsFragment()).commit();
                    return true;
                }
            });
        }

        /**
         * Delegates to the shared handler. getActivity() returns null once the fragment is
         * detached, and the handler checks for that before the lite-mode and broadcast steps.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            return updatePreferenceValue(getActivity(), preference, value);
        }
    }

    /**
     * Edits the quiet-hours window: the saveModeKey switch, plus start and end times stored as
     * unpadded "H:m" strings and chosen through TimePickerDialog.
     */
    public static class DoNotDisturbSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        /**
         * Upper-cases the title text and clears the toolbar's own title, so only the custom view
         * shows it.
         */
        private void setDndTitle() {
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            if (toolbar == null) return;
            titleView.setText(getString(R.string.mode_not_disturbe).toUpperCase());
            toolbar.setTitle(null);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Sets this screen's flag and clears five of the others before the XML is inflated.
            isDndScreen = true;
            isDataScreen = false;
            isMessagesScreen = false;
            isAdvancedScreen = false;
            isGeneralScreen = false;
            isNetworkScreen = false;
            addPreferencesFromResource(R.xml.profile_aeroplane);
            setDndTitle();
            SwitchPreference switchPreference = (SwitchPreference) findPreference("saveModeKey");
            Preference preferenceStartTime = findPreference("startDisturbKey");
            Preference preferenceEndTime = findPreference("endDisturbKey");
            String startTime = GeneralSettingsFragment.getStringPref(getActivity(), "startDisturbKey");
            String endTime = GeneralSettingsFragment.getStringPref(getActivity(), "endDisturbKey");
            // Seeds defaults before the bind calls below, so their first summaries have a value to
            // format. Because apply() updates memory at once, the reads in bindDndPreference see
            // the seeded values. In an English locale, start "0:1" shows as 12:01 AM and end "6:0"
            // as 06:00 AM.
            if (startTime == null || startTime.isEmpty()) {
                GeneralSettingsFragment.putStringPref(getActivity(), "startDisturbKey", "0:1");

            }
            if (endTime == null || endTime.isEmpty()) {
                GeneralSettingsFragment.putStringPref(getActivity(), "endDisturbKey", "6:0");
            }
            // Each time picker reads the stored string at click time, so it opens on the latest
            // saved value rather than the one present when the screen was built.
            preferenceStartTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String time = GeneralSettingsFragment.getStringPref(getActivity(), "startDisturbKey");
                    TimePickerDialog.createStartDialog(getActivity(), time, preferenceStartTime);
                    return true;
                }
            });
            preferenceEndTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String time = GeneralSettingsFragment.getStringPref(getActivity(), "endDisturbKey");
                    TimePickerDialog.createEndDialog(getActivity(), time, preferenceEndTime);
                    return true;
                }
            });
            // Binds for the initial summaries. Later edits go through TimePickerDialog, which
            // writes the preferences directly and sets the summary itself, because direct writes
            // do not call this listener.
            bindDndPreference(preferenceStartTime);
            bindDndPreference(preferenceEndTime);
        }

        /**
         * Switches get no summary. Time entries parse the stored "H:m" with the 12-hour pattern
         * hh:mm, whose lenient parsing still accepts hours 0 to 23, and then format it with an
         * AM/PM marker. Example: "18:5" parses as 18:05 and shows as 06:05 PM. A value that does
         * not parse, such as an empty string, leaves the summary as it was, and the method still
         * returns true.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            if (!(preference instanceof SwitchPreference)) {
                SimpleDateFormat sdfSource = new SimpleDateFormat("hh:mm", Locale.getDefault());
                Date date = null;
                try {
                    date = sdfSource.parse(stringValue);
                    SimpleDateFormat sdfDestination = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                    stringValue = sdfDestination.format(date);
                    preference.setSummary(stringValue);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        /**
         * Same binding pattern as the general screen, but routed to this fragment's time
         * formatting; an unset key is passed as an empty string.
         */
        private void bindDndPreference(Preference preference) {
            preference.setOnPreferenceChangeListener(this);
            onPreferenceChange(
                    preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        }
    }

    /**
     * Shows the preferences declared in network_settings under a fixed title, and marks the
     * network screen so back returns to the general list.
     */
    public static class NetworkSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
        private void setNetworkTitle() {
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            if (toolbar == null) return;
            titleView.setText("AJUSTES DE RED");
            toolbar.setTitle(null);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            isDndScreen = false;
            isDataScreen = false;
            isMessagesScreen = false;
            isAdvancedScreen = false;
            isGeneralScreen = false;
            isNetworkScreen = true;
            addPreferencesFromResource(R.xml.network_settings);
            setNetworkTitle();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            return false;
        }
    }

    /**
     * Chat settings: sound, vibration and error-sound entries bound to updatePreferenceValue, a
     * protection code set through ProtectedDialog, and a message text size chosen in a number
     * dialog.
     */
    public static class MessageSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        private void setMessagesTitle() {
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            if (toolbar == null) return;
            titleView.setText(R.string.Conversations);
            toolbar.setTitle(null);
        }

        /**
         * Same pattern as the general screen's binders; an unset boolean key is passed as true.
         */
        private void bindBooleanPreference(Preference preference) {
            preference.setOnPreferenceChangeListener(this);
            onPreferenceChange(
                    preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .getBoolean(preference.getKey(), true));
        }

        private void bindStringPreference(Preference preference) {
            preference.setOnPreferenceChangeListener(this);
            onPreferenceChange(
                    preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            isDndScreen = false;
            isDataScreen = false;
            isMessagesScreen = true;
            isAdvancedScreen = false;
            isNetworkScreen = false;
            addPreferencesFromResource(R.xml.messages_settings);
            setMessagesTitle();
            bindStringPreference(findPreference("soundErrorKey"));
            // Binding passes the stored value. When vibration is already stored as on,
            // updatePreferenceValue compares on with on and does not vibrate.
            bindBooleanPreference(findPreference(getKeyVibracion()));
            bindStringPreference(findPreference(getKeySonido()));
            Preference preferenceCodeMessageProtected = findPreference("protectMessagesKey");
            preferenceCodeMessageProtected.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // An empty stored code means no code has been set, so the first dialog saves
                    // its entry directly. Otherwise the current code must pass verifyMessageCode
                    // before a new one can be entered.
                    if (GeneralSettingsFragment.getStringPref(getActivity(), getKeyMessageCodeProtect()).isEmpty()) {
                        ProtectedDialog.showWithOkListener(getActivity(), ProtectedDialog.InputType.ADDPROTECTEDCHAT,
                                getActivity().getString(R.string.look), "", new ProtectedDialog.OkListener() {
                                    @Override
                                    public void onOkClicked(ProtectedDialog dialog, String code) {
                                        GeneralSettingsFragment.putStringPref(getActivity(), getKeyMessageCodeProtect(), code);
                                        dialog.dismiss();
                                    }
                                });
                    } else {
                        // Second step: closes the verification dialog and opens a fresh one whose
                        // OK saves the entry as the new code. The verified code passed in is not
                        // used here.
                        final ProtectedDialog.OkListener onOkListenerNewCode = new ProtectedDialog.OkListener() {
                            @Override
                            public void onOkClicked(ProtectedDialog dialog, String code) {
                                dialog.dismiss();
                                ProtectedDialog.showWithOkListener(getActivity(), ProtectedDialog.InputType.ADDPROTECTEDCHAT,
                                        getActivity().getString(R.string.look), "", new ProtectedDialog.OkListener() {
                                            @Override
                                            public void onOkClicked(ProtectedDialog dialog, String code) {
                                                GeneralSettingsFragment.putStringPref(getActivity(), getKeyMessageCodeProtect(), code);
                                                dialog.dismiss();
                                            }
                                        });
                            }
                        };
                        // The current code must be verified before a new one can be set
                        ProtectedDialog.OkListener onOkListenerBased = new ProtectedDialog.OkListener() {
                            @Override
                            public void onOkClicked(ProtectedDialog dialog, String code) {
                                // On a mismatch the dialog stays open with an error on its code
                                // field, so the user can try again.
                                if (verifyMessageCode(getActivity(), code)) {
                                    onOkListenerNewCode.onOkClicked(dialog, code);
                                } else {
                                    ((EditText) dialog.findViewById(R.id.txt_code)).setError(getActivity().getText(R.string.invalid_code));
                                }
                            }
                        };
                        ProtectedDialog.showWithOkListener(getActivity(), ProtectedDialog.InputType.ADDPROTECTEDCHAT,
                                getActivity().getString(R.string.look), "", onOkListenerBased);
                    }
                    return true;
                }
            });

            // The text size is stored as a decimal string under textSizeMessagesKey, and an empty
            // or missing value means 17. A non-numeric stored value makes Integer.valueOf throw
            // NumberFormatException.
            final PickerNumberSizePreference sizePreference = (PickerNumberSizePreference) findPreference("sizeTextPreferenceKey");
            String valueTextSize = GeneralSettingsFragment.getStringPref(getActivity(), "textSizeMessagesKey");
            int size = valueTextSize != null && !valueTextSize.isEmpty() ? Integer.valueOf(valueTextSize) : 17;
            sizePreference.setSize(size);

            sizePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // Read again at click time, because an earlier dialog may have changed the
                    // size after onCreate.
                    String valueTextSize = GeneralSettingsFragment.getStringPref(getActivity(), "textSizeMessagesKey");
                    int size = valueTextSize != null && !valueTextSize.isEmpty() ? Integer.valueOf(valueTextSize) : 17;
                    final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                            .title("Tamaño del texto")
                            .customView(R.layout.custom_view, false)
                            .positiveText(R.string.OK)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Finds the picker again in the dialog's custom view. Its
                                    // value is saved as a string and pushed into the preference
                                    // row through setSize, so the row updates without rebuilding
                                    // the screen.
                                    View positiveAction = dialog.getCustomView();
                                    if (positiveAction != null) {
                                        CustomNumberPicker numberPicker = (CustomNumberPicker) positiveAction.findViewById(R.id.numberPicker);
                                        int size = numberPicker.getValue();
                                        GeneralSettingsFragment.putStringPref(getActivity(), "textSizeMessagesKey", String.valueOf(size));
                                        sizePreference.setSize(size);
                                    }
                                }
                            })
                            .build();
                    View positiveAction = dialog.getCustomView();
                    if (positiveAction != null) {
                        CustomNumberPicker numberPicker = (CustomNumberPicker) positiveAction.findViewById(R.id.numberPicker);
                        // The range is 15 to 25, and the stored or default size is preselected;
                        // for example, 17 is preselected when nothing was saved.
                        numberPicker.setMaxValue(25);
                        numberPicker.setDividerColor(ColorPalette.accentCyan);
                        numberPicker.setMinValue(15);
                        numberPicker.setValue(size);
                    }
                    dialog.show();
                    return true;
                }

            });

        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            return updatePreferenceValue(getActivity(), preference, value);
        }

    }

    /**
     * Binds the mail download size, delete policy, sound and switch entries to
     * updatePreferenceValue. It adds no click actions of its own.
     */
    public static class EmailSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        private void setEmailTitle() {
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            if (toolbar == null) return;
            titleView.setText(R.string.setting_mail);
            toolbar.setTitle(null);
        }

        private void bindBooleanPreference(Preference preference) {
            preference.setOnPreferenceChangeListener(this);
            onPreferenceChange(
                    preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .getBoolean(preference.getKey(), true));
        }

        private void bindStringPreference(Preference preference) {
            preference.setOnPreferenceChangeListener(this);
            onPreferenceChange(
                    preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            isDndScreen = false;
            isDataScreen = false;
            isMessagesScreen = false;
            isAdvancedScreen = false;
            isEmailScreen = true;
            isNetworkScreen = false;
            // Inflated after the flags are set, so a back press during the binding below already
            // sees the email screen flag.
            addPreferencesFromResource(R.xml.mail_settings);
            setEmailTitle();
            bindStringPreference(findPreference("account_autodownload_size"));
            bindStringPreference(findPreference("delete_policy"));
            bindStringPreference(findPreference("soundErrorEmailKey"));
            bindStringPreference(findPreference("sonidoMailKey"));
            bindBooleanPreference(findPreference("activateEmailKey"));
            bindBooleanPreference(findPreference("activatePreviewEmailListKey"));


        }

        @Override

        public boolean onPreferenceChange(Preference preference, Object value) {
            return updatePreferenceValue(getActivity(), preference, value);
        }

    }

    /**
     * Shows stored traffic counts. The preference rows are looked up in onCreate and filled with
     * counts computed off the main thread once the view exists.
     */
    public static class DataUsageFragment extends PreferenceFragment {
        Preference outPreference;
        Preference inPreference;
        Preference totalPreference;
        Preference totalImagePreference;
        Preference totalAudioPreference;
        Preference totalContactsPreference;
        Preference totalFilesPreference;
        Preference inPEmailPreference;
        Preference outPEmailPreference;
        Preference draftPEmailPreference;
        Preference trashPEmailPreference;
        Preference totalPEmailPreference;

        private void setDataTitle() {
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            if (toolbar == null) return;
            titleView.setText(R.string.data_transmited);
            toolbar.setTitle(null);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            isDataScreen = true;
            isDndScreen = false;
            isMessagesScreen = false;
            isAdvancedScreen = false;
            isNetworkScreen = false;
            addPreferencesFromResource(R.xml.data_settings);
            setDataTitle();
            outPreference = findPreference("chatSentKey");
            inPreference = findPreference("chatRecivedKey");
            totalPreference = findPreference("totalKey");
            totalImagePreference = findPreference("totalImageKey");
            totalAudioPreference = findPreference("totalAudioKey");
            totalContactsPreference = findPreference("totalContactsKey");
            totalFilesPreference = findPreference("totalFilesKey");
            inPEmailPreference = findPreference("emailInboxKey");
            outPEmailPreference = findPreference("emailSendKey");
            draftPEmailPreference = findPreference("emailDraftKey");
            trashPEmailPreference = findPreference("emailDeletedKey");
            totalPEmailPreference = findPreference("emailTotalKey");

        }

        /**
         * The task starts here rather than in onCreate; its result writes into the preference
         * fields that onCreate looked up.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            new DataStatsTask().execute();

        }

        /**
         * All counts start at 0. If a query throws, the exception is swallowed: counts read before
         * the failure keep their values, later ones stay 0, and both totals stay 0 because they
         * are summed last.
         */
        private class DataStatsTask extends AsyncTask<Void, Void, Void> {
            int totalImage = 0, outMessage = 0, inMessage = 0, totalContact = 0, totalAudio = 0, totalFiles = 0, totalMessage = 0;
            int inPEmail = 0, outPEmail = 0, draftPEmail = 0, deletePEmail = 0, totalPEmail = 0;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Received and sent chat messages are split by the isMe column, with values 0
                    // and 1. The other chat counts filter on the type column, and each long count
                    // is cast to int.
                    inMessage = (int) Message2.count(Message2.class, "isMe=?", new String[]{0 + ""});
                    outMessage = (int) Message2.count(Message2.class, "isMe=?", new String[]{1 + ""});
                    totalImage = (int) Message2.count(Message2.class, "type=?", new String[]{2 + ""});
                    totalAudio = (int) Message2.count(Message2.class, "type=?", new String[]{6 + ""});
                    totalContact = (int) Message2.count(Message2.class, "type=?", new String[]{4 + ""});
                    totalFiles = (int) Message2.count(Message2.class, "type=?", new String[]{14 + ""});
                    // Email counts filter on folder values 1, 3, 4 and 5, and their sum is the
                    // email total.
                    inPEmail = (int) EmailMessage.count(EmailMessage.class, "folder=?", new String[]{1 + ""});
                    outPEmail = (int) EmailMessage.count(EmailMessage.class, "folder=?", new String[]{3 + ""});
                    draftPEmail = (int) EmailMessage.count(EmailMessage.class, "folder=?", new String[]{4 + ""});
                    deletePEmail = (int) EmailMessage.count(EmailMessage.class, "folder=?", new String[]{5 + ""});
                    // Example: 3 inbox, 2 sent, 1 draft and 0 deleted messages give an email total
                    // of 6. The chat total is likewise incoming plus outgoing, not the sum of the
                    // typed counts.
                    totalPEmail = inPEmail + outPEmail + draftPEmail + deletePEmail;
                    totalMessage = inMessage + outMessage;
                } catch (Exception e) {

                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The fragment may have been replaced, for example by back, before the counts
                // arrive. getString would throw on a detached fragment, so the results are dropped
                // in that case.
                if (!isAdded()) return;
                // Each summary is the count, a space and a localized label, for example "5 "
                // followed by the messages string. The files label is fixed text.
                totalImagePreference.setSummary(totalImage + " " + getString(R.string.picture_transmited));
                outPreference.setSummary(outMessage + " " + getString(R.string.messages));
                inPreference.setSummary(inMessage + " " + getString(R.string.messages));
                totalPreference.setSummary(totalMessage + " " + getString(R.string.messages));
                totalContactsPreference.setSummary(totalContact + " " + getString(R.string.contacts_transmited));
                totalAudioPreference.setSummary(totalAudio + " " + getString(R.string.audios_transmited));
                totalFilesPreference.setSummary(totalFiles + " archivos enviados");
                inPEmailPreference.setSummary(inPEmail + " " + getString(R.string.messages));
                outPEmailPreference.setSummary(outPEmail + " " + getString(R.string.messages));
                draftPEmailPreference.setSummary(draftPEmail + " " + getString(R.string.messages));
                trashPEmailPreference.setSummary(deletePEmail + " " + getString(R.string.messages));
                totalPEmailPreference.setSummary(totalPEmail + " " + getString(R.string.messages));


            }
        }
    }

    /**
     * Dialog with a time picker and two buttons. The left button closes it without saving. The
     * right button writes the chosen time as an unpadded "H:m" string to the start or end key and
     * sets the preference summary directly.
     */
    private static class TimePickerDialog extends Dialog {
        private TimePicker timePicker;
        private Preference preference;

        private enum TimePickerMode {START, END}

        /**
         * Cancel and outside touches are disabled, so only the buttons close the dialog. show()
         * runs inside the constructor, and any exception it throws is swallowed, so the dialog
         * simply does not appear.
         */
        TimePickerDialog(Context context, TimePickerMode timePickerMode, String time, Preference preference) {
            super(context, R.style.Theme_Dialog);
            this.preference = preference;
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            setContentView(R.layout.x00011100111);
            // The mode picks which key the confirm button writes: START writes startDisturbKey,
            // and END writes endDisturbKey.
            if (timePickerMode == TimePickerMode.START) initStartTimePicker(time);
            else initEndTimePicker(time);
            try {
                show();
            } catch (Exception e) {

            }


        }

        /**
         * Factories that name the mode; the dialog they return is already showing.
         */
        static TimePickerDialog createStartDialog(Context context, String time, Preference preference) {
            return new TimePickerDialog(context, TimePickerMode.START, time, preference);
        }

        static TimePickerDialog createEndDialog(Context context, String time, Preference preference) {
            return new TimePickerDialog(context, TimePickerMode.END, time, preference);
        }

        /**
         * Forces a 12-hour display, then presets the picker from the stored string through
         * HOUR_OF_DAY, so "18:5" selects 6:05 PM. A string that does not parse leaves the picker
         * at its default time.
         */
        private void initEndTimePicker(String time) {
            Button rightButton = findViewById(R.id.rightButton);
            Button leftButton = findViewById(R.id.leftButton);
            timePicker = findViewById(R.id.dialog_time_picker);
            timePicker.setIs24HourView(false);
            SimpleDateFormat sdfSource = new SimpleDateFormat("hh:mm", Locale.getDefault());
            Date data;
            try {
                data = sdfSource.parse(time);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(data);
                // API 23 added setHour and setMinute; older releases use the deprecated
                // setCurrentHour and setCurrentMinute.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                } else {
                    timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    timePicker.setMinute(calendar.get(Calendar.MINUTE));
                } else {
                    timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hour and minute are joined without padding, so 7 and 5 give "7:5", the same
                    // shape as the seeded defaults.
                    String hour = "";
                    String time =
                            (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? timePicker.getHour() : timePicker.getCurrentHour())
                                    + ":" +
                                    (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? timePicker.getMinute() : timePicker.getCurrentMinute());
                    // Writing through putStringPref does not call the preference's change
                    // listener, so the summary is formatted and set here instead. The value is
                    // saved before formatting, so a parse failure still keeps the new time.
                    GeneralSettingsFragment.putStringPref(getContext(), "endDisturbKey", time);
                    SimpleDateFormat sdfSource = new SimpleDateFormat("hh:mm", Locale.getDefault());
                    Date date;
                    try {
                        date = sdfSource.parse(time);
                        SimpleDateFormat sdfDestination = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                        hour = sdfDestination.format(date);
                        preference.setSummary(hour);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    dismiss();
                }
            });
        }

        /**
         * Mirrors initEndTimePicker for the start key: it presets the picker from the stored
         * string and saves to startDisturbKey when confirmed.
         */
        private void initStartTimePicker(String time) {
            final Button rightButton = findViewById(R.id.rightButton);
            Button leftButton = findViewById(R.id.leftButton);
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            timePicker = findViewById(R.id.dialog_time_picker);
            SimpleDateFormat sdfSource = new SimpleDateFormat("hh:mm", Locale.getDefault());
            Date data;
            try {
                data = sdfSource.parse(time);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(data);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                } else {
                    timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    timePicker.setMinute(calendar.get(Calendar.MINUTE));
                } else {
                    timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }


            // Confirm builds "H:m" from the picker's 24-hour values; for example, 0 and 30 give
            // "0:30", which shows as 12:30 AM.
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String hour = "";
                    String time =
                            (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? timePicker.getHour() : timePicker.getCurrentHour())
                                    + ":" +
                                    (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? timePicker.getMinute() : timePicker.getCurrentMinute());
                    GeneralSettingsFragment.putStringPref(getContext(), "startDisturbKey", time);
                    SimpleDateFormat sdfSource = new SimpleDateFormat("hh:mm", Locale.getDefault());
                    Date date;
                    try {
                        date = sdfSource.parse(time);
                        SimpleDateFormat sdfDestination = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                        hour = sdfDestination.format(date);
                        preference.setSummary(hour);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    dismiss();
                }
            });
        }
    }

    /**
     * Inner class, so it can reach the activity's progressDialog and show dialogs on the activity.
     * Started by DeleteInboxReceiver, it shows a progress dialog first, runs the server delete in
     * the background and shows the result afterwards.
     */
    private class DeleteInboxTask extends AsyncTask<Void, Void, Integer> {


        // Result codes: 100003 on error, 100025 when the inbox was emptied
        protected Integer deleteInboxOnServer(Void... params) {
            // Starts as the failure code. Only a full open, flag, expunge and close sequence
            // switches it to success; a missing folder also leaves the failure code.
            int state = 100003;
            try {
                // No authenticator is given; the credentials go straight to connect. The store
                // protocol comes from AppPreferences.prt() and the folder name from IB().
                Session session = Session.getInstance(mailAccount.getImapProperties(), null);
                Store store = session.getStore(AppPreferences.prt());
                store.connect(mailAccount.getEmail(),
                        mailAccount.getPassword());
                Folder rootFolder = store.getFolder(IB());
                if (rootFolder != null) {

                    if (rootFolder.exists()) {
                        try {
                            // The folder is opened read-write, because setting the DELETED flag
                            // changes it.
                            rootFolder.open(Folder.READ_WRITE);
                            Message[] messages = rootFolder.getMessages();
                            for (Message message : messages) {
                                // Flagging only marks each message. Nothing is removed until the
                                // folder is closed with expunge set to true.
                                message.setFlag(Flags.Flag.DELETED, true);
                            }
                            rootFolder.close(true);

                            store.close();
                            // Set only after store.close succeeds, so a failure while closing
                            // keeps the failure code.
                            state = 100025;
                        } catch (MessagingException e) {
                            e.printStackTrace();
                        }

                    }

                }


            } catch (MessagingException e) {
                state = 100003;

            }
            return state;
        }

        /**
         * Dismisses the progress dialog first. Only the success code shows a confirmation; on
         * failure the dialog simply closes. Errors from building the dialog, for example while the
         * activity is finishing, are swallowed.
         */
        protected void showDeleteResult(Integer integer) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            try {
                if (integer == 100025)
                    new MaterialDialog.Builder(SettingsActivity.this)
                            .title("Todo bien")
                            .content(R.string.delete_inbox_message_sucess)
                            .positiveText(R.string.OK).show();
            } catch (Exception e) {

            }
        }

        /**
         * Shadows the activity's field of the same name; the constructor fills it with the account
         * passed in by the receiver.
         */
        UserSettings mailAccount = null;

        DeleteInboxTask(UserSettings userSettings) {
            this.mailAccount = userSettings;
        }

        @Override
        protected void onPreExecute() {
            try {
                // Not cancelable, so the user cannot close it while the delete runs;
                // showDeleteResult dismisses it.
                progressDialog = new MaterialDialog.Builder(SettingsActivity.this)
                        .content("Eliminando mensajes del servidor")
                        .progress(true, 5)
                        .cancelable(false)
                        .show();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Runs on a background thread, because connecting to the mail server blocks.
            return deleteInboxOnServer(voids);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Runs on the main thread, where dialogs can be shown.
            showDeleteResult(integer);
        }
    }

    /**
     * Starts a new DeleteInboxTask for each matching broadcast, so repeated confirmations start
     * separate tasks.
     */
    public class DeleteInboxReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(actionDI())) {
                new DeleteInboxTask(mailAccount).execute();
            }
        }
    }

    /**
     * Shared change handler for the general, messages and email screens; it is also called once
     * for each bound preference when a screen is built. It sets the summary by preference type and
     * applies language, theme, vibration and lite-mode effects. It then broadcasts the change
     * notice when an activity is present and returns true, so the value is saved.
     */
    public static boolean updatePreferenceValue(Activity activity, Preference preference, Object value) {
        String stringValue = value.toString();
        if (stringValue != null)
            if (preference instanceof RingtonePreference) {
                // An empty ringtone value gets an empty summary. Otherwise the tone's title is
                // looked up, and a tone that cannot be resolved clears the summary.
                if (TextUtils.isEmpty(stringValue))
                    preference.setSummary("");
                else {
                    try {
                        Uri uri = Uri.parse(stringValue);
                        Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), uri);
                        if (ringtone == null) preference.setSummary(null);
                        else
                            preference.setSummary(ringtone.getTitle(preference.getContext()));
                    } catch (SecurityException securityException) {
                        // Reading a tone from user storage can throw SecurityException. The user
                        // is told to pick another tone, and the summary is left unchanged.
                        Toast.makeText(activity,
                                "Error. Tono en almacenamiento de usuario. Selecciona un tono diferente.",
                                Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(activity,
                                "Error desconocido. Selecciona un tono diferente.",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 for a value that is not among the entries, such as
                // an empty stored value, and the summary is then left as it was.
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                if (prefIndex >= 0)
                    preference.setSummary(listPreference.getEntries()[prefIndex]);
                // A language change applies the locale when the value is non-empty and recreates
                // the activity, so every string is reloaded. An empty value recreates without
                // changing the locale.
                if (preference.getKey().equals(getLanguageKey()) && listPreference.getValue() != value) {
                    if (!stringValue.isEmpty())
                        BitmapUtils.setLocale(activity, stringValue);
                    activity.recreate();
                } else if (preference.getKey().equals("themeKey") && listPreference.getValue() != value) {
                    // Any value other than "AppThemeLight" selects the black theme; recreate
                    // applies it to the rebuilt views.
                    activity.setTheme(value.equals("AppThemeLight") ? R.style.AppThemeLight : R.style.AppThemeBlack);
                    activity.recreate();
                }

            } else if (preference instanceof SwitchPreference) {
                if (preference.getKey().equals(getKeyVibracion())) {
                    // The change listener runs before the new value is saved, so this reads the
                    // old state. Example: stored false with new value "true" means the switch was
                    // just turned on, and a one-second vibration previews it.
                    boolean activeVibrator = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(getKeyVibracion(), false);
                    if ((stringValue.equals("true") && !activeVibrator)) {
                        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(1000);
                    }
                } else if (preference.getKey().equals("activateSijuLiteKey")) {
                    if (activity != null) {
                        // Same old-versus-new comparison: resetIdle runs only when the value
                        // actually changes, in either direction.
                        boolean state = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("activateSijuLiteKey", false);
                        if ((stringValue.equals("true") && !state) || (stringValue.equals("false") && state))
                            MailMonitorService.resetIdle(activity);
                    }
                }
            } else if (!preference.getKey().equals("sizeTextMessagesKey"))
                preference.setSummary(stringValue);
        // Sent with the activity's global sendBroadcast rather than the local manager, including
        // during the initial bind calls when a screen is built.
        if (activity != null) {
            Intent intent = new Intent();
            intent.setAction(MainActivity.actionPCH());
            activity.sendBroadcast(intent);
        }
        return true;
    }
}
