package com.elvotra.siju;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvotra.siju.Post.PostMailSender;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Plays the posts service for a run: reads the request mails the app sends through the test mail
 * server, and answers them as the service does (a reply mail to the account, body
 * "[id] -->--{json}--"), which the app's mail parser then takes from the account's inbox.
 */
class PostService {

    static final String USER = "ana@nauta.cu";
    static final String PASSWORD = "secreto";
    static final String SERVICE = "post.requests@bot.example";

    final MailServer mail;

    PostService(MailServer mail) {
        this.mail = mail;
    }

    /** A stored Nauta account, and the app's singletons bound to this run's Application. */
    UserSettings account() throws Exception {
        AppStart.forget(PostMailSender.class, "instance");
        AppStart.forget(MessagingController.class, "instance");
        mail.account(USER, PASSWORD);
        AppStart.storeAccount(USER, PASSWORD);
        return new UserSettings(SijuApplication.getInstance(), SijuApplication.getInstance().getPrefs());
    }

    /** Waits (running the main looper) until the condition holds. */
    static void await(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !condition.getAsBoolean(); ) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** The request mails the service received under a subject, after waiting for the first. */
    List<MimeMessage> requests(String subject) throws Exception {
        await(() -> !received(subject).isEmpty());
        return received(subject);
    }

    List<MimeMessage> received(String subject) {
        List<MimeMessage> out = new ArrayList<>();
        for (MimeMessage m : mail.greenMail.getReceivedMessages()) {
            try {
                if (subject.equals(m.getSubject())) out.add(m);
            } catch (javax.mail.MessagingException e) {
                throw new IllegalStateException(e);
            }
        }
        return out;
    }

    static String body(MimeMessage m) throws Exception {
        return m.getContent().toString();
    }

    /** The JSON of a body in the line format "[id] -->--{json}--". */
    static org.json.JSONObject json(String body) throws Exception {
        return new org.json.JSONObject(body.substring(body.indexOf('{'), body.lastIndexOf("}--") + 1));
    }

    /** A dashboard page, hosted by the home screen; returns its view. */
    static android.view.View host(android.support.v4.app.Fragment page) {
        android.support.v4.app.FragmentActivity home = org.robolectric.Robolectric.buildActivity(BlackListScreen.class).setup().get();
        home.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, page).commitNow();
        return page.getView();
    }

    /** Lays a list out and returns the item view at a position. */
    static android.view.View item(android.support.v7.widget.RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void positive() {
        ((com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
    }

    /**
     * Delivers the service's reply to the account, then hands each inbox mail to the app's parser
     * as the mail service does, and waits until the condition holds (the folder stays open so the
     * handlers can flag the mail).
     */
    void reply(UserSettings account, String subject, String id, String json, BooleanSupplier done) throws Exception {
        Session session = Session.getInstance(new Properties());
        MimeMessage reply = new MimeMessage(session);
        reply.setFrom(new InternetAddress(SERVICE));
        reply.setRecipients(Message.RecipientType.TO, USER);
        reply.setSubject(subject);
        reply.setText("[" + id + "] -->--" + json + "--\n", "utf-8");
        mail.greenMail.getUserManager().getUser(USER).deliver(reply);

        Store store = Session.getInstance(account.getImapProperties()).getStore("imap");
        store.connect(USER, PASSWORD);
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_WRITE);
        try {
            for (Message m : inbox.getMessages()) {
                if (m.isSet(javax.mail.Flags.Flag.DELETED)) continue;
                String body = MessagingController.getInstance(SijuApplication.getInstance()).getPlainText(m, m.getContent());
                MessagingController.getInstance(SijuApplication.getInstance()).parseIncomingBody(account, body, m,
                        ((UIDFolder) inbox).getUID(m), (InternetAddress) m.getFrom()[0]);
            }
            await(() -> {
                try {
                    for (Message m : inbox.getMessages()) {
                        if (!m.isSet(javax.mail.Flags.Flag.DELETED)) return false;
                    }
                } catch (javax.mail.MessagingException e) {
                    throw new IllegalStateException(e);
                }
                return done.getAsBoolean();
            });
        } finally {
            inbox.close(true);
            store.close();
        }
    }
}
