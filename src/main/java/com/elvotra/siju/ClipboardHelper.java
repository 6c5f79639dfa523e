/*
 * Copies a labelled plain-text string to the system clipboard.
 */
package com.elvotra.siju;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardHelper {

    private Context context;

    private ClipboardHelper(Context context){
        this.context = context;
    }

    public static ClipboardHelper getInstance(Context context){
        // Keeps the application context rather than the caller's, so the helper holds no Activity;
        // each call builds a new instance.
        Context applicationContext = context.getApplicationContext();
        return new ClipboardHelper(applicationContext);
    }

    public void copyToClipboard(String label, String content) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, content));
    }
}
