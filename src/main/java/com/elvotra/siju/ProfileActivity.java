/*
 * Profile screen that shows the user's avatar, display name and colour header, with an embedded
 * preference fragment for phone, recovery, province, password and colour. Changes made here (name,
 * colour, avatar path) are written to preferences and then announced with the actionPCH broadcast.
 * ProfileUpdateReceiver is registered on the application context in onCreate and removed in
 * onDestroy. It catches that broadcast, reloads UserSettings and redraws the header. New avatar
 * images arrive in onActivityResult from either the photo-chooser request or a UCrop crop. The
 * camera starts only when storage permissions are granted, and native methods supply the request
 * codes and the extras key used to match those results.
 */
package com.elvotra.siju;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.ColorInt;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.afollestad.appthemeengine.prefs.ATEColorPreference;
import com.afollestad.appthemeengine.prefs.BorderCircleView;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.bumptech.glide.Glide;
import com.elvotra.siju.Camera.CaptureActivity;
import com.elvotra.siju.nauta.R;
import com.vanniktech.emoji.EmojiTextView;
import com.vansuita.materialabout.views.CircleImageView;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;

public class ProfileActivity extends MainActivity implements
        ColorChooserDialog.ColorCallback {
    static {
        // Loads the native library behind the Const methods. This must happen before any of them
        // is called.
        System.loadLibrary("native-lib");
    }

    public native int ConstPermissionCodeLOCATION_MY();
    public native int ConstRequestCodePHOTO_CHOOSE();
    public native String ConstExtrasUPLOAD_MODEL();

    private CircleImageView avatarImage;
    private ImageView profileImage;
    private EmojiTextView nameView;
    private ImageButton editNameButton;
    private UserSettings userProfile;
    private LinearLayout settingsLayout;
    private String avatarPath = "";
    private ProfileUpdateReceiver profileUpdateReceiver;
    com.vanniktech.emoji.EmojiPopup emojiHandler = null;
    /**
     * This field is static so the fragment's onViewCreated can hand its colour swatch to the
     * activity's onColorSelection. It holds the swatch from the most recently created fragment
     * view.
     */
    private static BorderCircleView colorCircle;

    /**
     * Fills the header from userProfile: a tinted background at 0.7 alpha, the display name, and
     * the avatar. A non-empty avatar path is loaded with Glide and the method returns. If the path
     * is empty, or Glide throws, a 230 by 230 round text drawable is drawn instead, using the
     * name's first letter on the user's colour. For example, "Ana" gives "A", and an empty name
     * gives a circle with no letter.
     */
    private void bindHeader() {
        profileImage.setBackgroundColor(userProfile.getColor());
        profileImage.setAlpha(0.7f);
        nameView.setText(userProfile.getDisplayName());
        if (!userProfile.getAvatar().isEmpty()) {
            try {
                Glide.with(this).load(userProfile.getAvatar()).into(avatarImage);
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        String first = "";
        if (!userProfile.getDisplayName().isEmpty())
            first = userProfile.getDisplayName().substring(0, 1);
        com.amulyakhare.textdrawable.TextDrawable aTextDrawable = com.amulyakhare.textdrawable.TextDrawable.builder()
                .beginConfig()
                .width(230)
                .height(230)
                .endConfig()
                .buildRound(first, userProfile.getColor());
        avatarImage.setImageDrawable(aTextDrawable);
    }

    @Override
    public void onColorChooserDismissed(ColorChooserDialog dialog) {
    }

    @Override
    public void onColorSelection(ColorChooserDialog dialog, @ColorInt int selectedColor) {
        // The swatch only exists once the fragment's view has been created, which is why it is
        // checked for null.
        if (colorCircle != null)
            colorCircle.setBackgroundColor(selectedColor);
        // The colour is saved under "myColorKey" in the default prefs and announced with actionPCH
        // so the other screens redraw. recreate() then rebuilds the header and the fragment.
        ProfileSettingsFragment.putIntPref(this, "myColorKey", selectedColor);
        userProfile = new UserSettings(getApplicationContext(), SijuApplication.getInstance().getPrefs());
        sendBroadcast(new Intent(MainActivity.actionPCH()));
        recreate();
    }

    /**
     * Preference screen for the profile. It also holds static helpers that read and write the
     * default shared preferences, and AppPreferences uses these helpers and the key getters. Every
     * key passed to findPreference here must exist in R.xml.profile_settings.
     */
    public static class ProfileSettingsFragment extends PreferenceFragment implements
            Preference.OnPreferenceChangeListener {
        /**
         * These keys are read once, when the class is first loaded, from MainActivity and
         * SettingsActivity.
         */
        private static final String namePrefKey = MainActivity.nameKey();
        private static final String phonePrefKey = SettingsActivity.getKeyPho();
        private static final String recoveryPrefKey = SettingsActivity.getKeyRec();
        private static final String emailPrefKey = SettingsActivity.emailKey();
        private UserSettings userProfile;


        public static String getNameKey() {
            return namePrefKey;
        }

        public static String getPhoneKey() {
            return phonePrefKey;
        }

        public static String getRecoveryKey() {
            return recoveryPrefKey;
        }

        /**
         * Returns the stored string, or empty text when the key is absent.
         */
        public static String getPref(Context context, String key) {
            SharedPreferences appStartPrefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            return appStartPrefs.getString(key, "");
        }

        /**
         * The write is applied in memory at once and saved to disk in the background by apply().
         */
        public static void putIntPref(Context context, String key, int value) {
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(context).edit();
            editor.putInt(key, value);
            editor.apply();
        }

        public static void putStringPref(Context context, String key, String value) {
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(context).edit();
            editor.putString(key, value);
            editor.apply();
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            userProfile = new UserSettings(getActivity(), SijuApplication.getInstance().getPrefs());
            // The XML screen must be loaded first, because findPreference finds entries only after
            // that.
            addPreferencesFromResource(R.xml.profile_settings);
            // Phone is always bound. Recovery is bound only for non-Nauta accounts and province
            // only for Nauta accounts, so each bound entry starts with a summary taken from its
            // stored value.
            bindPreference(findPreference(phonePrefKey));
            if (!userProfile.isNautaAccount())
                bindPreference(findPreference(recoveryPrefKey));
            if (userProfile.isNautaAccount())
                bindPreference(findPreference("provinceKey"));

            Preference emailPref = findPreference(emailPrefKey);
            Preference phonePref = findPreference(phonePrefKey);
            // For Nauta accounts, clicking the password entry opens a protected password dialog
            // filled in with the current password. Pressing OK saves the entered value through
            // UserSettings. Returning false reports that the click was not consumed.
            if (userProfile.isNautaAccount()) {
                findPreference(SettingsActivity.getKeyPassword()).setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                ProtectedDialog.showFull(getActivity(),
                                        ProtectedDialog.InputType.PASSWORD, "Contraseña de la cuenta",
                                        userProfile.getPassword(),
                                        getText(R.string.password).toString(),
                                        false, false, null,
                                        new ProtectedDialog.OkValidatedListener() {
                                            @Override
                                            public void onOkClicked(ProtectedDialog dialog, String event) {
                                            dialog.dismiss();
                                               userProfile.setPassword(getActivity(), event);
                                            }
                                        });
                                return false;
                            }
                        });
            }
            // For non-Nauta accounts the recovery entry stays visible but disabled. Email and
            // phone are disabled for everyone, and email shows the account address as its summary.
            if (!userProfile.isNautaAccount())
                findPreference(recoveryPrefKey).setEnabled(false);
            emailPref.setSummary(userProfile.getEmail());
            emailPref.setEnabled(false);
            phonePref.setEnabled(false);

            // The colour entry shows the current colour with a white border. It opens a colour
            // chooser limited to presets, with no custom input or alpha. The chosen colour comes
            // back through the activity's onColorSelection, which is why getActivity() is cast to
            // ProfileActivity.
            ATEColorPreference pref = (ATEColorPreference) findPreference("myColorKey");
            pref.setColor(userProfile.getColor(), Color.WHITE);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new ColorChooserDialog.Builder((com.elvotra.siju.ProfileActivity) getActivity(), R.string.chose_color)
                            .titleSub(R.string.chose_color)
                            .doneButton(R.string.OK)
                            .cancelButton(R.string.CANCEL)
                            .allowUserColorInputAlpha(false)
                            .allowUserColorInput(false)
                            .accentMode(false)
                            .backButton(R.string.BACK)
                            .dynamicButtonColor(false)
                            .show();
                    return true;
                }
            });
        }

        /**
         * Sends actionPCH on every change, then sets the summary. Text entries and other types
         * show the raw value, while list entries show the display label; for example, a value at
         * index 2 shows entries[2]. A list value not found among the entries keeps the old
         * summary. The method always returns true, so the new value is saved. Because
         * bindPreference also calls it, each bound entry also sends the broadcast when the screen
         * is created.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            CharSequence summary = stringValue;

            Intent returnIntent = new Intent();
            returnIntent.setAction(MainActivity.actionPCH());
            getActivity().sendBroadcast(returnIntent);

            if (preference instanceof EditTextPreference) {
            } else if (preference instanceof ListPreference) {
                if (stringValue == null)
                    return true;
                ListPreference listPreference = (ListPreference) preference;
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                if (prefIndex >= 0) {
                    summary = listPreference.getEntries()[prefIndex];
                } else {
                    return true;
                }
            }
            preference.setSummary(summary);
            return true;
        }

        /**
         * Registers this fragment as the change listener, then passes the stored string (empty if
         * absent) through onPreferenceChange to set the first summary. Bound entries must store
         * strings, because the value is read with getString.
         */
        private void bindPreference(Preference preference) {
            preference.setOnPreferenceChangeListener(this);
            onPreferenceChange(preference, PreferenceManager
                    .getDefaultSharedPreferences(preference.getContext()).getString(
                            preference.getKey(), ""));
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Saves this view's colour swatch in the static field used by onColorSelection, then
            // repaints the colour entry now that its view exists.
            colorCircle = (BorderCircleView) view.findViewById(R.id.circle);
            ATEColorPreference pref = (ATEColorPreference) findPreference("myColorKey");
            pref.setColor(userProfile.getColor(), Color.WHITE);

        }
    }

    /**
     * Handles two kinds of result: the photo-chooser request, whose code comes from native code
     * and is checked first, and the UCrop crop. In both cases the image path is saved as the
     * avatar in the general settings, and actionPCH is sent so the receiver redraws the header.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        Intent returnIntent;

        if (requestCode == ConstRequestCodePHOTO_CHOOSE()) {
            // A cancelled or empty result leaves the avatar unchanged.
            if (resultCode != RESULT_OK || imageReturnedIntent == null)
                return;
            Bundle bundle = imageReturnedIntent.getExtras();
            if (bundle.containsKey(ConstExtrasUPLOAD_MODEL())) {
                ArrayList<String> imagesUriList = bundle.getStringArrayList(ConstExtrasUPLOAD_MODEL());
                // Only the first path in the returned list is used, and a missing or empty list
                // does nothing.
                if (imagesUriList == null || imagesUriList.size() <= 0)
                    return;
                File file_image = new File(imagesUriList.get(0));
                avatarPath = file_image.getAbsolutePath();
                SettingsActivity.GeneralSettingsFragment.putStringPref(this,  SettingsActivity.getKeyavatar(), avatarPath);
                returnIntent = new Intent();
                returnIntent.setAction(MainActivity.actionPCH());
                sendBroadcast(returnIntent);
            }
            // Returning here keeps a chooser result from reaching the crop switch below.
            return;
        }
        switch (requestCode) {
            case UCrop.REQUEST_CROP:
                switch (resultCode) {
                    case RESULT_OK:
                        Uri cropOutput = UCrop.getOutput(imageReturnedIntent);
                        // If UCrop returns no output, avatarPath keeps its previous value, and
                        // that value is still saved and broadcast.
                        if (cropOutput != null)
                            avatarPath = cropOutput.getPath();
                        // Stores the cropped output path as the avatar.
                        SettingsActivity.GeneralSettingsFragment.putStringPref(this, SettingsActivity.getKeyavatar(), avatarPath);
                        returnIntent = new Intent();
                        returnIntent.setAction(MainActivity.actionPCH());
                        sendBroadcast(returnIntent);
                        break;
                    case UCrop.RESULT_ERROR:
                        UCrop.getError(imageReturnedIntent);
                        break;
                }
                break;
        }
    }

    /**
     * Opens the protected username dialog, filled in with the current display name and attached to
     * settingsLayout. On OK, the name is saved through UserSettings and actionPCH is sent so the
     * header shows the new name.
     */
    private void onExitClicked(View view) {
        ProtectedDialog.showFull(this, ProtectedDialog.InputType.USERNAME,
                getText(R.string.public_name).toString(),
                userProfile.getDisplayName(), getText(R.string.name).toString(),
                true, false, settingsLayout,
                new ProtectedDialog.OkValidatedListener() {
                    @Override
                    public void onOkClicked(ProtectedDialog dialog, String name) {
                        dialog.dismiss();
                        userProfile.setDisplayName(ProfileActivity.this, name);
                        Intent returnIntent = new Intent();
                        returnIntent.setAction(MainActivity.actionPCH());
                        sendBroadcast(returnIntent);
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.x00011011010);
        // userProfile must exist before bindHeader runs, and the header views must be found before
        // that.
        userProfile = new UserSettings(this, SijuApplication.getInstance().getPrefs());
        nameView = (EmojiTextView) findViewById(R.id.name);
        editNameButton = (ImageButton) findViewById(R.id.edit_name);
        profileImage = (ImageView) findViewById(R.id.image_profile);
        avatarImage = (CircleImageView) findViewById(R.id.avatar_image);
        avatarImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPictureOptions();
            }
        });
        bindHeader();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_siju_icon_flechalante_white));
        }

        TextWrapper.styleToolbar(toolbar, ColorPalette.white, this);

        LinearLayout fragmentContent = (LinearLayout) findViewById(R.id.content);
        LinearLayout.LayoutParams fragmentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The settings layout is inflated into the content area before the fragment transaction,
        // so the R.id.setting container exists when the fragment replaces it.
        settingsLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.x00011100010, fragmentContent, false);
        fragmentContent.removeAllViews();
        fragmentContent.addView(settingsLayout, fragmentParams);

        getFragmentManager().beginTransaction()
                .replace(R.id.setting, new ProfileSettingsFragment(), "setting_fragment")
                .commit();

        IntentFilter filter = new IntentFilter();
        filter.addAction(MainActivity.actionPCH());
        profileUpdateReceiver = new ProfileUpdateReceiver();
        // The receiver is registered on the application context, so it stays registered until
        // onDestroy removes it.
        getApplicationContext().registerReceiver(profileUpdateReceiver, filter);
        editNameButton.setOnClickListener((v) -> {
            onExitClicked(v);
        });

    }

    @Override
    protected void onDestroy() {
        if (profileUpdateReceiver != null) {
            getApplicationContext().unregisterReceiver(profileUpdateReceiver);
            profileUpdateReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Whenever actionPCH arrives, rebuilds userProfile from the store and redraws the header. Any
     * exception during the reload is ignored, so the previous header stays on screen.
     */
    public class ProfileUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(actionPCH()))
                try {
                    userProfile = new UserSettings(context, SijuApplication.getInstance().getPrefs());
                    bindHeader();
                } catch (Exception ex) {
                }
        }
    }

    /**
     * Shows the picture options. Only "take photo" acts; the other options
     * just close the dialog.
     */
    private void showPictureOptions() {
        final String[] options = getResources().getStringArray(R.array.option_add_picture);
        // Any failure while building or showing the options dialog is ignored.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.add_picture);
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    dialog.dismiss();
                    if (options[position].equals(getResources().getString(R.string.take_photo))) {
                        // Capture starts only when read and write storage are granted. Otherwise
                        // both are requested, and onRequestPermissionsResult continues the flow.
                        if (ContextCompat.checkSelfPermission(ProfileActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                && ContextCompat.checkSelfPermission(ProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                            // Starts capture with the profile-image action and the user's colour,
                            // lite-mode and shutter-sound settings.
                            CaptureActivity.startCaptureAction(ProfileActivity.this, "com.elvotra.siju.nauta.actions.profile_image", false,
                                    userProfile.getColor(), userProfile.isSijuLiteActive(),
                                    false, userProfile.isSoundTakePicture(), false);
                        } else {
                            // Both permissions are requested under the native request code, and
                            // onRequestPermissionsResult matches that code to start the same
                            // capture.
                            ActivityCompat.requestPermissions(ProfileActivity.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, ConstPermissionCodeLOCATION_MY());
                        }
                    }
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Finishes the capture started in showPictureOptions when the first result, read storage,
        // comes back granted. A denial does nothing.
        if (requestCode == ConstPermissionCodeLOCATION_MY()) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CaptureActivity.startCaptureAction(ProfileActivity.this, "com.elvotra.siju.nauta.actions.profile_image", false,
                        userProfile.getColor(), userProfile.isSijuLiteActive(),
                        false, userProfile.isSoundTakePicture(), false);
            }
        }
    }
}
