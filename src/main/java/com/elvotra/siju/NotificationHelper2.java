/*
 * Builds and posts the app's notifications: chat messages with an inline reply action on Android N
 * and later, a batched summary of new emails, send failures, send errors and new friends. Each
 * builder comes from the host NotificationHelper, which applies the account's sound, vibration and
 * light settings through applyAlerts before posting. Emails, send errors, send failures and
 * friends use the fixed ids 465027, 465028, 465029 and 465030, so a new one replaces the last of
 * its kind; cancelNewEmails, cancelSendError and cancelSendFailure remove the first three. Chat
 * notifications use an id derived from the room id or sender address, which cancelNotification
 * recomputes likewise.
 */
package com.elvotra.siju;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.elvotra.siju.nauta.R;

import java.util.List;

import javax.mail.internet.InternetAddress;

/**
 * Helper class to manage notification.
 */
public class NotificationHelper2 {
	/**
	 * Source of the notification manager, the builders, alert handling and the context that the
	 * show methods use.
	 */
	private final NotificationHelper host;
    /**
     * Context used by the private intent and text helpers; several show methods read
     * host.getContext() into a local of the same name instead.
     */
    private Context context;

    /**
     * Constructor.
     */
    public NotificationHelper2(final NotificationHelper host,Context context) {
        this.host = host;
        this.context=context;
    }


    private int replyCounter = 0;



    /**
     * Build a unique identifier for each conversation.
     */
    private int toNotificationId(final long email) {
        if (TextUtils.isEmpty(String.valueOf(email))) {
            return 0;
        }
        // Absolute hash of the decimal text, reduced modulo 10000; for room 42, "42".hashCode() is
        // 1662, giving id 1662. Different rooms or senders can share an id and then replace each
        // other's notification.
        return Math.abs(String.valueOf(email).hashCode()) % 10000;
    }
    private int toNotificationId(final String email) {
        // A null or empty address maps to id 0, which cancelNotification also uses when it gets
        // neither an address nor a room.
        if (TextUtils.isEmpty(email)) {
            return 0;
        }
        return Math.abs(email.hashCode()) % 10000;
    }

    /**
     * Create an intent that is the default action for tapping on a notification.
     */
    private PendingIntent createDefaultIntent(final UserSettings account, final int notificationId) {
        final Intent intent = new Intent(context, BlackListScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent
        // before this one is created, so only the newest one works.
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent createReplyIntent(final UserSettings account,
                                              final int notificationId, final Message2 message) {
        // Inline replies through RemoteInput are set up only on Android N and later; older
        // versions get null and no reply action.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {

            Log.d("PendingIntent","createReplyIntent");
            Intent i = new Intent(context, NotificationBroadcastReceiver.class);
            i.setAction("REPLY_ACTION");
            i.putExtra("NOTIFICATION_ID", notificationId);
            // The receiver gets the notification id and message id along with the typed reply;
            // FLAG_MUTABLE below lets the system add the RemoteInput results to this intent.
            i.putExtra("KEY_MESSAGE_ID", message.getId());
            // The request code is the notification id, so each conversation keeps its own
            // PendingIntent and FLAG_UPDATE_CURRENT refreshes only that conversation's extras.
            PendingIntent pi = PendingIntent.getBroadcast(context, notificationId, i,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            return pi;

        } else {
            return null;
        }
    }

    /**
     * Create an intent that opens the single new email, or the app when there are several.
     */
    private PendingIntent createEmailListIntent(final UserSettings account, final int notificationId,
                                                final List<EmailMessage> messages) {
        Intent targetIntent;
        // A single email opens directly by id in MainActivity2; any other count, zero included,
        // opens SplashActivity.
        if (messages.size() == 1) {
            targetIntent = new Intent(context, MainActivity2.class);
            targetIntent.setAction("com.elvotra.siju.nauta.actions.view_email");
            targetIntent.putExtra("EMAIL_SELECT",messages.get(0).getId());
        } else {
            targetIntent = new Intent(context, SplashActivity.class);
        }
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0,
                targetIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }


    private NotificationManagerCompat getNotificationManager() {
        return this.host.getManager();
    }

    /**
     * Get the message subject, or a placeholder text when it has none.
     */
    private String getSubjectOrDefault(final EmailMessage message) {
        String subject = message.getheader();
        if (!TextUtils.isEmpty(subject)) {
            return subject;
        }

        return context.getString(R.string.general_no_subject);
    }

    /**
     * Get the string to include in the notification as the sender info. Different in case this is a
     * sent email (we show the recipient) or a received email (we show the sender).
     */
    private String getSenderText(final UserSettings acct, final EmailMessage email) {
        final FriendStore contactsHelper = FriendStore.newInstance(context);
        InternetAddress[] from = email.getFromInternetAddress();
        // The email counts as sent when its first From address belongs to the account, and then
        // the first To recipient is shown through message_to_fmt instead of the sender.
        boolean sent = from != null && from.length > 0 && acct.isOwnAddress(from[0]);

        if (!sent && from != null && from.length > 0) {
            return AddressFormatter.format(from[0], contactsHelper).toString();
        } else if (sent) {
            final InternetAddress[] to = email.getToInternetAddress();
            if (to != null && to.length > 0) {
                return context.getString(R.string.message_to_fmt, AddressFormatter.format(to[0], contactsHelper).toString());
            }
        }
        // Null when there is no usable sender, or when a sent email has no To recipients;
        // showNewEmails then shows the subject alone.
        return null;
    }

    public static String buildFriendsSummary(List<Contact> friends) {
        // Names at most three friends; with four or more it names only the first two, so friends
        // A, B, C and D give "A, B y otros más están en SIJÚ". The list must not be null.
        switch (friends.size()) {
            case 0:
                return "No tienes amigos en SIJÚ";
            case 1:
                return friends.get(0).name+" está ahora en SIJÚ";
            case 2:
                return friends.get(0).name + " y " + friends.get(1).name+" están en SIJÚ";
            case 3:
                return friends.get(0).name + ", " + friends.get(1).name + " y " + friends.get(2).name+" están en SIJÚ";
            default:
                return friends.get(0).name + ", " + friends.get(1).name + " y otros más están en SIJÚ" ;
        }
    }

    public void cancelNewEmails(UserSettings account) {
        NotificationManagerCompat notifMgr = getNotificationManager();
        // Same fixed id that showNewEmails posts under.
        notifMgr.cancel(465027);
    }

    public void cancelSendError(UserSettings account) {
        NotificationManagerCompat notifMgr = getNotificationManager();
        notifMgr.cancel(465028);
    }
    private PendingIntent createFallbackIntent(final UserSettings account, final int notificationId) {
        final Intent intent = new Intent(context, BlackListScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent createChatIntent(UserSettings settings, int notificationId, Message2 message) {

        // Opens the chat with the message's sender address.
        Intent intent = ChatActivity.createChatIntent(context, message.email);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    private PendingIntent createChatIntent(UserSettings settings, int notificationId, List<Contact> users) {

        // Opens the chat with the first friend only, so the list must not be empty; showNewFriends
        // returns early on an empty list.
        Intent intent = ChatActivity.createChatIntent(context, users.get(0).email);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    private CharSequence buildPreviewText(final EmailMessage message) {
        String subject = getSubjectOrDefault(message);

        SpannableStringBuilder text = new SpannableStringBuilder();
        // The preview holds only the subject, or the no-subject placeholder.
        text.append(subject);

        return text;
    }

    public  void cancelSendFailure(UserSettings acc){
        NotificationManagerCompat notifMgr = getNotificationManager();
        notifMgr.cancel(465029);
    }

    void showNewMessage(UserSettings account, Message2 message) {
        Context context=host.getContext();
        if (message == null) {
            return;
        }

        // Room id 0 marks a direct chat keyed by the sender address; otherwise the room id is the
        // key, so every message of a room replaces the same notification. cancelNotification must
        // derive the id the same way to remove it.
        int notificationId = (message.roomID == 0) ? toNotificationId(message
                .email) : toNotificationId(message.roomID);

        PendingIntent replyIntent = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            replyIntent = createReplyIntent(account, notificationId, message);
        }
        PendingIntent chatPendingIntent = createChatIntent(account, notificationId, message);

        // when set, the message text is not shown and tapping does nothing
        boolean hideContent = MessagingController.getInstance(context).isContact(message);

        Contact sender = FriendStore.newInstance(context).getOrCreateUser(message.email);

        // Direct chats show the sender's name; room messages show "room name · sender name".
        String titleString=(message.roomID == 0) ? sender.name : message.getRoom().getName()+" · "+sender.name;

        // Senders with a nauta.cu address get the alternate launcher icon.
        boolean nauta = message.email.contains("@nauta.cu");

        CharSequence previewBody =MessagingController.getInstance(context).buildPreviewText(message,false);

        RemoteInput remoteInput;
        NotificationCompat.Action action;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            remoteInput = new RemoteInput.Builder("QUICK_REPLY").setLabel("RESPONDER").build();
            // Create the reply action and add the remote input.
            action = new NotificationCompat.Action.Builder(
                    R.drawable.ic_siju_icon_correo_flecharesponder_100px, "RESPONDER",
                    replyIntent).addRemoteInput(remoteInput).setAllowGeneratedReplies(true).build();
        } else {
            action = null;
        }


        final NotificationCompat.Builder builder = host.createBuilder()
            .setSmallIcon(nauta?R.mipmap.ic_launcher_nauta:R.mipmap.ic_launcher)
            .setContentTitle(titleString)
                .setContentText(hideContent? "Contenido oculto":previewBody)
                .setShowWhen(true);
        if(!hideContent) builder.setContentIntent(chatPendingIntent);
        // action is null before Android N, and it is added only on N and later, where the reply
        // intent exists.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                builder.addAction(action);

        // Chat alerts use the account's general sound, vibrate and light settings, while email
        // alerts use the mail-specific ones.
        host.applyAlerts(builder,account.getSound(),account.isVibrate(),account.isLight(),1,true);

        // Posted through a manager obtained from the local context rather than the host's manager.
        NotificationManagerCompat notifMgr = NotificationManagerCompat.from(context);
        notifMgr.notify(notificationId, builder.build());
    }

    public void showSendFailure(UserSettings account, Message2 message, String errorMessage) {
        Context context=host.getContext();
        // A supplied error message becomes the title, otherwise the generic failed-send title is
        // used; the body is "address: text", or empty when there is no message.
        final String title = (errorMessage == null) ?
                context.getString(R.string.notification_bg_send_title_failed) : errorMessage;
        final String body = (message != null) ?
                message.email + ": " + message.message : "";

        // Tapping opens BlackListScreen.
        PendingIntent pendingIntent = createFallbackIntent(account, 465029);

        final NotificationCompat.Builder builder = host.createBuilder()
            .setSmallIcon(R.drawable.siju_icon_denunciar)
            .setWhen(System.currentTimeMillis())
            .setContentText(body)
            .setContentTitle(title)
            .setContentIntent(pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            // Failures alert with the account's error sound and never vibrate or light.
            host.applyAlerts(builder,account.getErrorSound(),false,false,1,true);
        getNotificationManager().notify(465029, builder.build());
    }

    public void showSendError(UserSettings account, Exception e) {
        Context context=host.getContext();
        final String title = context.getString(R.string.notification_bg_send_title_failed);
        // The exception text becomes the body, so e must not be null.
        final String body = e.getMessage();

        PendingIntent pendingIntent = createDefaultIntent(account, 465028);

        final NotificationCompat.Builder builder = host.createBuilder()
            .setSmallIcon(R.drawable.siju_icon_denunciar)
            .setWhen(System.currentTimeMillis())
            .setContentText(body)
            .setContentTitle(title)
            .setContentIntent(pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            // Uses the error-email sound, without vibration or light.
            host.applyAlerts(builder,account.getErrorEmailSound(),false,false,1,true);
        getNotificationManager().notify(465028, builder.build());
    }

    public void cancelNotification(UserSettings acc, String email, long roomId){
        // Starts at 0; a non-empty address sets the id, and a non-zero room id overrides it, as in
        // showNewMessage. For email "" and room 42 this cancels id 1662. email must not be null.
        int id=0;
        if(!email.isEmpty()) id=toNotificationId(email);
        if(roomId!=0) id=toNotificationId(roomId);
        getNotificationManager().cancel(id);
    }

    public void showNewEmails(UserSettings account, List<EmailMessage> messages) {
        PendingIntent pendingIntent = createEmailListIntent(account, 465027, messages);

        final NotificationCompat.Builder builder = host.createBuilder()
            .setSmallIcon(R.drawable.ic_siju_icon_correo)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(pendingIntent)
                .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // InboxStyle shows one line per email when expanded, and the title carries the count.
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

        // Set title, content, and icon.
        String text = messages.size()+" nuevos correos electrónicos";
        builder.setContentTitle(text);
        // An empty list still posts, titled "0 nuevos correos electrónicos", with no inbox lines
        // and no summary, and tapping opens SplashActivity.
        if (!messages.isEmpty()) {
            for (int i = 0; i < messages.size(); i++) {
                EmailMessage message = messages.get(i);
                String from = getSenderText(account, message);
                CharSequence subject = buildPreviewText(message);
                // One inbox line per message: sender and subject joined by a middle dot, or the
                // subject alone when there is no sender text.
                style.addLine(from != null ? from + " · " + subject : subject);
            }

            String summary = messages.size()+" nuevos correos electrónicos";
            style.setSummaryText(summary);
        }
        builder.setStyle(style);

        host.applyAlerts(builder,account.getMailSound(),account.isVibrateMail(),account.isLightMail(),1,true);

        // The fixed id makes each call replace the previous summary instead of stacking
        // notifications.
        getNotificationManager().notify(465027, builder.build());
    }

    /**
     * Show a notification for friends
     */
    public void showNewFriends(UserSettings account, List<Contact> users) {
        Context context=host.getContext();
        // Nothing is posted for an empty list, which also keeps createChatIntent from reading
        // element 0.
        if(users.size()==0) return;
        PendingIntent pendingIntent = createChatIntent(account, 465030, users);
        NotificationCompat.Builder builder=null;
        String text = "Tienes "+users.size()+" nuevos amigos en SIJÚ";
        // One friend gets a singular title; any other count uses "Tienes N nuevos amigos en SIJÚ".
        if(users.size()==1) text = "Tienes un nuevo amigo en SIJÚ";
        String body = buildFriendsSummary(users);
        builder = host.createBuilder().setContentTitle(text)
                .setSmallIcon(R.drawable.ic_siju_icon_00_laura_500px)
                .setLargeIcon(BitmapUtils.drawableToBitmap(ContextCompat.getDrawable(context, R.drawable.ic_siju_icon_00_laura_500px)))
                .setContentText(body)
                .setShowWhen(true);
        builder.setContentIntent(pendingIntent);
        host.applyAlerts(builder,account.getSound(),account.isVibrate(),account.isLight(),1,true);

        NotificationManagerCompat notifMgr = NotificationManagerCompat.from(context);
        notifMgr.notify(465030, builder.build());
    }
}
