/*
 * Static helpers that store user account values in preferences and read build details from the
 * package manager. Every save method first fills the static prefs field from
 * SijuApplication.getPrefs() if it is still empty, then writes through an editor with apply(), so
 * the disk write happens in the background. Name and phone go to the default shared preferences
 * through ProfileSettingsFragment instead. The SMTP host and port come from the native
 * GetProperties call, so the native library must already be loaded when it is called.
 */
package com.elvotra.siju;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Properties;

public class AppPreferences {
    /**
     * Cached store from SijuApplication.getPrefs(). It stays null until the first save call fills
     * it, and later saves reuse it.
     */
    private static SharedPreferences prefs;

    static {
        System.loadLibrary("native-lib");
        System.loadLibrary("native-lib");
    }
    public static native String[] GetProperties(String host);
    public static native String prt();


	/**
	 * Returns the numeric versionCode as text, for example "42". If the lookup throws, the stack
	 * trace is printed and the fallback text "No Disponible" is returned instead.
	 */
	public static String getAppVersionCode(Context context) {
		String version = "No Disponible";
		try {
			PackageInfo packageinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = String.valueOf(packageinfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Builds SMTP properties from the native lookup. Element 0 of the returned array is used as
	 * the host and element 1 as the port, and authentication is always switched on.
	 */
	public static Properties getMailProperties(String host) {
		String[] prop = GetProperties(host);
		String smtpHost = prop[0];
		String smtpPort = prop[1];
		Properties props = new Properties();

		props.put("mail.smtp.host", smtpHost);
		props.put("mail.smtp.port", smtpPort);
		props.put("mail.smtp.auth", "true");
		return props;
	}


    public static void saveUserData(Context context,
                                    String name, String phone, String status) {
        ProfileActivity.ProfileSettingsFragment.putStringPref(context, ProfileActivity.ProfileSettingsFragment.getPhoneKey(), phone);
        ProfileActivity.ProfileSettingsFragment.putStringPref(context, ProfileActivity.ProfileSettingsFragment.getNameKey(), name);
        if (prefs == null)
            prefs = SijuApplication.getInstance().getPrefs();

        SharedPreferences.Editor editor = prefs.edit();
        // An empty status leaves the stored status unchanged instead of clearing it.
        if (!status.equals(""))
            editor.putString(SettingsActivity.getKeyStatus(), status);
        editor.apply();
    }

    public static void saveEmailAndPassword(String email, String password) {
        if (prefs == null)
            prefs = SijuApplication.getInstance().getPrefs();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SettingsActivity.emailKey(), email);
        // The email is always overwritten, but an empty password keeps the previously stored
        // password.
        if (!password.equals(""))
            editor.putString(SettingsActivity.getKeyPassword(), password);
        editor.apply();
    }

    public static void saveRecoveryCodeFlag(boolean activate) {
        if (prefs == null)
            prefs = SijuApplication.getInstance().getPrefs();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("activateRecoveryCodeKey", activate);
        editor.apply();
    }

    public static String getVersionName(Context appContext) {
        String version = "No Disponible";
        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(
                    appContext.getPackageName(), 0);

            version = pInfo.versionName;
            // Version names containing "b" are shown as beta. For example, "2.1b" becomes "ver.
            // 2.1 Beta", while "2.1" becomes "ver. 2.1".
            if (version.contains("b")) {
                version = version.replace("b", "") + " Beta";
            }
            return "ver. " + version;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // This line is reached only when the lookup throws, so the fallback has no "ver. " prefix.
        return version;
    }


    public static void saveCode(String code) {
        if (prefs == null)
            prefs = SijuApplication.getInstance().getPrefs();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("codeKey", code);
        editor.apply();
    }


    public static void saveToken(String token) {
        if (prefs == null)
            prefs = SijuApplication.getInstance().getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SettingsActivity.getKeyToken(), token);
        editor.apply();
    }


    public static void saveVersion(String version) {
        if (prefs == null)
            prefs = SijuApplication.getInstance().getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("versionKey", version);
        editor.apply();
    }


}
