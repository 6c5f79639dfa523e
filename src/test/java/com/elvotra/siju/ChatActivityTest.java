/*
 * Drives ChatActivity under Robolectric against the MailServer rule, and checks the PIN gate,
 * stored and incoming messages, outgoing text and file mails, failure and retry, group creation
 * and the start of voice recording. Each test registers its server accounts in storeAccount and
 * opens chats through open(), so closeChats can tear them down. Sends finish off the main thread,
 * so the tests alternate idle(), which runs due main-looper work, with waitFor(), which polls
 * until a database row or the server's mailboxes reach the expected state. Mail bodies are matched
 * against the "[idUnique] -->--text--" line that each sent message carries.
 */
package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.elvotra.siju.nauta.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

/** The chat screen: opening a (protected) chat, sending texts and files by mail, failed sends. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * The account stored as the app's user; every outgoing chat mail must come from it.
     */
    static final String ME = "ana@nauta.cu";
    static final String BOB = "bob@nauta.cu";

    /**
     * Supplies the server whose greenMail mailboxes the tests inspect, and whose account()
     * registers a mailbox user with a password.
     */
    @Rule
    public final MailServer mail = new MailServer();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every controller made by open() is kept here, so the After method can close chats that a
     * test left open.
     */
    private final List<org.robolectric.android.controller.ActivityController<ChatActivity>> chats = new ArrayList<>();

    @Before
    public void storeAccount() {
        // The same password is registered on the server on the next line, so the app's login
        // matches the server's user.
        AppStart.storeAccount(ME, "secreto");
        mail.account(ME, "secreto");
        mail.account(BOB, "bob");
        // Carl is needed only as the second member in the group test.
        mail.account("carl@nauta.cu", "carl");
    }

    /** Closes the chats, so the static open-chat state does not reach other tests. */
    @org.junit.After
    public void closeChats() {
        // Runs the lifecycle in its normal order, so each chat goes through its own closing path
        // and clears the static open-chat state.
        for (org.robolectric.android.controller.ActivityController<ChatActivity> chat : chats)
            chat.pause().stop().destroy();
    }

    @Test
    public void protectedChatOpensOnlyWithTheRightPin() throws Exception {
        // With a code stored under the protect key, openProtectedChat asks for the PIN instead of
        // starting the chat at once.
        SettingsActivity.GeneralSettingsFragment.putStringPref(app, SettingsActivity.getKeyMessageCodeProtect(), "1234");
        new ContactEntry(BOB).save();
        // The home activity is the starter whose next started activity shows whether the chat was
        // launched.
        Activity home = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();

        ChatActivity.openProtectedChat(home, BOB, false, settings());
        Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.txt_code)).setText("9999");
        // A wrong code must start nothing and set an error on the code field.
        pin.findViewById(R.id.okButton).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertNotNull(((EditText) pin.findViewById(R.id.txt_code)).getError());

        ((EditText) pin.findViewById(R.id.txt_code)).setText("1234");
        // The right code launches ChatActivity with the partner's address in the EMAIL extra.
        pin.findViewById(R.id.okButton).performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(BOB, chat.getStringExtra("EMAIL"));
    }

    @Test
    public void openChatShowsStoredMessagesMarksThemReadAndFollowsNewOnes() throws Exception {
        // An incoming row from Bob (isMe false) stored with state 3 before the chat opens.
        Message2 incoming = new Message2(0L, false, "hola ana", BOB, 3, 1, System.currentTimeMillis(), "", "1700000000000-1111", 0, 0, 0L, false);
        incoming.save();
        ChatActivity chat = openChat(BOB);
        assertTrue(ChatActivity.isChatOpen);
        assertEquals(BOB, ChatActivity.chatEmail);
        // The stored row's state moves from 3 to 5 after the chat opens, and this happens
        // asynchronously, so the test polls instead of idling once.
        waitFor(() -> Message2.findById(Message2.class, incoming.getId()).state == 5);
        assertEquals(1, adapterCount(chat));

        Message2 next = new Message2(0L, false, "otra", BOB, 3, 1, System.currentTimeMillis(), "", "1700000000001-2222", 0, 0, 0L, false);
        next.save();
        // A new-message broadcast for the open chat adds one adapter item, taking the count from 1
        // to 2.
        new EventBroadcastReceiver().sendNewMessage(app, next);
        idle();
        assertEquals(2, adapterCount(chat));

        // The typing status from the open partner also adds an item, taking the count to 3.
        new EventBroadcastReceiver().sendTypingStatus(app, BOB);
        idle();
        assertEquals(3, adapterCount(chat));
        // The controller is removed from chats before it is destroyed, so closeChats does not
        // destroy it a second time.
        chats.remove(0).pause().stop().destroy();
        assertTrue(!ChatActivity.isChatOpen);
    }

    @Test
    public void textsGoOutOneLinePerMessageAndBecomeSent() throws Exception {
        ChatActivity chat = openChat(BOB);
        type(chat, "hola bob");
        // An emoji-only message, written as a UTF-16 surrogate pair.
        type(chat, "\uD83D\uDE00");
        // One mail per typed message, because Bob is the only recipient.
        waitMails(2);

        // Ordered by id, so index 0 is "hola bob". The plain-text row gets type 1 and the
        // emoji-only row gets type 5.
        List<Message2> sent = Message2.find(Message2.class, "email = ? AND isMe = 1", new String[]{BOB}, null, "id", null);
        assertEquals(Arrays.asList(1, 5), Arrays.asList(sent.get(0).type, sent.get(1).type));
        MimeMessage[] mails = mail.greenMail.getReceivedMessages();
        assertEquals(ME, mails[0].getFrom()[0].toString());
        assertEquals(BOB, mails[0].getRecipients(Message.RecipientType.TO)[0].toString());
        String last = body(mails[mails.length - 1]);
        // The emoji must pass through the mail body unchanged inside its bracketed line.
        assertTrue(last, last.contains("[" + sent.get(1).idUnique + "] -->--\uD83D\uDE00--"));
        assertTrue(body(mails[0]).startsWith("[" + sent.get(0).idUnique + "] -->--hola bob--"));
        // Only the later row is polled. By the time it reaches state 1, the earlier row is
        // expected to be in state 1 too.
        waitFor(() -> Message2.findById(Message2.class, sent.get(1).getId()).state == 1);
        assertEquals(1, Message2.findById(Message2.class, sent.get(0).getId()).state);
    }

    @Test
    public void pickedFileGoesAsAttachmentPart() throws Exception {
        // A small file in the app's files dir that the picker result below points to by file Uri.
        File file = new File(app.getFilesDir(), "notas.pdf");
        try (FileWriter w = new FileWriter(file)) {
            w.write("%PDF-1.4 prueba");
        }
        ChatActivity chat = openChat(BOB);
        chat.findViewById(R.id.btn_chat_file).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Delivers the picker's answer as if the user had chosen the file.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitMails(1);

        Message2 row = Message2.find(Message2.class, "email = ? AND isMe = 1", BOB).get(0);
        // A file send is stored with type 14, not the text types seen above.
        assertEquals(14, row.type);
        Multipart parts = (Multipart) mail.greenMail.getReceivedMessages()[0].getContent();
        // The mail has exactly two parts: the text line naming the file, and the file itself as an
        // attachment.
        assertEquals(2, parts.getCount());
        assertEquals("[" + row.idUnique + "] -->--notas.pdf--", ((String) parts.getBodyPart(0).getContent()).trim());
        assertEquals(Part.ATTACHMENT, parts.getBodyPart(1).getDisposition());
        assertEquals("notas.pdf", parts.getBodyPart(1).getFileName());
        waitFor(() -> Message2.findById(Message2.class, row.getId()).state == 1);
    }

    @Test
    public void sendWithServerDownFailsAndRetryFromOptionsSends() throws Exception {
        ChatActivity chat = openChat(BOB);
        // With the server stopped, the send must fail, and the row is expected to end in state 0.
        mail.greenMail.stop();
        type(chat, "sin servidor");
        Message2 row = Message2.find(Message2.class, "email = ? AND isMe = 1", BOB).get(0);
        waitFor(() -> Message2.findById(Message2.class, row.getId()).state == 0);

        mail.greenMail.start();
        // The sender's account is registered again after the restart, so the retried send can log
        // in.
        mail.account(ME, "secreto");
        idle();
        // A long click on the message card opens its options dialog, and the Reintent entry
        // resends the message.
        chat.findViewById(R.id.cardView).performLongClick();
        idle();
        Dialog options = ShadowDialog.getLatestDialog();
        click(options.getWindow().getDecorView(), app.getString(R.string.Reintent));
        idle();
        waitMails(1);
        assertTrue(body(mail.greenMail.getReceivedMessages()[0]).contains("[" + row.idUnique + "] -->--sin servidor--"));
        waitFor(() -> Message2.findById(Message2.class, row.getId()).state == 1);
    }

    @Test
    public void textOfEarlierMailsIsNotMailedAgainButRetryAfterLastAttemptIs() throws Exception {
        // Both rows used their send attempts (sendIntents 2): earlier mails carried one, the other failed.
        long now = System.currentTimeMillis();
        // Both rows are stored with sendIntents 2. The failed row is in state 0 and the carried
        // row is in state 1.
        Message2 failed = new Message2(null, true, "sin intentos", BOB, 0, 1, now - 2000, "", now + "-1111", 2, 0, 0L, false);
        failed.save();
        Message2 carried = new Message2(null, true, "ya enviado", BOB, 1, 1, now - 1000, "", now + "-2222", 2, 0, 0L, false);
        carried.save();
        ChatActivity chat = openChat(BOB);
        // Calling send directly for the carried row must produce no mail, because the mail count
        // checked below is 1.
        ChatActivity.send(app, settings(), carried, BOB, null);
        chat.findViewById(R.id.cardView).performLongClick();
        idle();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.Reintent));
        waitFor(() -> Message2.findById(Message2.class, failed.getId()).state == 1);
        MimeMessage[] mails = mail.greenMail.getReceivedMessages();
        // The single mail is the retry of the failed row, so the carried row's text was not mailed
        // again.
        assertEquals(1, mails.length);
        assertTrue(body(mails[0]).contains("[" + failed.idUnique + "] -->--sin intentos--"));
    }

    @Test
    public void createdGroupMailsBothMembersAndItsChatWritesRoomLines() throws Exception {
        // The create_group action with the two members' addresses opens the group screen in create
        // mode.
        Intent create = new Intent(app, GroupDetailActivity.class).setAction("com.elvotra.siju.nauta.actions.create_group")
                .putStringArrayListExtra("EMAILS", new ArrayList<>(Arrays.asList(BOB, "carl@nauta.cu")));
        GroupDetailActivity group = (GroupDetailActivity) AppStart.open(create);
        // Pressing create before a name is entered must not finish the screen with a result.
        click(group.getWindow().getDecorView(), "Crear grupo");
        assertNull(shadowOf(group).getResultIntent());
        ((EditText) find(group.getWindow().getDecorView(), EditText.class)).setText("Amigos");
        click(group.getWindow().getDecorView(), "Crear grupo");
        // Four mailbox entries: two group-event mails, each delivered to both members, as the loop
        // below checks per member.
        waitMails(4);
        waitFor(() -> shadowOf(group).getResultIntent() != null);

        // The screen returns the new room's id in the ROOMID extra. The default 0 would find no
        // room.
        long roomId = shadowOf(group).getResultIntent().getLongExtra("ROOMID", 0);
        ChatRoom room = ChatRoom.findById(ChatRoom.class, roomId);
        assertEquals(ME, room.getAdmin());
        for (String member : Arrays.asList(BOB, "carl@nauta.cu")) {
            String events = "";
            for (MimeMessage m : mail.greenMail.getReceivedMessages())
                if (Arrays.toString(m.getAllRecipients()).contains(member) && "Amigos".equals(m.getSubject()))
                    events += body(m);
            // Each member must have received both event types in mails whose subject is the group
            // name.
            assertTrue(events, events.contains("'type':'2352'") && events.contains("'type':'2354'"));
        }

        Activity info = AppStart.open(new Intent(app, GroupDetailActivity.class).setAction("com.elvotra.siju.nauta.actions.info_group").putExtra("ROOMID", roomId));
        assertTrue(AppStart.texts(info.getWindow().getDecorView()).contains("Amigos"));

        // The reset empties the mailboxes so the counts start again from zero, and the sender is
        // then registered again.
        mail.greenMail.reset();
        mail.account(ME, "secreto");
        ChatActivity chat = open(new Intent(app, ChatActivity.class).putExtra("ROOMID", roomId));
        type(chat, "hola grupo");
        // One room message gives two mailbox entries, one for each member in the TO list.
        waitMails(2);
        MimeMessage roomMail = mail.greenMail.getReceivedMessages()[0];
        assertEquals("Amigos", roomMail.getSubject());
        assertEquals(2, roomMail.getRecipients(Message.RecipientType.TO).length);
        // A room mail opens with the room code in braces, then the sender in double braces, and
        // only then the bracketed message line.
        assertTrue(body(roomMail).startsWith("{" + room.getCodeUnique() + "} -->--\r\n{{" + ME + "}} -->--\r\n["));
    }

    @Test
    public void voiceNoteRecordsAfterNoStorageAndAfterAnEarlyRelease() {
        List<Runnable> held = new ArrayList<>();
        // Background tasks are queued in held instead of run, so the test decides when the
        // recording work runs relative to start and stop.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        int[] started = {0};
        VoiceRecorder voice = VoiceRecorder.create(app, () -> started[0]++);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, running the queued task must not start recording, and stopping
        // reports false.
        voice.start();
        held.remove(0).run();
        assertFalse(voice.stopRecording());
        assertEquals(0, started[0]);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        voice.start();
        // Stopping before the queued task has run returns false, and running the task afterwards
        // must still not start recording.
        assertFalse(voice.stopRecording());
        held.remove(0).run();
        assertEquals(0, started[0]);
        voice.start();
        // The normal order, start and then the task runs, fires the start callback exactly once.
        held.remove(0).run();
        assertEquals(1, started[0]);
        voice.cancelRecording();
        // After cancelRecording there is nothing left to stop, so stopRecording reports false.
        assertFalse(voice.stopRecording());
    }

    private UserSettings settings() {
        return new UserSettings(app, SijuApplication.getInstance().getPrefs());
    }

    private ChatActivity openChat(String email) {
        return open(ChatActivity.createChatIntent(app, email));
    }

    private ChatActivity open(Intent intent) {
        // setup() runs create, start and resume, so the chat is fully shown when it is returned.
        chats.add(org.robolectric.Robolectric.buildActivity(ChatActivity.class, intent).setup());
        return chats.get(chats.size() - 1).get();
    }

    private static void type(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_chat_message)).setText(text);
        chat.findViewById(R.id.btn_chat_send).performClick();
        // Lets the click's main-thread work, such as storing the row and clearing the field, run
        // before the next step.
        idle();
    }

    private static int adapterCount(ChatActivity chat) {
        // Only the first RecyclerView in the tree is counted, so that must be the message list.
        return ((android.support.v7.widget.RecyclerView) find(chat.getWindow().getDecorView(),
                android.support.v7.widget.RecyclerView.class)).getAdapter().getItemCount();
    }

    private static String body(MimeMessage m) throws Exception {
        Object content = m.getContent();
        // For a multipart mail, only the first part's text is returned. For a single-part mail,
        // the whole content is returned.
        return content instanceof Multipart ? (String) ((Multipart) content).getBodyPart(0).getContent() : (String) content;
    }

    /** The first view of the type in the tree. */
    static android.view.View find(android.view.View view, Class<?> type) {
        // Depth-first, parent before children, so the outermost match wins.
        if (type.isInstance(view))
            return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Clicks the view that shows the text, or the nearest clickable parent of it. */
    static void click(android.view.View root, String text) {
        android.view.View view = findText(root, text);
        // The text must be on screen. Otherwise the walk up the parents starts from null.
        while (!view.isClickable())
            view = (android.view.View) view.getParent();
        view.performClick();
    }

    private static android.view.View findText(android.view.View view, String text) {
        // contentEquals requires the whole text to match, not just a prefix or substring.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText()))
            return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Waits until the server's mailboxes hold count mails (one per recipient). */
    private void waitMails(int count) throws InterruptedException {
        // Uses >= so that extra deliveries do not make the wait time out.
        waitFor(() -> mail.greenMail.getReceivedMessages().length >= count);
    }

    static void idle() {
        // Moves the paused main looper's clock forward 500 ms and runs every task that falls due
        // in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 150 rounds of a 100 ms sleep plus an idle, about 15 s of real time. The final
        // assert fails the test if the condition never held.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
