package com.elvotra.siju;

import android.content.Context;

/**
 * Holds the application context for code that runs without one at hand (SendMessageTask).
 * SijuApplication sets it in onCreate.
 */
public class AppContextHolder {
    private static volatile Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
    }

    public static Context getContext() {
        return context;
    }
}
