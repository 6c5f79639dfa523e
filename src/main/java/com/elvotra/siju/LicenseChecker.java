package com.elvotra.siju;

import android.content.Context;

/**
 * Stands for the licence server that MailMonitorService asks about the paid service. There is no
 * such server here, so no licence is ever active.
 */
public class LicenseChecker {

    public static boolean hasActiveLicense(Context context) {
        return false;
    }
}
