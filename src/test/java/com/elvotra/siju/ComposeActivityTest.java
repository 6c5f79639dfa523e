/*
 * Drives ComposeActivity as the mail reader's bottom bar, EmailIntentFactory and saved drafts open
 * it, then checks the MimeMessages that reach the server rule. The statically imported
 * MailClientRun helpers store the account, deliver Pepe's mail with its notas.txt attachment, open
 * the reader, follow its started intent, and poll for text or conditions. Selecting Menu.FIRST
 * sends, and Menu.FIRST + 2 starts a picker whose result attaches a file. Sent copies and drafts
 * are checked as EmailMessage rows by their folder value.
 */
package com.elvotra.siju;

import static com.elvotra.siju.MailClientRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elvotra.siju.nauta.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/** The compose screen as the reader and EmailIntentFactory open it: reply, forward, drafts, checks. */
@RunWith(RobolectricTestRunner.class)
public class ComposeActivityTest {

    @Rule
    public final MailServer server = new MailClientRun.Server();

    @Test
    public void replyFromTheReaderReachesTheSenderWithQuote() throws Exception {
        storeAccount(server);
        EmailMessageActivity reader = openReader(receive(server, pepesMail("Reunión", "Nos vemos el lunes.")));
        // Waiting for the attachment's name means the reader has loaded the mail before its
        // buttons are pressed.
        awaitText(reader, "notas.txt");

        bottomButton(reader, 0).performClick();
        ComposeActivity compose = (ComposeActivity) follow(reader);
        ((EditText) compose.findViewById(R.id.message_content)).setText("De acuerdo.");
        // Menu.FIRST is the send action, and the test then waits for delivery.
        compose.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));

        MimeMessage sent = awaitSentTo(PEPE);
        assertEquals("Re: Reunión", sent.getSubject());
        assertEquals(PEPE, ((InternetAddress) sent.getRecipients(Message.RecipientType.TO)[0]).getAddress());
        String text = (String) sent.getContent();
        assertTrue(text, text.startsWith("De acuerdo."));
        // Carriage returns are removed because mail lines end in CRLF, while the expected quote
        // uses plain newlines.
        assertTrue(text, text.replace("\r", "").contains("\"Pepe Pérez\" <pepe@nauta.cu> escribió:\n> Nos vemos el lunes."));
    }

    @Test
    public void replyRotatedWhileComposingKeepsItsSourceQuoteAndAttachment() throws Exception {
        storeAccount(server);
        MimeMessage mail = pepesMail("Reunión", "Nos vemos el lunes.");
        long id = receive(server, mail);
        EmailMessageActivity reader = openReader(id);
        awaitText(reader, "notas.txt");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plano.txt");
        Files.write(file.toPath(), "plano de la casa".getBytes(StandardCharsets.UTF_8));

        bottomButton(reader, 0).performClick();
        // The controller is kept so that recreate() can rebuild the same screen later, as a
        // rotation would.
        ActivityController<ComposeActivity> controller = Robolectric.buildActivity(ComposeActivity.class,
                shadowOf(reader).getNextStartedActivity()).setup();
        ComposeActivity compose = controller.get();
        // Menu.FIRST + 2 starts an activity for result, and its answer attaches plano.txt.
        compose.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 2));
        shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        awaitText(compose, "plano.txt");
        // Recreation must keep the reply's source, its quote and the picked file, and idle lets
        // the restored state load.
        compose = controller.recreate().get();
        idle();
        compose.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));

        MimeMessage sent = awaitSentTo(PEPE);
        // The reply's In-Reply-To header must hold the source mail's Message-ID.
        assertEquals(mail.getMessageID(), sent.getHeader("In-Reply-To", null));
        MimeMultipart parts = (MimeMultipart) sent.getContent();
        assertTrue(((String) parts.getBodyPart(0).getContent()).contains("> Nos vemos el lunes."));
        assertEquals("plano.txt", parts.getBodyPart(1).getFileName());
        // After the send, the source row is expected to be marked as answered.
        await(() -> EmailMessage.findById(EmailMessage.class, id).isAnswered());
    }

    @Test
    public void replyAllGoesToSenderAndOtherRecipientsButNotToMe() throws Exception {
        storeAccount(server);
        MimeMessage mail = pepesMail("Fiesta", "¿Venís?");
        mail.addRecipient(Message.RecipientType.TO, new InternetAddress("luis@nauta.cu"));
        mail.setRecipient(Message.RecipientType.CC, new InternetAddress("marta@nauta.cu"));
        // saveChanges rewrites the headers, so the extra TO and CC recipients are part of the
        // received mail.
        mail.saveChanges();
        EmailMessageActivity reader = openReader(receive(server, mail));
        awaitText(reader, "notas.txt");

        bottomButton(reader, 1).performClick();
        ComposeActivity compose = (ComposeActivity) follow(reader);
        // Reply all shows the CC field once it is filled from the source mail.
        await(() -> compose.findViewById(R.id.cc_wrapper).getVisibility() == View.VISIBLE);
        compose.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));

        MimeMessage sent = awaitSentTo(PEPE);
        // Only Pepe and Luis are in TO. The stored account's own address is left out.
        assertEquals("[" + PEPE + ", luis@nauta.cu]", addresses(sent, Message.RecipientType.TO));
        assertEquals("[marta@nauta.cu]", addresses(sent, Message.RecipientType.CC));
    }

    @Test
    public void forwardFromTheReaderCarriesTheAttachment() throws Exception {
        storeAccount(server);
        EmailMessageActivity reader = openReader(receive(server, pepesMail("Reunión", "Nos vemos el lunes.")));
        awaitText(reader, "notas.txt");

        bottomButton(reader, 2).performClick();
        ComposeActivity compose = (ComposeActivity) follow(reader);
        awaitText(compose, "notas.txt");
        ((EditText) compose.findViewById(R.id.to)).setText("luis@nauta.cu");
        compose.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));

        MimeMessage sent = awaitSentTo("luis@nauta.cu");
        assertEquals("Fwd: Reunión", sent.getSubject());
        MimeMultipart parts = (MimeMultipart) sent.getContent();
        assertTrue(((String) parts.getBodyPart(0).getContent()).contains("Nos vemos el lunes."));
        assertEquals("notas.txt", parts.getBodyPart(1).getFileName());
        // The forwarded attachment must carry the original part's content, not only its name.
        assertEquals("lista de notas", parts.getBodyPart(1).getContent());
    }

    @Test
    public void newMailToAnAddressSendsAPickedFile() throws Exception {
        storeAccount(server);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plano.txt");
        Files.write(file.toPath(), "plano de la casa".getBytes(StandardCharsets.UTF_8));

        // createEmailIntent fills the recipient, so only the subject and text are typed.
        ComposeActivity compose = open(ComposeActivity.class, EmailIntentFactory.createEmailIntent(RuntimeEnvironment.getApplication(), PEPE));
        ((EditText) compose.findViewById(R.id.subject)).setText("Plano");
        ((EditText) compose.findViewById(R.id.message_content)).setText("El plano de la reunión, Pepe Pérez");
        compose.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 2));
        shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        awaitText(compose, "plano.txt");
        compose.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));

        MimeMessage sent = awaitSentTo(PEPE);
        assertEquals("Plano", sent.getSubject());
        String text = (String) ((MimeMultipart) sent.getContent()).getBodyPart(0).getContent();
        assertTrue(text, text.startsWith("El plano de la reunión, Pepe Pérez"));
        BodyPart attached = ((MimeMultipart) sent.getContent()).getBodyPart(1);
        assertEquals("plano.txt", attached.getFileName());
        assertEquals("plano de la casa", attached.getContent());
        // The sent copy is stored once with folder 3, and it must not be marked incomplete.
        await(() -> EmailMessage.count(EmailMessage.class, "folder=?", new String[]{"3"}) == 1);
        assertFalse(EmailMessage.find(EmailMessage.class, "folder=?", "3").get(0).isMessageIncomplete);
    }

    @Test
    public void backSavesADraftThatReopensAndSends() throws Exception {
        storeAccount(server);
        ComposeActivity compose = open(ComposeActivity.class, new Intent(ComposeActivity.ACTION_COMPOSE)
                .setClass(RuntimeEnvironment.getApplication(), ComposeActivity.class));
        ((EditText) compose.findViewById(R.id.to)).setText(PEPE + ", ");
        ((EditText) compose.findViewById(R.id.subject)).setText("Borrador");
        ((EditText) compose.findViewById(R.id.message_content)).setText("Sin terminar");
        // Back finishes the screen and stores its fields as a row with folder 4.
        compose.onBackPressed();
        assertTrue(compose.isFinishing());
        await(() -> EmailMessage.count(EmailMessage.class, "folder=?", new String[]{"4"}) == 1);

        EmailMessage draft = EmailMessage.find(EmailMessage.class, "folder=?", "4").get(0);
        // openDraft starts its activity through the application context, so the intent is read
        // from the application's shadow.
        EmailIntentFactory.openDraft(RuntimeEnvironment.getApplication(), draft);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ComposeActivity again = open(ComposeActivity.class, opened);
        await(() -> ((EditText) again.findViewById(R.id.to)).getText().toString().contains(PEPE));
        assertEquals("Borrador", ((EditText) again.findViewById(R.id.subject)).getText().toString());
        assertEquals("Sin terminar", ((EditText) again.findViewById(R.id.message_content)).getText().toString());
        again.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));

        assertEquals("Borrador", awaitSentTo(PEPE).getSubject());
        // Sending the reopened draft removes its folder-4 row.
        await(() -> EmailMessage.count(EmailMessage.class, "folder=?", new String[]{"4"}) == 0);
    }

    @Test
    public void recipientChecksShowTheirErrorsAndNothingIsSent() throws Exception {
        storeAccount(server);
        ComposeActivity compose = open(ComposeActivity.class, EmailIntentFactory.newEmailIntent(RuntimeEnvironment.getApplication(), null));
        EditText to = compose.findViewById(R.id.to);
        ((EditText) compose.findViewById(R.id.message_content)).setText("Hola");

        compose.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));
        // With an empty TO field, the send action only sets this error on the field.
        assertEquals("Añade al menos un destinatario", String.valueOf(to.getError()));
        to.setText("pepe@");
        compose.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));
        // An address with nothing after the @ gives a different error, and the screen stays open.
        assertEquals("Destinatario incompleto", String.valueOf(to.getError()));

        assertFalse(compose.isFinishing());
        // A short real pause plus an idle gives any background send time to show up before the
        // checks below expect no outgoing row and no delivered mail.
        Thread.sleep(300);
        idle();
        assertEquals(0, EmailMessage.count(EmailMessage.class, "folder=?", new String[]{"2"}));
        assertEquals(0, server.greenMail.getReceivedMessages().length);
    }

    /** One of the reader's bottom-bar buttons: 0 reply, 1 reply all, 2 forward. */
    static View bottomButton(EmailMessageActivity reader, int index) {
        // Children of the reader's control panel, taken by position in the order given above.
        return ((ViewGroup) reader.findViewById(R.id.preview_control_panel)).getChildAt(index);
    }

    static String addresses(MimeMessage mail, Message.RecipientType type) throws Exception {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (javax.mail.Address address : mail.getRecipients(type)) {
            out.add(((InternetAddress) address).getAddress());
        }
        return out.toString();
    }

    MimeMessage awaitSentTo(String address) throws Exception {
        // Polls until the server reports at least one message for the address, then returns the
        // first of them.
        await(() -> server.greenMail.getReceivedMessagesForDomain(address).length > 0);
        return server.greenMail.getReceivedMessagesForDomain(address)[0];
    }
}
