/*
 * Opens mails stored by the app in EmailMessageActivity, using helpers from MailClientRun against
 * a mail server rule. Each test stores the account for that server and receives one mail, which
 * gives its id in the app's store. It then opens the reader on that id and waits for text that
 * shows loading is done. Checks cover the HTML body in a WebView, cid: images served by its
 * WebViewClient and fetching a body kept incomplete. They also cover an IMAP failure, and the
 * read, flag and delete actions with their effect on the server.
 */
package com.elvotra.siju;

import static com.elvotra.siju.MailClientRun.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotra.siju.nauta.R;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/** The reader: a stored mail loaded by MessageLoader into MessageView, and its actions. */
@RunWith(RobolectricTestRunner.class)
public class EmailMessageActivityTest {

    /**
     * serverInbox later logs into this same server with ME and PASSWORD.
     */
    @Rule
    public final MailServer server = new MailClientRun.Server();

    @Test
    public void showsHeaderBodyAndAttachmentOfAReceivedMail() throws Exception {
        storeAccount(server);
        // The first body part of pepesMail's multipart is swapped below for a multipart/related of
        // HTML and a PNG.
        MimeMessage mail = pepesMail("Reunión", "");
        MimeBodyPart html = new MimeBodyPart();
        html.setText("<p>Nos vemos el <b>lunes</b>.</p><img src=\"cid:logo@pepe\">", "UTF-8", "html");
        MimeBodyPart logo = new MimeBodyPart();
        logo.setContent(new byte[]{1, 2, 3}, "image/png");
        // The Content-ID keeps its angle brackets, while the HTML refers to it as cid:logo@pepe
        // without them.
        logo.setContentID("<logo@pepe>");
        MimeMultipart parts = (MimeMultipart) mail.getContent();
        parts.removeBodyPart(0);
        parts.addBodyPart(new MimeBodyPart() {{ setContent(new MimeMultipart("related", html, logo)); }}, 0);
        // saveChanges rewrites the headers for the new structure before the mail is received.
        mail.saveChanges();
        long id = receive(server, mail);

        EmailMessageActivity reader = openReader(id);
        // The attachment name notas.txt appearing is the sign the message has finished loading.
        awaitText(reader, "notas.txt");
        List<String> texts = AppStart.texts(reader.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Reunión"));
        assertTrue(texts.toString(), String.join("|", texts).contains(PEPE));
        // The inline image is shown in the body, not listed with the attachments.
        assertEquals(1, ((ViewGroup) find(reader.getWindow().getDecorView(), AttachmentView.class, null).getParent()).getChildCount());
        WebView body = find(reader.findViewById(R.id.message_view), WebView.class, null);
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Nos vemos el <b>lunes</b>."));
        // The cid: URL is answered by the reader's WebViewClient with the PNG's bytes 1, 2, 3.
        WebResourceResponse image = shadowOf(body).getWebViewClient().shouldInterceptRequest(body, "cid:logo@pepe");
        assertArrayEquals(new byte[]{1, 2, 3}, IOUtils.toByteArray(image.getData()));
    }

    @Test
    public void downloadsAnIncompleteBodyOverImap() throws Exception {
        storeAccount(server);
        // A size limit of 10 that this mail exceeds, so the body is stored incomplete on receipt,
        // as the next assertion checks.
        UserSettings.putStringPref(RuntimeEnvironment.getApplication(), "account_autodownload_size", "10");
        long id = receive(server, pepesMail("Grande", "El texto completo."));
        assertTrue(EmailMessage.findById(EmailMessage.class, id).isMessageIncomplete);

        EmailMessageActivity reader = openReader(id);
        awaitText(reader, "Descargar mensaje completo");
        // The download button fetches the body over IMAP; the attachment appearing marks the end,
        // and the incomplete flag is then cleared.
        find(reader.getWindow().getDecorView(), android.widget.Button.class, "Descargar mensaje completo").performClick();

        awaitText(reader, "notas.txt");
        WebView body = find(reader.findViewById(R.id.message_view), WebView.class, null);
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("El texto completo."));
        assertFalse(EmailMessage.findById(EmailMessage.class, id).isMessageIncomplete);
    }

    @Test
    public void bodyGoneFromTheServerReportsAnErrorAndResumesMonitoring() throws Exception {
        storeAccount(server);
        UserSettings.putStringPref(RuntimeEnvironment.getApplication(), "account_autodownload_size", "10");
        long id = receive(server, pepesMail("Grande", "El texto completo."));
        // The folder held by MailMonitorService; deleting and expunging through it removes the
        // message from the server before the reader asks for the body.
        Folder inbox = (Folder) MailMonitorService.uidFolder;
        inbox.getMessages()[0].setFlag(Flags.Flag.DELETED, true);
        inbox.expunge();

        EmailMessageActivity reader = openReader(id);
        awaitText(reader, "Descargar mensaje completo");
        find(reader.getWindow().getDecorView(), android.widget.Button.class, "Descargar mensaje completo").performClick();

        // The failed fetch shows status_network_error as a toast, and the monitor is not left
        // paused afterwards.
        await(() -> reader.getString(R.string.status_network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(MailMonitorService.paused);
    }

    @Test
    public void flagMarkUnreadAndDeleteOnTheServer() throws Exception {
        storeAccount(server);
        // The ON_DELETE policy code is stored as a string, so a delete in the app is also sent to
        // the server.
        UserSettings.putStringPref(RuntimeEnvironment.getApplication(), "delete_policy",
                String.valueOf(UserSettings.DeletePolicy.ON_DELETE.code));
        long id = receive(server, pepesMail("Reunión", "Nos vemos el lunes."));
        EmailMessageActivity reader = openReader(id);
        awaitText(reader, "notas.txt");

        // Marking as read stores the seen state and finishes the reader, so a new reader is opened
        // for the rest.
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.mark_as_read));
        assertTrue(EmailMessage.findById(EmailMessage.class, id).isSeen());
        assertTrue(reader.isFinishing());

        EmailMessageActivity again = openReader(id);
        awaitText(again, "notas.txt");
        // The second child of the first sender row is the flag toggle in the header.
        View headerFlag = ((ViewGroup) ((ViewGroup) again.findViewById(R.id.ll_remitentes)).getChildAt(0)).getChildAt(1);
        headerFlag.performClick();
        assertTrue(EmailMessage.findById(EmailMessage.class, id).isFlagged());
        again.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        // While the mail is flagged, delete shows no confirmation dialog.
        assertEquals(null, ShadowDialog.getLatestDialog());
        // Unflagging first lets delete ask for confirmation; confirming finishes the reader and
        // marks the mail deleted locally.
        headerFlag.performClick();
        again.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        assertTrue(again.isFinishing());
        assertTrue(EmailMessage.findById(EmailMessage.class, id).isDeleted());
        // The server's DELETED flag is polled, since it is set after the local delete.
        await(() -> serverInbox()[0].isSet(Flags.Flag.DELETED));
    }

    private Message[] serverInbox() throws Exception {
        // Each call opens a new IMAP connection with the account's properties and reads INBOX
        // read-only, so checking changes no flags.
        Store store = Session.getInstance(account().getImapProperties()).getStore("imap");
        store.connect(ME, PASSWORD);
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        return inbox.getMessages();
    }
}
