package com.elvotra.siju;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;

/**
 * Receives the quick reply typed in a chat notification (NotificationHelper2, action REPLY_ACTION,
 * remote input "QUICK_REPLY"): the text is stored as a pending message to the same chat, which the
 * sending queue picks up, and the notification is closed.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"REPLY_ACTION".equals(intent.getAction())) return;
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        CharSequence text = results != null ? results.getCharSequence("QUICK_REPLY") : null;
        Message2 original = Message2.findById(Message2.class, intent.getLongExtra("KEY_MESSAGE_ID", 0));
        if (text != null && text.toString().trim().length() > 0 && original != null) {
            UserSettings account = new UserSettings(context, SijuApplication.getInstance().getPrefs());
            Long time = System.currentTimeMillis();
            Message2 reply = new Message2(0L, true, text.toString().trim(), original.email, 2, 1, time, "",
                    MainActivity.generateMessageId(time, account.getEmail()), 0, 0,
                    original.roomID != null ? original.roomID : 0L, false);
            MainActivity.saveMessage(context, reply);
        }
        NotificationManagerCompat.from(context).cancel(intent.getIntExtra("NOTIFICATION_ID", 0));
    }
}
