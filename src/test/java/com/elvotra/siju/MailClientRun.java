package com.elvotra.siju;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.icegreen.greenmail.user.GreenMailUser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * What the e-mail client tests share: the stored Nauta account, mails delivered to it on the test
 * server and taken in the way the mail monitor takes a plain mail (buildMessageRecord +
 * processIncoming over the open IMAP inbox), the screens opened as the app opens them, and waiting.
 */
final class MailClientRun {

    static final String ME = "ana@nauta.cu";
    static final String PEPE = "pepe@nauta.cu";
    static final String PASSWORD = "secreto";

    private MailClientRun() {
    }

    /** The test server; afterwards the inbox that receive() opened for the app is closed again. */
    static class Server extends MailServer {
        @Override
        protected void after() {
            try {
                if (MailMonitorService.uidFolder != null) {
                    ((Folder) MailMonitorService.uidFolder).getStore().close();
                }
            } catch (Exception e) {
                // already closed
            }
            MailMonitorService.uidFolder = null;
            super.after();
        }
    }

    /** The account as registration leaves it, with the e-mail client on; users on the server. */
    static UserSettings storeAccount(MailServer server) {
        server.account(ME, PASSWORD);
        server.account(PEPE, PASSWORD);
        AppStart.storeAccount(ME, PASSWORD);
        UserSettings.putBooleanPref(RuntimeEnvironment.getApplication(), "activateEmailKey", true);
        return account();
    }

    static UserSettings account() {
        return new UserSettings(RuntimeEnvironment.getApplication(), SijuApplication.getInstance().getPrefs());
    }

    /** A mail from Pepe: a text part and a small text attachment "notas.txt". */
    static MimeMessage pepesMail(String subject, String text) throws Exception {
        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
        mail.setFrom(new InternetAddress(PEPE, "Pepe Pérez", "UTF-8"));
        mail.setRecipient(Message.RecipientType.TO, new InternetAddress(ME));
        mail.setSubject(subject, "UTF-8");
        mail.setSentDate(new java.util.Date());
        MimeBodyPart body = new MimeBodyPart();
        body.setText(text, "UTF-8");
        MimeBodyPart file = new MimeBodyPart();
        file.setText("lista de notas", "UTF-8");
        file.setFileName("notas.txt");
        file.setDisposition(MimeBodyPart.ATTACHMENT);
        mail.setContent(new MimeMultipart(body, file));
        mail.saveChanges();
        return mail;
    }

    /**
     * Delivers the mail to the account's inbox on the server, then takes it in as the mail monitor
     * does with a plain mail over its open inbox (MailMonitorService.uidFolder). Returns the id.
     */
    static long receive(MailServer server, MimeMessage mail) throws Exception {
        GreenMailUser user = server.greenMail.getManagers().getUserManager().getUser(ME);
        user.deliver(mail);
        Store store = Session.getInstance(account().getImapProperties()).getStore("imap");
        store.connect(ME, PASSWORD);
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_WRITE);
        MailMonitorService.uidFolder = (UIDFolder) inbox;
        Message[] messages = inbox.getMessages();
        Message message = messages[messages.length - 1];
        List<String> senders = new ArrayList<>();
        for (Address from : message.getFrom()) {
            senders.add(((InternetAddress) from).toUnicodeString());
        }
        MessagingController controller = MessagingController.getInstance(RuntimeEnvironment.getApplication());
        Object content = message.getContent();
        EmailMessage record = controller.buildMessageRecord(((UIDFolder) inbox).getUID(message), message, content,
                senders, controller.getPlainText(message, content));
        controller.processIncoming(account(), record, message);
        return record.getId();
    }

    /** Opens an activity the way the app starts it. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The reader, as the list opens it for a row (extra EMAIL_SELECT). */
    static EmailMessageActivity openReader(long id) {
        return open(EmailMessageActivity.class, new Intent(RuntimeEnvironment.getApplication(), EmailMessageActivity.class)
                .putExtra("EMAIL_SELECT", id));
    }

    /** Opens the screen an activity started last. */
    static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** Waits until the screen shows the text. */
    static void awaitText(Activity screen, String text) throws Exception {
        await(() -> AppStart.texts(screen.getWindow().getDecorView()).contains(text));
    }

    /** The first view of the type in the tree (with the text, for a TextView when text is given). */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets background work and the main looper run until the condition holds (at most 20 s). */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
            idle();
        }
    }
}
