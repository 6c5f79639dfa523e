/*
 * Drives the app's mail-receiving path end to end under Robolectric, against the GreenMail server
 * that the MailServer rule starts. Most tests seed Ana's inbox over SMTP with send, then start
 * MailMonitorService the way the app does: a boot broadcast, then the start intent it records.
 * They then poll with await until the controller's effects show up in stored Message2 or
 * EmailMessage rows, broadcasts, notifications, or the flags on the server copy. signedIn must run
 * first: it rebinds the MessagingController singleton and creates three server accounts, storing
 * only Ana's in the app. A few tests skip the monitor and call MessageService's push handling or
 * isConfirmationMessage directly.
 */
package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;

import com.google.firebase.messaging.RemoteMessage;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * The receiving side: MailMonitorService, started as the app starts it (the home screen, or the boot
 * broadcast -> EventBroadcastReceiver, calls resetIdle), reads the account's inbox on the test server
 * and the controller turns each mail into chats, receipts, group events or e-mails.
 */
@RunWith(RobolectricTestRunner.class)
public class MailReceivingTest {
    /**
     * Ana is the signed-in account whose inbox is read. Beto and Carla act as senders and group
     * members.
     */
    static final String ANA = "ana@nauta.cu", BETO = "beto@nauta.cu", CARLA = "carla@nauta.cu";

    /**
     * The rule starts GreenMail before each test and stops it after, so every test begins with
     * empty mailboxes.
     */
    @Rule
    public final MailServer server = new MailServer();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by runStartedMonitor, so it stays null in tests that never start the service.
     */
    private ServiceController<MailMonitorService> monitor;

    @Before
    public void signedIn() throws Exception {
        // The controller is a process-wide singleton: give it this test's application.
        AppStart.forget(MessagingController.class, "instance");
        // Must follow forget; otherwise getInstance would return a controller built for an earlier
        // test's Application.
        MessagingController.getInstance(app);
        // All three accounts share the password "clave", but only Ana's is stored in the app.
        for (String user : new String[]{ANA, BETO, CARLA}) server.account(user, "clave");
        AppStart.storeAccount(ANA, "clave");
        // An account in use: session open, no save mode, no lite mode, first run done.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(SettingsActivity.getKeyCloseSession(), false).putBoolean("saveModeKey", false)
                .putBoolean("activateSijuLiteKey", false).putBoolean("firstTime", false).commit();
        // Lets received attachments be written to storage; the partial-download test denies these
        // again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A device that counts traffic (the monitor's tick reads it).
        ShadowTrafficStats.setTotalRxBytes(1);
    }

    @After
    public void stopMonitor() {
        // JUnit runs this before the rule's after(), so the service is torn down before the mail
        // server stops.
        if (monitor != null) monitor.destroy();
    }

    @Test
    public void catchesUpOnUnprocessedMailThenTakesNewMailWhileIdle() throws Exception {
        // Each id() call sleeps first, so the four ids come from distinct timestamps.
        String done = id(), partial = id(), waiting = id(), later = id();
        send(BETO, "", "[" + done + "] -->--ya visto--", null, ANA);
        send(BETO, "", "[" + partial + "] -->--a medias--", null, ANA);
        send(BETO, "", "[" + waiting + "] -->--pendiente--", null, ANA);
        // GreenMail lists messages in delivery order, so index 0 is the "done" mail and index 1 is
        // the "partial" one. These flags should keep both out of the chat tables.
        inbox().getMessages().get(0).setFlags(MailMonitorService.reviewFlag, true);
        inbox().getMessages().get(1).setFlags(MailMonitorService.downloadedPartialFlag, true);

        startMonitor();
        await("catch-up", () -> message(waiting) != null);
        // A count of 2 means only the "waiting" mail was processed and expunged; the two flagged
        // mails stay on the server.
        await("processed mail expunged", () -> inbox().getMessageCount() == 2);
        // Gives the monitor time to finish its catch-up pass, so the next mail arrives while it
        // idles, as the test name says.
        Thread.sleep(1000);
        send(BETO, "", "[" + later + "] -->--recien llegado--", null, ANA);
        await("new mail while idle", () -> message(later) != null);
        assertEquals(null, message(done));
        assertEquals(null, message(partial));
        // Only "waiting" and "later" become messages from Beto.
        assertEquals(2, Message2.count(Message2.class, "email = ?", new String[]{BETO}));
    }

    @Test
    public void chatMailBecomesUnreadMessagesWithNotificationAndLeavesTheServer() throws Exception {
        // For a signed-in account the app opens the home screen, and that launch is what requests
        // the service start that runStartedMonitor picks up.
        assertEquals(BlackListScreen.class, AppStart.launch().getClass());
        String text = id(), emoji = id(), photo = id();
        // Two protocol lines in one mail give two messages; the mail with the attachment gives the
        // third.
        send(BETO, "", "[" + text + "] -->--Hola Ana--\n[" + emoji + "] -->--\uD83D\uDE00--\n", null, ANA);
        send(BETO, "", "[" + photo + "] -->--foto--\n", "playa.png", ANA);
        runStartedMonitor();
        await("three messages", () -> Message2.count(Message2.class, "email = ?", new String[]{BETO}) == 3);
        await("server mail deleted", () -> inbox().getMessageCount() == 0);

        Message2 hola = message(text);
        assertEquals("Hola Ana", hola.message);
        // As asserted here, an incoming text line is stored with state 3 and type 1, an emoji-only
        // line gets type 5, and the image attachment gets type 2.
        assertEquals(3, hola.state);
        assertFalse(hola.isMe);
        assertEquals(1, hola.type);
        assertEquals(5, message(emoji).type);
        Message2 picture = message(photo);
        assertEquals(2, picture.type);
        // The file keeps the attachment's name inside the storage folder for type 2.
        assertEquals(new File(StorageUtils.getFolderByType(2), "playa.png").getAbsolutePath(), picture.attachmentPath);
        assertTrue(new File(picture.attachmentPath).length() > 0);
        assertNotNull(Contact.getUserByEmail(BETO));
        // One new_message broadcast is expected per stored message.
        assertEquals(3, broadcasts("com.elvotra.siju.nauta.actions.new_message").size());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void groupMailLandsInItsRoomAndGroupEventChangesMembership() throws Exception {
        String line = id();
        // The room code in single braces and the sender in double braces precede the chat line.
        // Carla as a co-recipient becomes a member.
        send(BETO, "Amigos", "{sala1} -->--\n{{" + BETO + "}} -->--\n[" + line + "] -->--Hola grupo--\n", null, ANA, CARLA);
        send(BETO, "Amigos", JsonBodies.format("sala1", BETO, 2350, "dora@nauta.cu"), null, ANA, CARLA);
        startMonitor();
        // The group event is expected to produce exactly one type 9 message.
        await("info message", () -> Message2.count(Message2.class, "type = 9", null) == 1);

        ChatRoom room = MainActivity.findRoomByCode("sala1");
        assertEquals("Amigos", room.getName());
        assertEquals(room.getId(), message(line).roomID);
        assertTrue(room.getEmails().contains(CARLA));
        assertTrue(room.getEmails().contains("dora@nauta.cu"));
        // The own account is not listed among the room's members, while the event adds dora.
        assertFalse(room.getEmails().contains(ANA));
        Message2 info = Message2.find(Message2.class, "type = 9").get(0);
        assertEquals(room.getId(), info.roomID);
        assertTrue(info.message.contains("dora@nauta.cu"));
        assertFalse(broadcasts("com.elvotra.siju.nauta.actions.edit_group").isEmpty());
        await("server mails deleted", () -> inbox().getMessageCount() == 0);
    }

    @Test
    public void receiptMailMarksOwnMessagesReceivedAndTellsTypingOrOnline() throws Exception {
        String first = id(), second = id();
        ownMessage(first);
        ownMessage(second);
        // The id followed by --<-- marks that own message received. The extra [.] and [:] lines
        // are what produce the isTyping and isOnline broadcasts awaited below.
        send(BETO, "", "[" + first + "] --<--\n[.]\n[:]\n", null, ANA);
        send(BETO, "", "[" + second + "] --<--\n[.]\n", null, ANA);
        startMonitor();
        // Both own messages must move from the state they were saved with to state 4.
        await("both received", () -> message(first).state == 4 && message(second).state == 4
                && !broadcasts("isTyping").isEmpty() && !broadcasts("isOnline").isEmpty());

        assertEquals(BETO, broadcasts("isTyping").get(0).getStringExtra("email"));
        assertEquals(BETO, broadcasts("isOnline").get(0).getStringExtra("email"));
        await("server mails deleted", () -> inbox().getMessageCount() == 0);
    }

    @Test
    public void serviceSendsOneReceiptPerSenderSignedWithReplyId() throws Exception {
        String one = id(), two = id(), three = id();
        // Two incoming messages from Beto and one from Carla should yield two receipts, one per
        // sender.
        received(one, BETO);
        received(two, BETO);
        received(three, CARLA);
        startMonitor();
        // This counts every mail delivered over SMTP, so it includes only the receipts the service
        // sends, since the test itself sent nothing.
        await("two receipts", () -> server.greenMail.getReceivedMessages().length == 2);

        for (MimeMessage receipt : server.greenMail.getReceivedMessages()) {
            String to = ((InternetAddress) receipt.getRecipients(Message.RecipientType.TO)[0]).getAddress();
            assertEquals(ANA, ((InternetAddress) receipt.getFrom()[0]).getAddress());
            // The reply id takes the recipient first and the sender second, the same order the
            // last test uses when an outsider writes to Ana.
            assertEquals(com.elvotra.siju.Auth.Auth.buildReplyId(to, ANA), receipt.getHeader("In-Reply-To")[0]);
            // Mail bodies come back with CRLF line endings, so carriage returns are stripped
            // before comparing.
            String body = ((String) receipt.getContent()).replace("\r", "").trim();
            // Beto's receipt lists both ids in the order they were stored, followed by a single
            // [.] line.
            assertEquals(to.equals(BETO) ? "[" + one + "] --<--\n[" + two + "] --<--\n[.]" : "[" + three + "] --<--\n[.]", body);
        }
        // The service records the sent receipt by raising each acknowledged message's sendIntents
        // from 0 to 1.
        await("marked as sent", () -> message(one).sendIntents == 1 && message(three).sendIntents == 1);
    }

    @Test
    public void plainMailBecomesEmailWithItsFileAndPartsAndStaysReviewedAndSeen() throws Exception {
        // A non-Nauta sender with no reply id is not treated as chat, so this mail takes the
        // e-mail path instead.
        send("luis@correo.example", "Notas", "Hola Ana, te mando la nota.", "nota.txt", ANA);
        startMonitor();
        await("new_email broadcast", () -> !broadcasts("com.elvotra.siju.nauta.actions.new_email").isEmpty());

        EmailMessage email = EmailMessage.find(EmailMessage.class, "folder = 1").get(0);
        assertTrue(email.getBody().getPath().startsWith(StorageUtils.getEmailsFolder(app)));
        assertTrue(email.getBody().length() > 0);
        List<EmailPart> parts = EmailPart.find(EmailPart.class, "root = ?", String.valueOf(email.getId()));
        assertEquals(1, parts.size());
        assertEquals("nota.txt", parts.get(0).getDisplayName());
        // Unlike chat mail, plain mail is not deleted; it stays on the server flagged as reviewed
        // and seen.
        assertTrue(inbox().getMessages().get(0).getFlags().contains("SIJU_REVIEW"));
        assertTrue(inbox().getMessages().get(0).isSet(javax.mail.Flags.Flag.SEEN));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 465027 is the id the app posts the new-email notification under.
        assertNotNull(shadowOf(notifications).getNotification(465027));
        assertEquals(email.getId(), (Long) broadcasts("com.elvotra.siju.nauta.actions.new_email").get(0).getLongExtra("EMAIL_ID", 0));
    }

    @Test
    public void mailFromBlacklistedSenderIsDeletedOnTheServer() throws Exception {
        new BlackListEntry(System.currentTimeMillis(), 0L, "spam@nauta.cu").save();
        send("spam@nauta.cu", "", "[" + id() + "] -->--compra--", null, ANA);
        startMonitor();
        await("deleted", () -> inbox().getMessageCount() == 0);
        // A null where clause counts every row, so no message of any kind was stored.
        assertEquals(0, Message2.count(Message2.class, null, null));
    }

    @Test
    public void withoutStoragePermissionAttachmentWaitsOnTheServerAsPartial() throws Exception {
        // This overrides the grant made in signedIn.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String photo = id();
        send(BETO, "", "[" + photo + "] -->--foto--\n", "playa.png", ANA);
        startMonitor();
        await("message", () -> message(photo) != null);

        // The message is stored even though its attachment could not be written, marked incomplete
        // and with attachment state 2.
        assertEquals(2, message(photo).attachmentState);
        assertTrue(message(photo).isIncomplete);
        // The mail is kept flagged as partially downloaded and is not marked deleted.
        await("kept as partial", () -> inbox().getMessages().get(0).getFlags().contains("SIJU_DOWNLOADED_PARTIAL"));
        assertFalse(inbox().getMessages().get(0).isSet(javax.mail.Flags.Flag.DELETED));
    }

    @Test
    public void loginWithDeleteMessagesMarksAllServerMailProcessed() throws Exception {
        send(BETO, "", "[" + id() + "] -->--antiguo--", null, ANA);
        send("luis@correo.example", "Hola", "Un correo de antes.", null, ANA);
        // This stored version, together with the phone and name preferences, makes the launch open
        // a login screen whose intent carries DELETE_MESSAGES.
        SijuApplication.getInstance().getPrefs().edit().putString("versionKey", "ver. 0.9").commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(SettingsActivity.getKeyPho(), "55512345").putString(MainActivity.nameKey(), "Ana").commit();

        android.app.Activity login = AppStart.launch();
        assertTrue(login.getIntent().getBooleanExtra("DELETE_MESSAGES", false));
        ((android.widget.EditText) login.findViewById(com.elvotra.siju.nauta.R.id.input_password)).setText("clave");
        login.findViewById(com.elvotra.siju.nauta.R.id.btn_ok).performClick();
        // Every server mail, chat included, must end up flagged as reviewed, and none is removed.
        await("all reviewed", () -> {
            for (StoredMessage mail : inbox().getMessages()) if (!mail.getFlags().contains("SIJU_REVIEW")) return false;
            return true;
        });
        assertEquals(2, inbox().getMessageCount());
    }

    @Test
    public void pushedReceiptAndTypingUpdateOwnMessageAndBroadcast() throws Exception {
        String mine = id();
        ownMessage(mine);
        // Push messages are handled synchronously in onMessageReceived, so the assertions below
        // need no await.
        MessageService push = Robolectric.buildService(MessageService.class).create().get();
        // "recivedMessage" is the exact type string the push handler and the relay use.
        push.onMessageReceived(new RemoteMessage(java.util.Map.of("type", "recivedMessage", "username", "beto", "value", mine)));
        push.onMessageReceived(new RemoteMessage(java.util.Map.of("type", "sendTyping", "username", "beto", "value", "1")));

        assertEquals(4, message(mine).state);
        Message2 updated = broadcasts("com.elvotra.siju.nauta.actions.update_message").get(0).getParcelableExtra(AboutTheme.ExtraKeys.MESSAGE);
        assertEquals(mine, updated.idUnique);
        assertEquals("beto@messenger.example", broadcasts("isTyping").get(0).getStringExtra("email"));
    }

    @Test
    public void pushedNewMessageIsStoredAndAcknowledgedToTheRelay() throws Exception {
        // Stands in for the push relay with a single queued answer whose state is "ok".
        MockWebServer relay = new MockWebServer();
        relay.enqueue(new MockResponse().setBody("{\"sendNotificationToClientResult\":{\"state\":\"ok\"}}"));
        // Binds to whatever address services.siju.test resolves to, on port 80, the same way
        // MailServer resolves the mail hosts.
        relay.start(java.net.InetAddress.getByName("services.siju.test"), 80);
        try {
            String unique = id();
            Robolectric.buildService(MessageService.class).create().get().onMessageReceived(new RemoteMessage(java.util.Map.of(
                    "type", "newMessage", "message", "Hola por push", "username", BETO, "date", "1700000000000", "unique", unique)));

            Message2 pushed = message(unique);
            assertEquals("Hola por push", pushed.message);
            assertEquals(3, pushed.state);
            assertFalse(broadcasts("com.elvotra.siju.nauta.actions.new_message").isEmpty());
            RecordedRequest ack = relay.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS);
            // The acknowledgement goes to Beto, from "ana" (the local part of Ana's address),
            // carrying the pushed unique id.
            assertEquals("POST /sendNotificationToClient HTTP/1.1", ack.getRequestLine());
            org.json.JSONObject json = new org.json.JSONObject(ack.getBody().readUtf8());
            assertEquals(BETO, json.getString("usernameTo"));
            assertEquals("recivedMessage", json.getString("notification"));
            assertEquals("ana", json.getString("username"));
            assertEquals(unique, json.getString("value"));
            assertFalse(json.getString("token").isEmpty());
            await("the relay's answer", () -> !broadcasts("com.elvotra.siju.nauta.actions.send_notification").isEmpty());
            List<Intent> reports = broadcasts("com.elvotra.siju.nauta.actions.send_notification");
            assertEquals(1, reports.size());
            // 100010 is the response code the app broadcasts after the relay answers with state
            // "ok".
            assertEquals(100010, reports.get(0).getIntExtra("response", 0));
        } finally {
            relay.shutdown();
        }
    }

    @Test
    public void onlyProtocolLinesFromNautaOrSignedSendersCountAsChat() throws Exception {
        // The arguments are body, sender, receiver and reply id. A Nauta sender passes with only
        // protocol lines; an added free-text line fails; an outsider fails unless the reply id
        // matches.
        MessagingController controller = MessagingController.getInstance(app);
        String chat = "[" + id() + "] -->--hola--\n[.]\n";
        String outsider = "luis@correo.example";
        assertTrue(controller.isConfirmationMessage(chat, BETO, ANA, ""));
        assertFalse(controller.isConfirmationMessage(chat + "Saludos, Beto\n", BETO, ANA, ""));
        assertFalse(controller.isConfirmationMessage(chat, outsider, ANA, ""));
        assertTrue(controller.isConfirmationMessage(chat, outsider, ANA, com.elvotra.siju.Auth.Auth.buildReplyId(ANA, outsider)));
    }

    /** Boot broadcast -> EventBroadcastReceiver -> resetIdle -> the service's start, as Android would. */
    private void startMonitor() {
        // Idling the main looper runs EventBroadcastReceiver, which asks for the service start.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedMonitor();
    }

    /** Runs the service start that the app asked for, as Android would. */
    private void runStartedMonitor() {
        // This consumes the recorded start intent, so a second call would find the next one, or
        // null.
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", start);
        assertEquals("com.elvotra.siju.nauta.actions.action_reset_idle", start.getAction());
        // Robolectric does not run requested services itself, so the test creates the service and
        // delivers the intent as start id 1.
        monitor = Robolectric.buildService(MailMonitorService.class, start).create().startCommand(0, 1);
    }

    static String id() throws InterruptedException {
        // Consecutive calls within the same millisecond would otherwise get the same timestamp,
        // and so could produce the same id.
        Thread.sleep(2);
        return MainActivity.generateMessageId(System.currentTimeMillis(), BETO);
    }

    static Message2 message(String idUnique) {
        List<Message2> found = Message2.find(Message2.class, "idUnique = ?", idUnique);
        return found.isEmpty() ? null : found.get(0);
    }

    private void ownMessage(String idUnique) {
        // Saves an outgoing message to Beto, the kind a receipt matches by idUnique.
        new Message2(0L, true, "hola", BETO, 1, 1, System.currentTimeMillis(), "", idUnique, 1, 0, 0L, false).save();
    }

    private void received(String idUnique, String from) {
        // Saves an incoming message in state 3 from the given sender, one the service still has to
        // acknowledge.
        new Message2(0L, false, "hola", from, 3, 1, System.currentTimeMillis(), "", idUnique, 0, 0, 0L, false).save();
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> out = new java.util.ArrayList<>();
        // Collects every broadcast sent so far in this test, in order; nothing is cleared between
        // steps.
        for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) if (action.equals(intent.getAction())) out.add(intent);
        return out;
    }

    private MailFolder inbox() throws Exception {
        // Reads Ana's mailbox directly from GreenMail's store rather than over IMAP, so flags and
        // expunges made by the app are visible at once.
        return server.greenMail.getManagers().getImapHostManager()
                .getInbox(server.greenMail.getManagers().getUserManager().getUserByEmail(ANA));
    }

    /** Sends a mail through the test server's SMTP, with an optional small attachment. */
    static void send(String from, String subject, String body, String attachment, String... to) throws Exception {
        Properties props = new Properties();
        // Sends through smtp.nauta.cu, which the hosts file maps onto the GreenMail SMTP listener.
        props.put("mail.smtp.host", "smtp.nauta.cu");
        props.put("mail.smtp.port", "25");
        MimeMessage mail = new MimeMessage(Session.getInstance(props));
        mail.setFrom(new InternetAddress(from));
        for (String address : to) mail.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
        mail.setSubject(subject);
        mail.setSentDate(new Date());
        if (attachment == null) {
            // Without an attachment the body is plain UTF-8 text. With one, it becomes a multipart
            // holding the text and an 8-byte octet-stream file.
            mail.setText(body, "utf-8");
        } else {
            MimeBodyPart text = new MimeBodyPart();
            text.setText(body, "utf-8");
            MimeBodyPart file = new MimeBodyPart();
            file.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, "application/octet-stream")));
            file.setFileName(attachment);
            file.setDisposition(Part.ATTACHMENT);
            mail.setContent(new MimeMultipart(text, file));
        }
        // GreenMail places a copy in each recipient's inbox, whatever the sender address is.
        Transport.send(mail);
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 100 ms for up to 20 seconds; an exception thrown by the condition propagates
        // straight to the test.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for: " + what);
            Thread.sleep(100);
        }
    }
}
