package com.elvotra.siju;

import android.util.Log;

/**
 * Debug log of the app's own events (boot, connectivity, message views).
 */
public class AppLogger {
    private static final String TAG = "SIJU";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
