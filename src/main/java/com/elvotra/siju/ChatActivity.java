/*
 * Shows one chat's stored messages in pages and sends the user's texts, voice notes, photos, files
 * and contact cards as mail. It also updates rows as broadcasts report new or changed messages.
 * onCreate picks the chat from the intent, builds the list and input bar in code and registers the
 * receiver; onResume publishes the open chat in the static fields and marks its messages read, and
 * onPause clears the flag. Each outgoing message is first stored as pending and shown, then handed
 * to the single sender thread. That thread mails it, batching the pending texts of the chat, and
 * records the outcome through MainActivity.updateMessageStates.
 */
package com.elvotra.siju;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvotra.siju.Camera.CaptureActivity;
import com.elvotra.siju.constants.TranslationLanguages;
import com.elvotra.siju.Post.PostActivity;
import com.elvotra.siju.Post.PostAdapter2;
import com.elvotra.siju.Post.PostModel;
import com.elvotra.siju.nauta.R;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.Message;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * The conversation screen of one direct chat (extra "EMAIL") or one room (extra "ROOMID").
 * While it is in front, the static open-chat state tells MessagingController which chat the user
 * is reading: incoming messages of that chat are marked seen and raise no notification.
 */
public class ChatActivity extends MainActivity {

    /**
     * Static, so other classes can read it. It is set true in onResume and false in onPause, so it
     * means this screen is in front, not merely created.
     */
    public static boolean isChatOpen = false;
    /**
     * Address of the open direct chat, "" while a room is open.
     */
    public static String chatEmail = null;
    /**
     * Id of the open room, 0 while a direct chat is open.
     */
    public static Long roomId = null;
    /**
     * Static so getChatState can report it without an instance; reset to BLANK on pause and after
     * each send.
     */
    private static ChatState chatState = ChatState.BLANK;

    /**
     * "" for a room chat; otherwise the address from the EMAIL extra.
     */
    private String email;
    /**
     * 0L when the intent had no ROOMID extra, which every check in this class treats as a direct
     * chat.
     */
    private Long room;

    /**
     * One sender thread, so the mails leave in the order their messages were written.
     */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Messages fetched per page by loadOlderMessages; a page shorter than this means the oldest
     * message has been reached.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * Request codes matched in onActivityResult to tell which picker returned.
     */
    private static final int REQUEST_CAMERA = 3;
    private static final int REQUEST_FILE = 41;
    private static final int REQUEST_CONTACT = 42;
    private static final int REQUEST_RESEND = 43;

    private UserSettings settings;
    private ChatRoom chatRoom;
    private final List<Message2> messages = new ArrayList<>();
    /**
     * Number of this chat's messages currently held, used as the offset of the next page. Own
     * sends and deletions adjust it so paging neither skips nor repeats rows.
     */
    private int loadedCount;
    /**
     * Set once a page comes back short; from then on loadOlderMessages returns at once until
     * refresh_mgs clears it.
     */
    private boolean allLoaded;
    private ChatAdapter adapter;
    private RecyclerView recyclerView;
    private RelativeLayout chatLayout;
    private VoiceRecorder recorder;
    /**
     * Path of a finished recording waiting for the send button; null when none is waiting.
     */
    private String recordedAudio;
    private com.vanniktech.emoji.EmojiPopup emojiPopup;
    /**
     * Runs the delayed removal of the typing and online rows on the main thread; its queue is
     * cleared in onDestroy.
     */
    private final Handler handler = new Handler();

    public enum DialMode {
        CALL,
        SMS,
        SENDMONEY
    }

    /**
     * What the user is doing in the input bar of the open chat.
     */
    public enum ChatState {
        TYPING,
        BLANK,
        RECORDING,
        RECORDTOSEND
    }

    public static ChatState getChatState() {
        return chatState;
    }

    public static Intent createChatIntent(Context context, String email) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("EMAIL", email);
        return intent;
    }

    /**
     * Opens the chat of key, an address or (isRoom) a room id. A protected chat (one with a
     * ContactEntry for key) opens only after the message code is entered; a wrong code leaves
     * the dialog open with an error on the code field.
     */
    public static void openProtectedChat(final Context context, String key, boolean isRoom, UserSettings settings) {
        // With isRoom set, the key must parse as a number, or Long.valueOf throws
        // NumberFormatException before any dialog appears.
        final Intent intent = isRoom ? new Intent(context, ChatActivity.class).putExtra("ROOMID", Long.valueOf(key))
                : createChatIntent(context, key);
        // Any stored ContactEntry for the key marks the chat as protected; room ids are looked up
        // in the same email column, given as text.
        List<ContactEntry> entries = ContactEntry.find(ContactEntry.class, "email = ?", key);
        if (entries == null || entries.size() == 0) {
            context.startActivity(intent);
            return;
        }
        ProtectedDialog.showWithOkListener(context, ProtectedDialog.InputType.ADDPROTECTEDCHAT, "Desbloquear", "", (dialog, messageCode) -> {
            if (MainActivity.verifyMessageCode(context, messageCode)) {
                dialog.dismiss();
                context.startActivity(intent);
            } else {
                EditText mCodeView = (EditText) dialog.findViewById(R.id.txt_code);
                mCodeView.setError(context.getText(R.string.invalid_code));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing ROOMID gives 0L.
        room = getIntent().getLongExtra("ROOMID", 0L);
        // A room id wins: with ROOMID set, the EMAIL extra is ignored. A missing EMAIL gives ""
        // rather than null, so the later email.equals calls cannot throw.
        email = room != 0L || getIntent().getStringExtra("EMAIL") == null ? "" : getIntent().getStringExtra("EMAIL");
        settings = new UserSettings(getApplicationContext(), SijuApplication.getInstance().getPrefs());
        // Null for a direct chat, and also when no room with this id is stored; then the users
        // list is built from email, which is "" in that case.
        chatRoom = room != 0L ? ChatRoom.findById(ChatRoom.class, room) : null;
        List<Contact> users = chatRoom != null ? chatRoom.getUsers(this, settings)
                : new ArrayList<>(Collections.singletonList(FriendStore.newInstance(this).getOrCreateUser(email)));
        // In a direct chat the users list holds exactly one user, whose name becomes the title.
        setTitle(chatRoom != null ? chatRoom.getName() : users.get(0).name);

        chatLayout = new RelativeLayout(this);
        recyclerView = new RecyclerView(this);
        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Keeps the list above the view with id R.id.shadow in the same layout, so the rows below
        // do not end up under the input area.
        listParams.addRule(RelativeLayout.ABOVE, R.id.shadow);
        recyclerView.setLayoutParams(listParams);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest messages at the bottom, even when there are too
        // few rows to fill the screen.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ChatAdapter(recyclerView, settings, messages, this, false, settings.getColor(), new ArrayList<>(), "", users);
        adapter.setActionListener(actionListener);
        adapter.setPostListener(postListener);
        recyclerView.setAdapter(adapter);
        chatLayout.addView(recyclerView);
        // The instance is not kept; the bar reaches this activity only through inputListener.
        new ChatInputBar(this, email, ColorPalette.white, settings.getColor(), chatLayout, inputListener);
        setContentView(chatLayout);
        recorder = VoiceRecorder.create(this, null);
        // Fills the list with the newest PAGE_SIZE messages of this chat.
        loadOlderMessages();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elvotra.siju.nauta.actions.new_message");
        filter.addAction("com.elvotra.siju.nauta.actions.update_message");
        filter.addAction("refresh_mgs");
        filter.addAction("isTyping");
        filter.addAction("isOnline");
        // Registered in onCreate and unregistered in onDestroy, so rows keep updating while this
        // screen is paused behind another activity.
        registerReceiver(chatReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(chatReceiver);
        // Drops pending indicator removals so they never run after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, not only on creation, because another ChatActivity may have
        // overwritten these static fields in the meantime.
        chatEmail = email;
        roomId = room;
        isChatOpen = true;
        // Incoming messages of this chat go from unread (3) to read (5).
        if (room != 0L)
            MessagingController.getInstance(this).setReadMessagesRoom(room);
        else
            MessagingController.getInstance(this).setReadMessagesEmail(email);
    }

    @Override
    protected void onPause() {
        // Only the flag is cleared; chatEmail and roomId keep their values until the next resume.
        isChatOpen = false;
        chatState = ChatState.BLANK;
        super.onPause();
    }

    /**
     * Puts the next page of older stored messages of this chat above the ones shown.
     */
    private void loadOlderMessages() {
        if (allLoaded)
            return;
        // Pages run newest first, with offset loadedCount and count PAGE_SIZE. For example, after
        // 50 are loaded the next call asks for rows 50 to 99 in descending id order.
        List<Message2> page = room != 0L
                ? Message2.find(Message2.class, "roomID = ?", new String[]{String.valueOf(room)}, null, "id DESC", loadedCount + "," + PAGE_SIZE)
                : Message2.find(Message2.class, "email = ? AND roomID = 0", new String[]{email}, null, "id DESC", loadedCount + "," + PAGE_SIZE);
        // A full page of 50 may still be the last one; then the next call returns an empty page,
        // and only that call sets allLoaded.
        allLoaded = page.size() < PAGE_SIZE;
        loadedCount += page.size();
        // Each page is reversed to oldest first and inserted at index 0, so older pages go above
        // the shown ones and the whole list stays in time order.
        Collections.reverse(page);
        messages.addAll(0, page);
        adapter.notifyItemRangeInserted(0, page.size());
    }

    private boolean belongsHere(Message2 message) {
        // Room messages match by room id. Direct messages need no room (null or 0) and the same
        // address, compared with case.
        if (room != 0L)
            return room.equals(message.getRoomId());
        return (message.getRoomId() == null || message.getRoomId() == 0L) && email.equals(message.email);
    }

    private boolean isMember(String address) {
        // Unlike belongsHere, a direct chat compares the address without case; in a room, the
        // sender must be in the room's address list.
        return address != null && (chatRoom != null ? chatRoom.getEmails().contains(address) : email.equalsIgnoreCase(address));
    }

    /**
     * Replaces the shown row of the message, or adds it at the end.
     */
    private void showMessage(Message2 message) {
        for (int i = 0; i < messages.size(); i++) {
            // A match needs both the same id and the same type. A message with a null id never
            // matches and is appended as a new row.
            if (message.getId() != null && message.getId().equals(messages.get(i).getId()) && messages.get(i).type == message.type) {
                messages.set(i, message);
                adapter.notifyItemChanged(i);
                return;
            }
        }
        // A real message removes any typing or online row before it is appended at the end.
        adapter.removeTyping();
        adapter.removeOnline();
        messages.add(message);
        // Keeps the paging offset in step with the rows shown, so the next older page starts after
        // them.
        loadedCount++;
        adapter.notifyItemInserted(messages.size() - 1);
        recyclerView.scrollToPosition(messages.size() - 1);
    }

    private final BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvotra.siju.nauta.actions.new_message".equals(action)) {
                // New messages arrive under MainActivity's key and updates under
                // AboutTheme.ExtraKeys.MESSAGE; messages of other chats are dropped.
                Message2 message = intent.getParcelableExtra(MainActivity.getMessageKey());
                if (message != null && belongsHere(message))
                    showMessage(message);
            } else if ("com.elvotra.siju.nauta.actions.update_message".equals(action)) {
                Message2 message = intent.getParcelableExtra(AboutTheme.ExtraKeys.MESSAGE);
                if (message != null && belongsHere(message))
                    showMessage(message);
            } else if ("refresh_mgs".equals(action)) {
                // refresh_mgs reloads from scratch: the list is cleared, the offset and end flag
                // are reset, and the newest page is fetched again.
                messages.clear();
                loadedCount = 0;
                allLoaded = false;
                adapter.notifyDataSetChanged();
                loadOlderMessages();
            } else if ("isTyping".equals(action) || "isOnline".equals(action)) {
                String from = intent.getStringExtra("email");
                // Indicators from addresses outside this chat, or without an address, are ignored.
                if (!isMember(from))
                    return;
                if ("isTyping".equals(action))
                    adapter.showTyping(from);
                else
                    adapter.showOnline(from);
                // Removes both indicator rows 10000 ms after each broadcast, unless an incoming
                // message removed them earlier; earlier timers are not cancelled.
                handler.postDelayed(() -> {
                    adapter.removeTyping();
                    adapter.removeOnline();
                }, 10000);
            }
        }
    };

    private EditText messageInput() {
        return (EditText) chatLayout.findViewById(R.id.et_chat_message);
    }

    /**
     * Stores an own message (state 2, pending) and announces it; to is the other address of a
     * direct chat, or the own address for a room.
     */
    private Message2 saveOwnMessage(String to, Long roomId, int type, String text, String path) {
        long now = System.currentTimeMillis();
        // The unique id comes from the same timestamp and the own address; sendChatMail later
        // writes it in brackets to mark the message's line.
        Message2 message = new Message2(0L, true, text, to, 2, type, now, path == null ? "" : path,
                MainActivity.generateMessageId(now, settings.getEmail()), 0, 0, roomId, false);
        // An empty path means no attachment, so name and size stay unset; for a file, both are
        // read from disk when the message is saved.
        if (path != null && !path.isEmpty()) {
            File file = new File(path);
            message.setAttachmentName(file.getName());
            message.setSize(file.length());
        }
        // Saved before sending, so the sender thread's query for this chat can find it and the row
        // stays if the send fails.
        MainActivity.saveMessage(this, message);
        return message;
    }

    private void sendText() {
        EditText input = messageInput();
        // Text that is empty after trimming, including whitespace only, is not sent, and the input
        // keeps what was typed.
        String text = input.getText().toString().trim();
        if (text.isEmpty())
            return;
        input.setText("");
        // Emoji-only text is type 5, as the receiver reads it.
        boolean emojiOnly = com.vdurmont.emoji.EmojiParser.removeAllEmojis(text).isEmpty();
        // In a room, the stored address is the own one and the room id names the chat; in a direct
        // chat, it is the other person's address with room 0.
        Message2 message = saveOwnMessage(room != 0L ? settings.getEmail() : email, room, emojiOnly ? 5 : 1, text, "");
        showMessage(message);
        send(this, settings, message, email, chatRoom);
    }

    private void sendFile(int type, String text, String path) {
        // Checked before anything is stored, so a missing file leaves no pending row behind.
        if (path == null || !new File(path).exists()) {
            Toast.makeText(this, "No se encuentra el archivo", Toast.LENGTH_SHORT).show();
            return;
        }
        Message2 message = saveOwnMessage(room != 0L ? settings.getEmail() : email, room, type, text, path);
        showMessage(message);
        send(this, settings, message, email, chatRoom);
    }

    /**
     * Mails the message in the background and then records the result (state 1 sent, 0 failed).
     * A text goes together with the other unsent texts of its chat, one line each; an attachment
     * goes alone in its own mail.
     */
    static void send(Context context, final UserSettings settings, final Message2 message, final String to, final ChatRoom target) {
        // The application context outlives this screen, so the queued job does not hold the
        // activity while the mail goes out.
        final Context app = context.getApplicationContext();
        sender.execute(() -> {
            List<Message2> batch;
            // Types 1 and 5 are the plain and emoji-only texts; every other type is mailed alone.
            if (message.type == 1 || message.type == 5) {
                // The batch is whatever MainActivity's query returns for this chat; the loop below
                // checks that this message is among those rows.
                batch = Message2.findWithQuery(Message2.class, target != null
                        ? MainActivity.buildRoomMessagesQuery(target.getId()) : MainActivity.buildEmailMessagesQuery(to));
                boolean listed = false;
                // Scans every entry without stopping early; listed ends true if any entry has this
                // message's id.
                for (Message2 pending : batch)
                    listed |= pending.getId().equals(message.getId());
                // Not listed: an earlier mail of this chat already carried it, unless a retry set
                // it pending (state 2) again after its send attempts ran out; then it goes too.
                if (!listed) {
                    Message2 stored = Message2.findById(Message2.class, message.getId());
                    // A message deleted in the meantime (null) or no longer in state 2 is not sent
                    // again.
                    if (stored == null || stored.state != 2)
                        return;
                    batch.add(message);
                }
            } else {
                batch = new ArrayList<>(Collections.singletonList(message));
            }
            // error stays null on success. updateMessageStates receives the whole batch either
            // way, so every message in it gets the same outcome.
            Exception error = null;
            try {
                sendChatMail(settings, to, target, batch);
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }
            MainActivity.updateMessageStates(app, batch, error);
        });
    }

    /**
     * A chat mail: for a room the {code} and {{admin}} lines, the room name as subject and the
     * members as recipients; then one [id] -->--text-- line per message. The first message's
     * attachment, if any, goes as an attachment part.
     */
    static void sendChatMail(UserSettings settings, String to, ChatRoom target, List<Message2> batch) throws Exception {
        StringBuilder body = new StringBuilder();
        String[] recipients = new String[]{to};
        String subject = null;
        if (target != null) {
            // These header lines come before all message lines, and the room's member list
            // replaces the single to address.
            body.append("{").append(target.getCodeUnique()).append("} -->--\n");
            body.append("{{").append(target.getAdmin()).append("}} -->--\n");
            recipients = target.getEmails().toArray(new String[0]);
            subject = target.getName();
        }
        for (Message2 message : batch) {
            // One message per line: line breaks inside the text would end the line.
            String text = message.message == null ? "" : message.message.replace("\r", " ").replace("\n", " ");
            // For example, id abc with text Hola gives the line "[abc] -->--Hola--".
            body.append("[").append(message.idUnique).append("] -->--").append(text).append("--\n");
        }
        // Only the first message decides the attachment: a text-typed first message sends none,
        // and a non-text batch holds a single message.
        Message2 first = batch.get(0);
        sendMail(settings, recipients, subject, body.toString(), first.type == 1 || first.type == 5 ? null : first.attachmentPath);
    }

    static void sendMail(final UserSettings settings, String[] to, String subject, String body, String attachmentPath) throws Exception {
        Properties props = settings.getSmtpProperties();
        // Both timeouts are 15000 ms, so a dead connection fails after about 15 s. Without them it
        // could hang the single sender thread and every send queued behind it.
        props.put("mail.smtp.timeout", String.valueOf(15000));
        props.put("mail.smtp.connectiontimeout", String.valueOf(15000));
        Session mailSession = Session.getInstance(props, new javax.mail.Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(settings.getEmail(), settings.getPassword());
            }
        });
        MimeMessage mail = new MimeMessage(mailSession);
        // From carries only the address, without a display name.
        mail.setFrom(new InternetAddress(settings.getEmail()));
        InternetAddress[] addresses = new InternetAddress[to.length];
        for (int i = 0; i < to.length; i++)
            addresses[i] = new InternetAddress(to[i]);
        mail.setRecipients(Message.RecipientType.TO, addresses);
        // The reply header is built from the first recipient and the own address only, also for
        // room mails with several recipients.
        mail.setHeader("In-Reply-To", com.elvotra.siju.Auth.Auth.buildReplyId(to[0], settings.getEmail()));
        mail.setHeader("X-Mailer", "SIJU");
        if (subject != null)
            mail.setSubject(subject, "utf-8");
        mail.setSentDate(new Date());
        if (attachmentPath == null) {
            mail.setContent(body, "text/plain; charset=utf-8");
        } else {
            MimeBodyPart textPart = new MimeBodyPart();
            textPart.setText(body, "utf-8");
            MimeBodyPart filePart = new MimeBodyPart();
            // The content type comes from the file name via AttachmentIcons.getIconType.
            filePart.attachFile(attachmentPath, AttachmentIcons.getIconType(new File(attachmentPath).getName()), null);
            filePart.setDisposition(Part.ATTACHMENT);
            mail.setContent(new MimeMultipart(textPart, filePart));
        }
        // Nauta accounts rely on the session's authenticator; other accounts pass the own address
        // and the password from the app's auth object directly to Transport.send.
        if (settings.isNautaAccount())
            Transport.send(mail);
        else
            Transport.send(mail, settings.getEmail(), SijuApplication.getInstance().auth.getPassword());
    }

    /**
     * Asks the assistant to translate the message; its reply sets the message's translation.
     */
    private void requestTranslation(final Message2 message, final TranslationLanguages.Language language) {
        // updateMessages takes a list, so the single message is wrapped in one.
        final ArrayList<Message2> list = new ArrayList<>(Collections.singletonList(message));
        final Context app = getApplicationContext();
        // Runs on the same sender thread, so a translation request queues behind any chat mails
        // still waiting.
        sender.execute(() -> {
            Exception error = null;
            try {
                sendMail(settings, new String[]{"assistant@bot.example"}, TranslationLanguages.TRANSLATE_TITLE,
                        TranslationLanguages.formatTranslation(message, language), null);
            } catch (Exception e) {
                error = e;
            }
            MainActivity.updateMessages(app, list, error);
        });
    }

    private final ChatInputBar.ChatActionListener inputListener = new ChatInputBar.ChatActionListener() {
        @Override
        public void onCameraClick() {
            CaptureActivity.startCaptureAction(ChatActivity.this, "com.elvotra.siju.nauta.actions.send_image", false,
                    settings.getColor(), settings.isSijuLiteActive(), true, settings.isSoundTakePicture(), false);
        }

        /**
         * The send button: a finished voice note if one waits, otherwise the typed text.
         */
        @Override
        public void onRecordClick(ChatInputBar.InputState state) {
            // A waiting recording comes before typed text; its path is cleared before sending, so
            // a second tap cannot send it twice.
            if (recordedAudio != null) {
                String path = recordedAudio;
                recordedAudio = null;
                sendFile(6, "", path);
            } else {
                sendText();
            }
            chatState = ChatState.BLANK;
        }

        @Override
        public void onRecordFinished(TextView sizeText, String time) {
            // If stopping fails, recordedAudio and the state stay as they were, so nothing is
            // offered for sending.
            if (recorder.stopRecording()) {
                recordedAudio = recorder.getOutputPath();
                sizeText.setText(recorder.getDurationText());
                chatState = ChatState.RECORDTOSEND;
            }
        }

        @Override
        public void onRecordStart() {
            // Without the inherited microphone flag, the permission is requested with code 7 and
            // nothing is recorded on this tap.
            if (!hasMicrophonePermission) {
                ActivityCompat.requestPermissions(ChatActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 7);
                return;
            }
            chatState = ChatState.RECORDING;
            recorder.start();
        }

        @Override
        public void onRecordCancel() {
            // Stops, discards and deletes the recording and drops the waiting path, so nothing
            // from it can be sent.
            recorder.stopRecording();
            recorder.cancelRecording();
            recorder.deleteOutputFile();
            recordedAudio = null;
            chatState = ChatState.BLANK;
        }

        @Override
        public void onContactClick() {
            startActivityForResult(new Intent(ChatActivity.this, ContactPickerActivity.class)
                    .setAction("com.elvotra.siju.nauta.actions.pick_contact"), REQUEST_CONTACT);
        }

        @Override
        public void onMentionClick() {
            messageInput().append("@");
        }

        @Override
        public void onFileClick() {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, REQUEST_FILE);
        }

        @Override
        public void onEmojiClick() {
            // Built on first use against the message field, then reused; each click toggles it.
            if (emojiPopup == null)
                emojiPopup = com.vanniktech.emoji.EmojiPopup.Builder.fromRootView(chatLayout)
                        .build((com.vanniktech.emoji.EmojiEditText) messageInput());
            emojiPopup.toggle();
        }

        @Override
        public void onInputStateChanged(ChatInputBar.InputState inputState) {
            // The bar reports the state it leaves; the text tells the one it enters.
            chatState = messageInput().getText().length() > 0 ? ChatState.TYPING : ChatState.BLANK;
        }
    };

    private final ChatAdapter.ChatActionListener actionListener = new ChatAdapter.ChatActionListener() {
        @Override
        public void onDownloadClick(Message2 message, int position) {
            MessagingController.getInstance(ChatActivity.this).downloadFile(settings, message.getId(), null);
        }

        @Override
        public void onShareClick(Message2 message, int position) {
            try {
                // Shared through the app's FileProvider with read permission granted to the
                // receiving app; any failure to build the share shows the toast.
                Uri uri = FileProvider.getUriForFile(ChatActivity.this, getPackageName() + ".provider", new File(message.attachmentPath));
                Intent intent = new Intent(Intent.ACTION_SEND).setType(AttachmentIcons.getIconType(message.attachmentPath))
                        .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, getText(R.string.Options)));
            } catch (Exception e) {
                Toast.makeText(ChatActivity.this, "No se encuentra el archivo", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onMessageClick(Message2 message, int position) {
        }

        @Override
        public void onMessageLongClick(Message2 message, int position) {
            // Types 10, 11 and 15 get no options menu.
            if (message.type == 10 || message.type == 11 || message.type == 15)
                return;
            // Besides 1 and 5, type 18 counts as text here. The flags below switch options on and
            // off; for example, retry is offered only for own messages in state 0 (failed).
            boolean text = message.type == 1 || message.type == 5 || message.type == 18;
            MessageOptionsDialog.createForChat(ChatActivity.this, getText(R.string.Options).toString(),
                    new ArrayList<>(Collections.singletonList(message)), text, true, message.type != 9, message.isMe && message.state == 0,
                    message.type != 9, text && !message.isMe, message.type == 1, message.type == 2, chatRoom != null && !message.isMe && message.type != 9,
                    messageListener);
        }

        @Override
        public void onFirstItemBound() {
            // Posted so the next page is inserted after the current bind finishes, not in the
            // middle of it.
            recyclerView.post(ChatActivity.this::loadOlderMessages);
        }
    };

    private final MessageOptionsDialog.MessageListener messageListener = new MessageOptionsDialog.MessageListener() {
        @Override
        public void onShowDetails(Message2 chatMessage, android.app.Dialog dialog) {
            MessageInfoDialog.create(ChatActivity.this, chatMessage, chatMessage.getUser(ChatActivity.this));
        }

        @Override
        public void onDeleteMessages(List<Message2> list, android.app.Dialog dialog) {
            for (Message2 message : list) {
                // Deleted from storage first; the row is removed only if the list holds an equal
                // message, and the paging offset drops with it.
                message.delete();
                int position = messages.indexOf(message);
                if (position >= 0) {
                    messages.remove(position);
                    loadedCount--;
                    adapter.notifyItemRemoved(position);
                }
            }
        }

        @Override
        public void onResend(Message2 chatMessage, android.app.Dialog dialog) {
            startActivityForResult(new Intent(ChatActivity.this, ContactPickerActivity.class)
                    .setAction("com.elvotra.siju.nauta.actions.resend_message").putExtra("MESSAGE", chatMessage), REQUEST_RESEND);
        }

        @Override
        public void onRetryMessages(List<Message2> list, android.app.Dialog dialog) {
            for (Message2 message : list) {
                // Set back to pending and saved before sending, which lets send include it even
                // when the chat's pending query does not list it.
                message.setState(2);
                message.save();
                showMessage(message);
                send(ChatActivity.this, settings, message, email, chatRoom);
            }
        }

        @Override
        public void onCopy(Message2 chatMessage, android.app.Dialog dialog) {
            ClipboardHelper.getInstance(ChatActivity.this).copyToClipboard("", chatMessage.message);
            Toast.makeText(ChatActivity.this, R.string.copy, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onTranslate(final Message2 chatMessage, android.app.Dialog dialog) {
            // The dialog's index maps straight onto values(), so the names array must be built in
            // the same order.
            final TranslationLanguages.Language[] languages = TranslationLanguages.Language.values();
            CharSequence[] names = new CharSequence[languages.length];
            for (int i = 0; i < languages.length; i++)
                names[i] = TranslationLanguages.languageName(languages[i]);
            new com.afollestad.materialdialogs.MaterialDialog.Builder(ChatActivity.this)
                    .title(R.string.traducir)
                    .items(names)
                    .itemsCallback((languageDialog, view, which, text) -> requestTranslation(chatMessage, languages[which]))
                    .show();
        }

        @Override
        public void onReply(Message2 chatMessage, android.app.Dialog dialog) {
            EditText input = messageInput();
            // Replaces any typed text with the quoted message and puts the cursor at the end.
            input.setText("«" + chatMessage.getMessage() + "» ");
            input.setSelection(input.getText().length());
        }

        @Override
        public void onSaveToGallery(Message2 chatMessage, android.app.Dialog dialog) {
            try {
                MediaStore.Images.Media.insertImage(getContentResolver(), chatMessage.attachmentPath, chatMessage.attachmentName, "");
                Toast.makeText(ChatActivity.this, R.string.save_to_galery, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(ChatActivity.this, "No se encuentra el archivo", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onNewConversation(Message2 chatMessage, android.app.Dialog dialog) {
            openProtectedChat(ChatActivity.this, chatMessage.email, false, settings);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or empty results do nothing.
        if (resultCode != RESULT_OK || data == null)
            return;
        if (requestCode == REQUEST_FILE) {
            String path = StorageUtils.getPathFromUri(this, data.getData());
            // A path that cannot be resolved is skipped without notice; the file name becomes the
            // message text.
            if (path != null)
                sendFile(MessagingController.getFileType(AttachmentIcons.getIconType(path)), new File(path).getName(), path);
        } else if (requestCode == REQUEST_CAMERA) {
            // Each captured image path becomes its own type 2 message and its own mail.
            ArrayList<String> paths = data.getStringArrayListExtra("UPLOAD_MODEL");
            if (paths != null)
                for (String path : paths)
                    sendFile(2, "", path);
        } else if (requestCode == REQUEST_CONTACT) {
            ArrayList<String> emails = data.getStringArrayListExtra("EMAILS");
            // Only the first picked address is sent as a card.
            if (emails != null && emails.size() > 0)
                sendContactCard(emails.get(0));
        } else if (requestCode == REQUEST_RESEND && data.getBooleanExtra("RESEND", false)) {
            Message2 original = data.getParcelableExtra("MESSAGE");
            ArrayList<String> emails = data.getStringArrayListExtra("EMAILS");
            if (original == null || emails == null)
                return;
            for (String address : emails) {
                // Each copy is a new stored message to that address outside any room. It is shown
                // here only when that address is this direct chat.
                Message2 copy = saveOwnMessage(address, 0L, original.type, original.message, original.attachmentPath);
                if (belongsHere(copy))
                    showMessage(copy);
                // Mailed as a direct message to the picked address, with no room target.
                send(this, settings, copy, address, null);
            }
        }
    }

    /**
     * Sends the address with its contact name as a contact card (a .vcf file, type 4).
     */
    private void sendContactCard(String address) {
        String name = FriendStore.newInstance(this).getOrCreateUser(address).name;
        // The name is made safe only for the file name; inside the card it is written as is.
        File card = new File(StorageUtils.getFolderByType(4), FileUtils.toSafeFileName(name) + ".vcf");
        try (FileWriter writer = new FileWriter(card)) {
            writer.write("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + name + "\r\nEMAIL:" + address + "\r\nEND:VCARD\r\n");
        } catch (Exception e) {
            Toast.makeText(this, "No se encuentra el archivo", Toast.LENGTH_SHORT).show();
            return;
        }
        // The contact's name becomes the message text of the card.
        sendFile(4, name, card.getAbsolutePath());
    }

    /**
     * The posts that the assistant's search results (messages of type 19) show through
     * PostAdapter2, handed to the chat's adapter with ChatAdapter.setPostListener: a tap opens the
     * post. The "more" and "subscribe" footer appears only under a search query the app stored
     * with its own request, and the app sends none, so those two have nothing to act on.
     */
    final PostAdapter2.PostActionListener postListener = new PostAdapter2.PostActionListener() {
        @Override
        public void onPostClicked(PostModel post, int position) {
            // Opens the post screen for the tapped model.
            PostActivity.start(ChatActivity.this, post);
        }

        @Override
        public void onViewMoreClicked(List<PostModel> posts, Message2 owner) {
        }

        @Override
        public void onSubscribeClicked(Message2 user) {
        }
    };
}
