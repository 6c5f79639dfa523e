package com.elvotra.siju;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings as one shared store for the send tasks (SendMessageTask): the default
 * preferences that the settings screens write.
 */
public class SettingsStore {
    private static SettingsStore instance;

    public static synchronized SettingsStore getInstance() {
        if (instance == null) instance = new SettingsStore();
        return instance;
    }

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
    }
}
