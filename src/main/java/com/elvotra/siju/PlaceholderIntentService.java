/*
 * An IntentService that receives intents on its worker thread and does nothing with them.
 */
package com.elvotra.siju;

import android.app.IntentService;
import android.content.Intent;

public class PlaceholderIntentService extends IntentService {

    public PlaceholderIntentService() {
        super("X00010110101");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
