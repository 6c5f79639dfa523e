/*
 * Runs the app's main screen and holds static helpers for stored chat messages. The static block
 * loads native-lib, which backs the native string methods. onCreate applies the locale and the
 * theme, then either shows a forced-update screen or loads the avatar tile colours. It also
 * creates the shared session settings and registers a receiver that keeps the static connected
 * flag current. The static helpers build raw SQL over the messages table, save messages and hand
 * them to EventBroadcastReceiver.sendChatMessage, and change stored messages before broadcasting
 * update_message inside the app.
 */
package com.elvotra.siju;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvotra.siju.nauta.R;
import com.elvotra.siju.constants.TranslationLanguages;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity {


    // Used to load the 'native-lib' library on application startup.
    static {
        // Runs once when the class is initialised; if native-lib cannot be loaded, class
        // initialisation fails and none of the native methods below can be used.
        System.loadLibrary("native-lib");
    }

    /**
     * Filled in onCreate only on the normal path, not when the forced-update screen is shown, so
     * readers must allow for it being unset.
     */
    public static TypedArray letterTileColors;

    /**
     * Each native method is bound to native-lib on its first call, so a missing native symbol
     * throws UnsatisfiedLinkError at that call rather than at load time.
     */
    public static native String IB();

    public static native String UrlServices(String serviceCode);

    public static native String mpa5();

    public static native String miu8();

    public static native String email_cuenta();

    public static native String nameKey();

    public static native String emailKey();

    public static native String actionFirstTime();

    public static native String actionPCH();

    public static native String actionHelp();

    public static native String actionDI();

    public static native String actionEdit();

    public static native String J_token();

    public static boolean rememberMe, firstRun,
            showTutorial, debugMode;

    /**
     * Set only by checkPermissions, which runs on every onResume; that method only raises these
     * flags to true and never clears them.
     */
    public boolean hasContactsPermission = false;
    public boolean hasStoragePermission = false;
    public boolean hasCameraPermission = false;
    public boolean hasMicrophonePermission = false;

    public static native String aN();

    public static native String aS();

    public static native String S_Method();

    public static native String S_RsMTC();

    public static native String S_RcSCBN();

    public static native String S_cHC();

    public static native String S_cSCBN();

    public static native String S_RcHC();

    public static native String S_sMTC();

    public static native String J_numbers();

    public static native String J_username();

    public static native String S_state();

    public static native String J_value();

    public static native String J_contentutf();

    public static native String E_contentutf();

    public static native String S_contentType();

    public static native String J_unique();

    public static native String J_usernameTo();

    public static native String J_message();

    /**
     * Mail domain of the Nauta accounts.
     */
    public static String getNautaDomain() {
        return "@nauta.cu";
    }

    /**
     * Mail domain of the messenger's own accounts.
     */
    public static String getSijuDomain() {
        return "@messenger.example";
    }

    /**
     * Extra key of the Message2 carried by the new_message and sendMessage broadcasts.
     */
    public static String getMessageKey() {
        return AboutTheme.ExtraKeys.MESSAGE;
    }
    // Store session data for the app
    private static UserSettings session;

    /**
     * Written by connectionReceiver through setConnected, and false until the first
     * notifyConection broadcast arrives.
     */
    static boolean connected;

    // Receives connection state changes
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            if (intent.getAction().equals("com.elvotra.siju.nauta.actions.notifyConection")) {
                // A missing extra reads as 0 and counts as disconnected; any non-zero state counts
                // as connected.
                int connectionState = intent.getIntExtra(AboutTheme.ExtraKeys.CONNECTION_STATUS, 0);
                if (connectionState == 0) setConnected(false);
                else setConnected(true);

            }
        }
    };

    public native String ConstIntConstREGISTRATION_MESSAGE(String pk, String num, String ver, String dev);

    private String themeName;

    public static native int ConstMessageStatusRECIBED();


    public static ChatRoom findRoomByCode(String code) {
        // Sugar ORM query on the codeUnique column; if several rooms share the code the first one
        // returned wins, and no match gives null.
        List<ChatRoom> messageList = ChatRoom.find(ChatRoom.class, "codeUnique=?", code);
        if (messageList != null && messageList.size() > 0) return messageList.get(0);
        return null;
    }

    /***
     * Builds a query for the direct messages of the given email
     *
     * @param email
     * @return
     */
    public static String buildEmailMessagesQuery(String email) {
        // Single quotes in the email are doubled so the value stays one SQL literal, e.g. O'Neil
        // becomes O''Neil, and a null email becomes the text null. Only direct messages (roomID 0)
        // of type 1 or 5, in state 1 or 2, with fewer than two send attempts match.
        String query = "Select * FROM messages WHERE (email = '" + String.valueOf(email).replace("'", "''") + "' AND roomID=0) AND (sendIntents < 2 AND (state= 1 OR state =2) AND ( type = 1 OR type = 5))";
        return query;
    }


    public static String buildUnsentMessagesQuery(String email) {
        // Selects direct messages to this email in state 3 or 5 whose sendIntents is below 1, that
        // is, with no recorded send attempt.
        String query = "Select * FROM messages WHERE email = '" + String.valueOf(email).replace("'", "''") + "' AND roomID=0 AND ((state = 3 OR state = 5) AND sendIntents < 1)";
        return query;
    }

    public static String buildRoomMessagesQuery(Long roomId) {
        // Uses the same state and type filter as the email query but for one room, and allows up
        // to two earlier send attempts (sendIntents below 3).
        String query = "Select * FROM messages WHERE roomID = " + roomId + " AND (sendIntents < 3 AND (state= 1 OR state =2) AND ( type = 1 OR type = 5))";
        return query;
    }

    public static String buildSpamExcludeQuery() {
        // Leaves out four service addresses and keeps direct messages in state 3 or 5 with no send
        // attempt; GROUP BY email collapses the result to one row per address.
        String query = "Select * FROM messages WHERE (EMAIL != '" + "helpdesk@messenger.example" +
                "' AND EMAIL != '" + "referral@messenger.example" +
                "'  AND  EMAIL != '" + "assistant@messenger.example" +
                "' AND EMAIL != '" + "requests@relay.example" + "'" +
                " AND roomID=0 "
                + "AND (state = 3 OR state = 5) AND sendIntents < 1) GROUP BY email";
        return query;
    }

    /**
     * Save message to the database messages
     */
    public static long saveMessage(Context context, Message2 message) {

        // A null message is not saved, and 0 is returned in place of an id.
        if (message == null) return 0L;

        // Save & send the message to the service
        message.save();
        // The message is stored before it is handed to sendChatMessage.
        new EventBroadcastReceiver().sendChatMessage(context, message);
        return message.id;
    }

    /**
     * Generate unique ID
     */
    public static String generateMessageId(Long roomId, String type) {
        // Joins the room id to a random number from 1000 to 9999, e.g. room 12 may give "12-4821".
        return roomId + "-" + (new Random().nextInt(9000) + 1000);
    }

    public static String generateUniqueId(Long id, String email) {
        // Appends the email's hash, made non-negative and reduced modulo 9999, so the same id and
        // email always produce the same string.
        return id + "-" + Math.abs(email.hashCode()) % 9999;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Checks which runtime permissions are granted
     */
    private void checkPermissions() {
        // Each check stands on its own; a denied permission leaves its flag as it was instead of
        // setting it to false.
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            hasContactsPermission = true;
        }
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            hasStoragePermission = true;
        }
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            hasCameraPermission = true;
        }
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            hasMicrophonePermission = true;
        }
    }

    public static void updateMessages(Context context, ArrayList<Message2> list, Exception e) {
        // Nothing is done for an empty list or when the caller reports an error.
        if (list.size() <= 0 || e != null) return;

        for (int i = 0; i < list.size(); i++) {
            //first set translate to export
            Message2 message = Message2.findById(Message2.class, list.get(i).getId());
            if (message != null) {
                message.messageT = TranslationLanguages.PENDING_STATUS;
                message.save();
            }

            //send as message
            Intent intent = new Intent();
            intent.setAction("com.elvotra.siju.nauta.actions.update_message");
            // Limiting the broadcast to this package keeps the update_message intent inside the
            // app.
            intent.setPackage(context.getPackageName());
            intent.putExtra(AboutTheme.ExtraKeys.MESSAGE, message);
            context.sendBroadcast(intent);
        }
    }

    public static void updateMessageStates(Context context, List<Message2> list, Exception e) {
        // An empty list returns at once; unlike updateMessages, an error does not stop the loop
        // but decides the new state.
        if (list.size() <= 0) return;

        for (int j = 0; j < list.size(); j++) {
            if (list.get(j).state == 2 || list.get(j).state == 1 || list.get(j).state == 0) {
                Message2 message = Message2.findById(Message2.class, list.get(j).getId());

                if (message != null) {
                    // Each processed message counts one more send attempt, whatever the outcome.
                    message.sendIntents++;
                    // States 2 and 0 become 1 on success and 0 on error; e.g. state 2 with no
                    // exception becomes 1 and sendIntents goes up by one. A state 1 message keeps
                    // its state and only gains the attempt.
                    if (list.get(j).state == 2 || (list.get(j).state == 0)) {
                        message.state = (e == null) ? 1 : 0;
                    }
                    message.save();

                    //send as message
                    Intent intent = new Intent();
                    intent.setAction("com.elvotra.siju.nauta.actions.update_message");
                    intent.setPackage(context.getPackageName());
                    intent.putExtra(AboutTheme.ExtraKeys.MESSAGE, message);
                    context.sendBroadcast(intent);
                }
            }
        }
    }

    private void onExitClicked(View view) {
        finish();
    }

    private void showUpdateScreen(UpdateState content) {

        // Only UPDATE_FORCE has a screen; any other state leaves the current content unchanged.
        if (content == UpdateState.UPDATE_FORCE) {

            // Replaces the whole content with the update layout and turns its button into an exit
            // button that finishes this activity.
            super.setContentView(R.layout.x00011101100);

            ImageView imageView = (ImageView) findViewById(com.yalantis.ucrop.R.id.image);
            imageView.setImageResource(R.drawable.ic_cloud_download_white_24dp);

            TextView textView = (TextView) findViewById(R.id.txt_subtitle);
            textView.setEnabled(false);

            TextView textViewText = (TextView) findViewById(R.id.txt_text);
            textViewText.setText(R.string.new_version_force_info);

            Button button = (Button) findViewById(R.id.btn_next);
            button.setText(R.string.EXIT);
            button.setOnClickListener(this::onExitClicked);
        }
    }

    public static int getSessionId() {
        // Reads from the static session created in onCreate, so onCreate must have run at least
        // once in this process.
        return session.getThemeStyle();
    }

    private void setConnected(boolean connected) {
        // Writes the static field, so the state can be read through MainActivity.connected by
        // other classes in the package.
        MainActivity.connected = connected;
    }

    public boolean isContactsGranted() {
        return hasContactsPermission;
    }

    public boolean isStorageGranted() {
        return hasStoragePermission;
    }

    /**
     * Before use a message handle check security
     *
     * @param context
     * @param securityCode
     * @return true if the message code is correct to handle , otherwise false
     */
    public static boolean verifyMessageCode(Context context, String securityCode) {
        // The stored code must equal the given one exactly, case included.
        String codePref = SettingsActivity.GeneralSettingsFragment.getStringPref(context, SettingsActivity.getKeyMessageCodeProtect());
        return codePref.equals(securityCode);
    }

    public static void incrementSendIntents(Long idReceive) {
        // Unknown ids are ignored; otherwise the attempt count goes up by one and is saved.
        Message2 message2 = Message2.findById(Message2.class, idReceive);
        if (message2 != null) {
            message2.sendIntents++;
            message2.save();
        }
    }

    /**
     * Load a activity to show update method
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is set before the theme and any view, so later resources resolve in the
        // chosen language.
        BitmapUtils.setLocale(this, SettingsActivity.GeneralSettingsFragment.getStringPref(this, SettingsActivity.getLanguageKey()));

        // Get the theme name from preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Kept in a field so that onResume can detect a theme change made while the activity was
        // away.
        themeName = prefs.getString("themeKey", "AppThemeLight");

        // Any value other than AppThemeLight selects the black theme; setTheme has to run before a
        // content view is inflated.
        setTheme(themeName.equals("AppThemeLight") ? R.style.AppThemeLight : R.style.AppThemeBlack);
        // An intent with the update_force action gets the blocking update screen instead of the
        // normal setup.
        if (getIntent().getAction() != null
                && getIntent().getAction().equals("com.elvotra.siju.nauta.actions.update_force"))
            showUpdateScreen(UpdateState.UPDATE_FORCE);
        else {

            // Obtain a TypedArray of Material colors, to asign a color for avatars
            letterTileColors = getResources().obtainTypedArray(R.array.letter_tile_colors);
        }

        // Recreated on every onCreate, replacing the session that any earlier instance set.
        session = new UserSettings(getApplicationContext(), SijuApplication.getInstance().getPrefs());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elvotra.siju.nauta.actions.notifyConection");
        // Registered on the application context and unregistered in onDestroy.
        getApplicationContext().registerReceiver(connectionReceiver, intentFilter);

    }

    public enum UpdateState {
        UPDATE_FORCE, ERROR
    }

    @Override
    protected void onResume() {
        super.onResume();

        String theme = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("themeKey", "AppThemeLight");

        // Check to see if the theme has changed
        if (!themeName.equals(theme)) {
            // The new name is stored before the recreate, so this check and the recreated instance
            // agree.
            themeName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("themeKey", "AppThemeLight");

            setTheme(themeName.equals("AppThemeLight") ? R.style.AppThemeLight : R.style.AppThemeBlack);
            // Posting the recreate with a 1 ms delay lets onResume finish before the activity is
            // torn down and rebuilt.
            new Handler().postDelayed(this::recreateActivity, 1);
        }

        // Rechecked on every resume so that permissions granted in system settings are picked up.
        checkPermissions();

    }

    private void recreateActivity() {
        recreate();
    }

    @Override
    protected void onDestroy() {
        // Unregistered from the same application context used in onCreate; otherwise the receiver
        // would stay registered after this activity is gone.
        getApplicationContext().unregisterReceiver(connectionReceiver);
        super.onDestroy();
    }

}
