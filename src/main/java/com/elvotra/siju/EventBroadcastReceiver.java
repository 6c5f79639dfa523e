/*
 * Sends the app's broadcasts and reacts to system events. Each send method builds an Intent with a
 * fixed action string and a few extras and broadcasts it. onReceive handles boot, connectivity and
 * sync status changes: it stops MailMonitorService if it is running, then calls
 * MailMonitorService.resetIdle. It ignores every other action.
 */
package com.elvotra.siju;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class EventBroadcastReceiver extends BroadcastReceiver {
    /**
     * Scans up to Integer.MAX_VALUE running services and compares fully qualified class names. An
     * empty list gives false.
     */
    private boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The only static sender, so it can be called without a receiver instance.
     */
    public static void sendRefreshDashboard(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.elvotra.siju.nauta.actions.refreshDashboard");
        context.sendBroadcast(intent);
    }

    public void sendRefreshMessages(Context context) {
        Intent intent = new Intent();
        intent.setAction("refresh_mgs");
        context.sendBroadcast(intent);
    }


    public void sendNewEmail(Context context, EmailMessage email) {
        Intent intent = new Intent();
        intent.setAction("com.elvotra.siju.nauta.actions.new_email");
        // Only the email's id goes into the intent, not the email object.
        intent.putExtra("EMAIL_ID", email.getId());
        context.sendBroadcast(intent);
    }

    public void sendDeletedEmail(Context context, EmailMessage email, boolean action) {
        Intent intent = new Intent();
        intent.setAction("com.elvotra.siju.nauta.actions.deleted_email");
        intent.putExtra("EMAIL_ID", email.getId());
        // ACTION is passed through unchanged for the receiving side to interpret.
        intent.putExtra("ACTION", action);
        context.sendBroadcast(intent);
    }

    public void sendNewMessage(Context context, Message2 message) {

        // isMe is sent as 1 or 0 rather than a boolean, so receivers must read it as an int extra.
        int actionMe = (message.isMe ? 1 : 0);
        Intent intent = new Intent();
        intent.setAction("com.elvotra.siju.nauta.actions.new_message");
        // Setting the package limits delivery to this app's own receivers; sendChatMessage does
        // the same.
        intent.setPackage(context.getPackageName());
        intent.putExtra("isMe", actionMe);
        // The whole message goes into the extra, so this putExtra overload requires Message2 to be
        // Serializable or Parcelable.
        intent.putExtra(MainActivity.getMessageKey(), message);
        context.sendBroadcast(intent);
    }

    public void sendContactRefresh(Context context, Long id) {
        Intent intent = new Intent();
        intent.setAction("refresh_contact");
        intent.putExtra("id", id);
        context.sendBroadcast(intent);
        // The same intent goes to system-wide receivers and to receivers registered with
        // LocalBroadcastManager, so a listener registered both ways gets it twice.
        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void sendEditGroup(Context context, Long id, int action) {
        Intent intent = new Intent();
        intent.setAction("com.elvotra.siju.nauta.actions.edit_group");
        intent.putExtra("ROOMID", id);
        intent.putExtra("ACTION", action);
        context.sendBroadcast(intent);
    }

    public void sendErrorSending(Context context, String email) {
        Intent intent = new Intent();
        intent.setAction("error_sending");
        context.sendBroadcast(intent);
    }

    public void sendConnectionNotice(Class controller, Context context, String extra) {
        Intent intent = new Intent();
        intent.setAction("com.elvotra.siju.nauta.actions.notifyConection");
        // Status 0 marks a notice that carries the sender's class name and free text.
        // sendConnectionChanged and sendConnectionChangedWithExtra use the same action with status
        // 1.
        intent.putExtra(AboutTheme.ExtraKeys.CONNECTION_STATUS, 0);
        intent.putExtra("class", controller.getName());
        intent.putExtra("extra", extra);
        context.sendBroadcast(intent);
    }

    public void sendConnectionChanged(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.elvotra.siju.nauta.actions.notifyConection");
        intent.putExtra(AboutTheme.ExtraKeys.CONNECTION_STATUS, 1);
        context.sendBroadcast(intent);
    }

    public void sendSendEmail(Context context, EmailMessage email) {
        Intent intent = new Intent();
        intent.setAction("com.elvotra.siju.nauta.actions.send_email");
        intent.putExtra("EMAIL_ID", email.getId());
        context.sendBroadcast(intent);
    }

    public void sendChatMessage(Context context, Message2 message) {
        Intent intent = new Intent();
        intent.setAction("com.elvotra.siju.nauta.actions.sendMessage");
        intent.setPackage(context.getPackageName());
        intent.putExtra(MainActivity.getMessageKey(), message);
        context.sendBroadcast(intent);
    }

    public void sendConnectionChangedWithExtra(Context context, String msgAccount) {
        Intent intent = new Intent();
        intent.setAction("com.elvotra.siju.nauta.actions.notifyConection");
        intent.putExtra(AboutTheme.ExtraKeys.CONNECTION_STATUS, 1);
        intent.putExtra("extra", msgAccount);
        context.sendBroadcast(intent);
    }

    public void sendRefreshEmail(Context context, EmailMessage email) {
        Intent intent = new Intent();
        intent.setAction("com.elvotra.siju.nauta.actions.refresh_email");
        // Without an email the broadcast has no EMAIL_ID extra, so receivers must cope with it
        // being absent.
        if (email != null) {
            intent.putExtra("EMAIL_ID", email.getId());
        }
        context.sendBroadcast(intent);
    }

    public void sendTypingStatus(Context context, String email) {
        Intent intent = new Intent();
        intent.setAction("isTyping");
        intent.putExtra("email", email);
        context.sendBroadcast(intent);
    }

    public void sendOnlineStatus(Context context, String email) {
        Intent intent = new Intent();
        intent.setAction("isOnline");
        intent.putExtra("email", email);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Built before the action is checked, so each branch can stop the service with the same
        // intent.
        final Intent serviceIntent = new Intent(context, MailMonitorService.class);
        // Boot, connectivity and sync status changes each stop a running MailMonitorService and
        // then fall through to resetIdle.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            AppLogger.log("ACTION_BOOT_COMPLETED");
            if (isServiceRunning(MailMonitorService.class, context)) {
                context.stopService(serviceIntent);
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            AppLogger.log("CONNECTIVITY_ACTION");
            if (isServiceRunning(MailMonitorService.class, context)) {
                context.stopService(serviceIntent);
            }
        } else if ("com.android.sync.SYNC_CONN_STATUS_CHANGED".equals(action)) {
            AppLogger.log("SYNC_CONN_STATUS_CHANGED");
            if (isServiceRunning(MailMonitorService.class, context)) {
                context.stopService(serviceIntent);
            }
        } else {
            // Any other action returns here, so resetIdle runs only for the three handled actions.
            return;
        }

        // Runs whether or not the service was running before.
        MailMonitorService.resetIdle(context);
    }

}
