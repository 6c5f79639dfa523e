/*
 * Gathers the app's notification plumbing behind one object. obtain builds an instance around the
 * application context and a NotificationManagerCompat, and every public method named show... or
 * cancel... passes straight through to a NotificationHelper2 that receives this helper when it is
 * built. getContext, getManager, createBuilder and applyAlerts are package-visible, so code in
 * this package, such as that delegate, can use the shared context, the manager, a channel-aware
 * builder and the sound, vibration and light settings.
 */
package com.elvotra.siju;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import java.util.List;

public class NotificationHelper {
    private final NotificationManagerCompat notificationManager;
    private final NotificationHelper2 notifier;
    private final Context context;

    NotificationHelper(Context context, NotificationManagerCompat notificationManager) {
        this.context = context;
        this.notificationManager = notificationManager;
        // The delegate is created last, after context and notificationManager are assigned,
        // because it is handed this instance while the constructor is still running.
        this.notifier = new NotificationHelper2(this, context);
    }

    public static NotificationHelper obtain(Context context) {
        // Whatever context is passed in, the helper stores the application context, so it never
        // holds on to an activity.
        Context appContext = context.getApplicationContext();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(appContext);
        return new NotificationHelper(appContext, notificationManager);
    }

    /**
     * On API 26 and later this registers the "new_messages" channel and returns its id; earlier
     * versions have no channels and get an empty id. Registering an id that already exists creates
     * no second channel, so repeated calls from createBuilder reuse the same channel.
     */
    public static String createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a new notification channel for the new messages in SIJÚ
            String channelId = "new_messages";
            String channelName = "SIJ\u00da";
            String channelDescription = "Nuevos mensajes";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel notificationChannel
                    = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setDescription(channelDescription);
            notificationChannel.enableVibration(true);

            // Create the channel
            NotificationManager notificationManager
                    = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            assert notificationManager != null;
            notificationManager.createNotificationChannel(notificationChannel);

            return channelId;
        }
        return "";
    }

    Context getContext() {
        return context;
    }
    /**
     * Sound and vibration are applied only when isRinging is true; a null or empty sound falls
     * back to the default notification tone.
     */
    void applyAlerts(NotificationCompat.Builder b, String sound, boolean vibrate, boolean ledEnabled, int ledColor, boolean isRinging) {
        if (isRinging) {
            b.setSound(sound == null || TextUtils.isEmpty(sound) ?
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    : Uri.parse(sound));

            if (vibrate) {
                // The pattern alternates wait and on times: wait 1 s, vibrate 1 s, pause 1 s,
                // vibrate 1 s, pause 1 s, which gives two one-second pulses.
                b.setVibrate(new long[]{1000L, 1000L, 1000L, 1000L, 1000L});
            }

        }

        if (ledEnabled) {
            // The light is always blue; ledColor only picks the timing. A value of 0 gives 500 ms
            // on and 2000 ms off, and any other value a fast blink of 100 ms on and 100 ms off.
            int argb = Color.BLUE;

            int ledOnMS;
            int ledOffMS;
            if (ledColor == 0) {
                ledOnMS = 500;
                ledOffMS = 2000;
            } else {
                ledOnMS = 100;
                ledOffMS = 100;
            }

            b.setLights(argb, ledOnMS, ledOffMS);
        }
    }

    public void cancelSendFailure(UserSettings settings) {
        notifier.cancelSendFailure(settings);
    }

    public void showNewMessage(UserSettings settings, Message2 message) {
        notifier.showNewMessage(settings, message);
    }

    public void showSendFailure(UserSettings settings, Message2 message, String error){
        notifier.showSendFailure(settings, message, error);
    }

    public void showSendError(UserSettings settings, Exception ex){
        notifier.showSendError(settings, ex);
    }

    public void cancelNotification(UserSettings settings, String email, long roomId){
        notifier.cancelNotification(settings, email, roomId);
    }

    public void showNewEmails(UserSettings settings, List<EmailMessage> emails){
        notifier.showNewEmails(settings, emails);
    }

    public void notifyFlag(UserSettings settings, boolean  allRead){
    }

    NotificationManagerCompat getManager(){
        return notificationManager;
    }

    public void cancelSendError(UserSettings settings) {
        notifier.cancelSendError(settings);
    }

    public void showNewFriends(UserSettings settings, List<Contact> contacts) {
        notifier.showNewFriends(settings, contacts);
    }

    /**
     * Creates the channel on every call, so the channel id handed to the builder is registered
     * before any notification is posted.
     */
    NotificationCompat.Builder createBuilder(){
        return new NotificationCompat.Builder(getContext(), createChannel(getContext()));
    }

    public void cancelNewEmails(UserSettings settings) {
        notifier.cancelNewEmails(settings);
    }
}
