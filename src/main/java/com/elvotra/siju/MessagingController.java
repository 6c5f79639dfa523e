/*
 * Keeps a single shared controller, created lazily by getInstance, that moves chat and email data
 * between a JavaMail server, local database records and the UI. Public request methods wrap their
 * work in Runnables and queue them on a priority queue. One background worker thread drains that
 * queue, running urgent tasks first and otherwise in submission order, so database and network
 * work stays off the caller's thread. Incoming raw mail is split by parseIncomingBody into chat
 * lines, delivery confirmations, group events or service replies, while sendOutbox, sendEmail and
 * sendRoomNotice open SMTP sessions to push mail out. Results and errors go back through the
 * registered MailView listeners and broadcast intents, and static MailMonitorService fields
 * (paused, syncing, lastSyncTime) are set here to coordinate with the mail monitor.
 */
package com.elvotra.siju;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.elvotra.siju.Auth.Auth;
import com.elvotra.siju.Post.PostMailSender;
import com.elvotra.siju.nauta.R;
import com.elvotra.siju.constants.TranslationLanguages;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.AndTerm;
import javax.mail.search.FlagTerm;

public class MessagingController {
    private static final Set<MessageFlag> flagsToSync = EnumSet.of(
            MessageFlag.SEEN, MessageFlag.FLAGGED,
            MessageFlag.ANSWERED, MessageFlag.FORWARDED);
    /**
     * Set once by the synchronized getInstance, so concurrent first calls still build a single
     * controller and a single worker thread.
     */
    private static MessagingController instance = null;
    /**
     * Shared by every PrioritizedTask; each task takes the next value when it is constructed, and
     * that number breaks ties between tasks of equal urgency so they run in the order they were
     * created.
     */
    private static AtomicInteger idSequence = new AtomicInteger(0);
    private final Context context;
    private final NotificationHelper notifications;
    private final FriendStore contactManager;
    private final ConcurrentHashMap<Long, AtomicInteger> attemptCounts
            = new ConcurrentHashMap<Long, AtomicInteger>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Copy-on-write, so listeners can be added or removed from the UI thread while the worker
     * thread is iterating the set to deliver callbacks, without a ConcurrentModificationException.
     */
    private final Set<MailView> listeners =
            new CopyOnWriteArraySet<MailView>();
    /**
     * The only consumer of taskQueue; because tasks run one at a time on this thread, queued tasks
     * never overlap each other even though many threads may enqueue.
     */
    private final Thread workerThread;
    /**
     * Ordered by PrioritizedTask.compareTo; take() blocks the worker while the queue is empty, and
     * the queue is unbounded, so producers are never blocked by its size.
     */
    private final BlockingQueue<PrioritizedTask> taskQueue =
            new PriorityBlockingQueue<PrioritizedTask>();
    /**
     * Added to the listener set in the constructor, so it receives every callback delivered
     * through getListeners or getListenersWith, in addition to any explicit listener.
     */
    private final CallbackRegistry callbackRegistry =
            new CallbackRegistry();
    private MailView currentListener = null;
    /**
     * Volatile so a change made on another thread is seen by the worker loop, which checks it
     * before each blocking take.
     */
    private volatile boolean stopped = false;

    /**
     * Starts the worker thread before returning, so tasks enqueued right after construction are
     * served at once; the thread captures this instance, so it must only be built through
     * getInstance to avoid a second worker.
     */
    MessagingController(Context context, NotificationHelper notifications, final FriendStore contactManager) {
        this.context = context;
        this.notifications = notifications;
        this.contactManager = contactManager;
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                processQueue();
            }
        });
        // A fixed thread name makes the worker easy to pick out in thread dumps and profiler
        // output.
        workerThread.setName("MessagingController");
        workerThread.start();
        addListener(callbackRegistry);
    }


    /**
     * Allows to get a task to enqueue but that can tolerate failure.
     */
    private void enqueueWithRetry(BlockingQueue<PrioritizedTask> queue, String tag,
                                  MailView listener, Runnable runnable, boolean urgent) {
        // Keeps the most recent interruption so that, if all attempts fail, the Error thrown at
        // the end carries it as its cause.
        InterruptedException exception = null;

        // Ten attempts with a 200 ms sleep after each interruption, so a caller gives up after
        // about two seconds of sleeping; the catch exists because put is declared through the
        // BlockingQueue interface type.
        int count = 10;

        while (count-- > 0) {
            try {
                // A fresh task per attempt; its sequence number is drawn at construction, so a
                // retried put ranks behind tasks created in the meantime.
                PrioritizedTask task = new PrioritizedTask();
                task.task = runnable;
                task.tag = tag;
                task.urgent = urgent;
                task.listener = listener;

                queue.put(task);

                return;

            } catch (InterruptedException e) {
                exception = e;
                SystemClock.sleep(200);
            }
        }

        // An Error is unchecked, so callers need no throws clause, and the catch (Exception)
        // blocks in callers and in the worker do not absorb it.
        throw new Error(exception);
    }

    /**
     * Stores a fetched server message as a new EmailMessage, first removing any local record, body
     * file and EmailPart rows that share its Message-ID header. It copies addresses, sent date,
     * subject and system flags, writes the raw MIME to a file, extracts a preview text and counts
     * parts, saves the record, then saves one EmailPart per attachment. The message must be a
     * MimeMessage with at least one From address, or this throws.
     */
    private EmailMessage saveIncomingMessage(final UserSettings settings, long groupId, int groupType, Message message, boolean checkUnique) throws MessagingException {

        boolean msgSeen = false;
        boolean msgDeleted = false;
        boolean msgDraft = false;
        boolean msgFlagged = false;
        boolean msgRecent = false;
        boolean msgAnswered = false;

        // Rejects any other Message type with an Error before anything is read or deleted, so a
        // wrong type leaves the store untouched.
        if (!(message instanceof MimeMessage)) {
            throw new Error("LocalStore can only store Messages that extend MimeMessage");
        }

        // Stays null when the message has no Message-ID header; the duplicate lookup below then
        // runs with a null parameter.
        String content_id = null;
        String[] tmp_emails;
        tmp_emails = message.getHeader("Message-ID");
        if (tmp_emails != null && tmp_emails.length > 0) {
            content_id = tmp_emails[0];
        }

        EmailMessage t_message = null;

        // Duplicate detection is by Message-ID only, and just the first matching record is
        // replaced.
        if (EmailMessage.find(EmailMessage.class, "id_content=?", content_id).size() > 0)
            t_message = EmailMessage.find(EmailMessage.class, "id_content=?", content_id).get(0);

        // Deleting the old record, its body file and its parts before inserting keeps one row per
        // Message-ID when the same message is fetched again.
        if(t_message!=null)
        {
            deleteAttachmentFile(t_message.getId(),t_message.getBody());

        }

        // Each address is cast to InternetAddress, so a different Address type throws
        // ClassCastException; toUnicodeString renders encoded personal names in readable form.
        List<String> initialFrom = new ArrayList<>();
        Address[] froms = message.getFrom();
        if (froms != null) {
            for (Address addr : froms) {
                initialFrom.add((((InternetAddress) addr).toUnicodeString()).replaceAll("\"", "\\\""));

            }
        }

        List<String> initialTo = new ArrayList<>();
        Address[] tos = message.getRecipients(Message.RecipientType.TO);
        if (tos != null) {
            for (Address addr : tos) {
                initialTo.add((((InternetAddress) addr).toUnicodeString()).replaceAll("\"", "\\\""));


            }
        }

        ArrayList<String> initialCc = new ArrayList<>();
        Address[] ccs = message.getRecipients(Message.RecipientType.CC);
        if (ccs != null) {
            for (Address addr : ccs) {
                initialCc.add((((InternetAddress) addr).toUnicodeString()).replaceAll("\"", "\\\""));

            }
        }

        List<String> initialBcc = new ArrayList<>();
        Address[] bccs = message.getRecipients(Message.RecipientType.BCC);
        if (bccs != null) {
            for (Address addr : bccs) {
                initialBcc.add((((InternetAddress) addr).toUnicodeString()).replaceAll("\"", "\\\""));
            }
        }


        // A missing Date header leaves 0, and that 0 is also used below when naming the saved body
        // file.
        long initialSendDate = 0L;
        Date tmpSendDate = message.getSentDate();
        if (tmpSendDate != null) {
            initialSendDate = tmpSendDate.getTime();
        }

        String subject = message.getSubject();


        // Only system flags are mapped to the record's booleans; user-defined flags on the server
        // copy are not read.
        Flags tmpFlags = message.getFlags();
        StringBuffer sbFlags = new StringBuffer();
        Flags.Flag[] sFlags = tmpFlags.getSystemFlags();
        boolean bFlagSeen = false;


        for (int j = 0; j < sFlags.length; j++) {
            Flags.Flag sf = sFlags[j];
            if (sf == Flags.Flag.SEEN) {
                msgSeen = true;

            } else if (sf == Flags.Flag.ANSWERED) {
                msgAnswered = true;
            } else if (sf == Flags.Flag.DRAFT) {
                msgDraft = true;
            } else if (sf == Flags.Flag.DELETED) {
                msgDeleted = true;
            } else if (sf == Flags.Flag.FLAGGED) {
                msgFlagged = true;
            } else if (sf == Flags.Flag.RECENT) {
                msgRecent = true;
            }

            if (bFlagSeen) {
                bFlagSeen = false;
            }
        }

        // Group type 4 forces the draft flag whatever the server reports; refreshMessage saves
        // through this path with type 4.
        if (groupType == 4) {
            msgDraft = true;
        }

        // Written before the address lists are sorted, so the file name uses the first From
        // address in header order; an empty From list throws IndexOutOfBoundsException here.
        String path = saveToFile(message, MainActivity.generateMessageId(initialSendDate, initialFrom.get(0)));

        String first_text;

        // A failure while reading the body only costs the preview text; the message is still
        // stored with an empty preview.
        try {
            first_text = getBodyText(message);
        } catch (IOException e) {
            first_text = "";
            e.printStackTrace();
        }

        // The part count decides below whether attachment metadata is extracted and stored as
        // EmailPart rows.
        MessagePartCounter partCounter = MessagePartCounter.getInstance();
        int attachmentCount = partCounter.countParts(message);
        // Each list is sorted before joining, so stored address strings do not depend on header
        // order; senders B and A are stored as "A,B" either way.
        Collections.sort(initialFrom);

        String initial_from = TextUtils.join(",", initialFrom);
        Collections.sort(initialTo);

        String initial_to = TextUtils.join(",", initialTo);
        Collections.sort(initialCc);

        String initial_cc = TextUtils.join(",", initialCc);
        Collections.sort(initialBcc);
        String initial_bcc = TextUtils.join(",", initialBcc);
        int message_size = message.getSize();
        EmailMessage newMessage = new EmailMessage(initial_from, subject, initialSendDate, groupId, 0, path, initial_to, initial_cc, initial_bcc, message_size);

        // New records start incomplete; loadMessageBody clears the flag once it has fetched the
        // full body.
        newMessage.isMessageIncomplete = true;
        newMessage.folder = groupType;
        newMessage.setId_content(content_id);
        newMessage.setAnswered(msgAnswered);
        newMessage.setDeleted(msgDeleted);
        newMessage.setDraft(msgDraft);
        newMessage.setSeen(msgSeen);
        newMessage.setmPreviewText(first_text);
        newMessage.setFlagged(msgFlagged);
        newMessage.setRecent(msgRecent);
        newMessage.setAttachmentCant(attachmentCount);

        // Saving first gives the record its id, which saveAttachments uses as the root of every
        // EmailPart row.
        newMessage.save();
        // Failure to list attachments is printed and ignored, so the record is kept without its
        // EmailPart rows.
        if (attachmentCount > 0) {
            try {
                saveAttachments(newMessage, getAttachments(message, true));

            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        return newMessage;


    }

    /**
     * Returns the room with this code, creating it when none exists. For a new room it adds
     * confirmedEmail to the caller's list if absent, removes the account's own email, and stores
     * the same list as both members and confirmed members. An existing room is returned as is and
     * the supplied name, emails and admin are not applied to it.
     */
    private ChatRoom findOrCreateRoom(UserSettings userSettings, String uniqueCode, String name, List<String> emails, String admin, String confirmedEmail, boolean is_confirmation) {

        ChatRoom room = MainActivity.findRoomByCode(uniqueCode);

        if (room == null) {

            // Mutates the caller's list in place, so the caller sees the added sender and the
            // removed own address afterwards.
            if (!emails.contains(confirmedEmail))
                emails.add(confirmedEmail);

            // List.remove(Object) drops only the first occurrence of the own address.
            if (emails.contains(userSettings.getEmail()))
                emails.remove(userSettings.getEmail());

                room = new ChatRoom(name, "","",
                        uniqueCode, admin);

            room.setEmails(emails);
            room.setEmailsConfirmed(emails);
            room.save();
        }


        return room;
    }

    /**
     * Sorts the caller's list in place, then matches the comma-joined string exactly against the
     * stored emails column, skipping rooms marked deleted; this only finds rooms whose stored list
     * was joined in the same sorted order.
     */
    public static ChatRoom findRoomByEmails(List<String> emails) {
        Collections.sort(emails);
        List<ChatRoom> rooms = ChatRoom.find(ChatRoom.class, "emails = ? and set_deleted=0", TextUtils.join(",", emails));

        if (rooms != null && rooms.size() > 0)
            return rooms.get(0);

        return null;
    }

    /**
     * Builds the controller with the application context so the long-lived instance and its worker
     * thread do not keep the calling Activity alive.
     */
    public static synchronized MessagingController getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            NotificationHelper notifier = NotificationHelper.obtain(appContext);
            FriendStore contacts = FriendStore.newInstance(context);
            instance = new MessagingController(appContext, notifier, contacts);
        }
        return instance;
    }

    /**
     * A null part gives null, which getAttachments treats as "skip this part"; otherwise
     * AttachmentFactory builds the view info.
     */
    public static AttachmentViewInfo toAttachment(MimeBodyPart part, boolean firstPart) throws MessagingException, IOException {

        if (part == null)
            return null;
        return AttachmentFactory.getInstance().create(part, firstPart);
    }

    /**
     * Builds the Spanish text of the local notice shown in a group chat for a membership event.
     * Event 2352 says a group was created with you and lists the members, 2354 says the named user
     * accepted, 2350 that the user entered and 2351 that the user left. Any other event type
     * returns an empty string.
     */
    private String buildRoomNotice(int eventType, ChatRoom chatRoom, String actorName) {
        String recipients = "";

        String identificationText = "";
        // Members are joined with ", " and the last one is followed by a period; three members A,
        // B, C give "A, B, C." and an empty list gives "".
        for (int h = 0; h < chatRoom.getEmails().size(); h++) {
            if (h == chatRoom.getEmails().size() - 1)
                recipients = recipients + chatRoom.getEmails().get(h) + ".";
            else
                recipients = recipients + chatRoom.getEmails().get(h) + ", ";

        }


        switch (eventType) {
            case 2352:
                identificationText = "Se ha creado un grupo contigo, " + recipients;
                break;
            case 2354:
                identificationText = "El usuario  " + actorName + " ha aceptado estar en el grupo";
                break;
            case 2350:
                identificationText = "El usuario " + actorName + " ha entrado en el grupo";
                break;
            case 2351:
                identificationText = "El usuario  " + actorName + " ha abandonado el grupo";
                break;


        }


        return identificationText;

    }

    /**
     * Returns the first top-level text/plain part prefixed by a newline, or "" if there is none;
     * parts nested inside inner multiparts are not searched.
     */
    private String getTextFromMultipart(MimeMultipart mimeMultipart) throws MessagingException, IOException {
        String result = "";
        int count = mimeMultipart.getCount();
        for (int i = 0; i < count; i++) {
            BodyPart bodyPart = mimeMultipart.getBodyPart(i);
            if (bodyPart.isMimeType("text/plain")) {
                result = "\n" + bodyPart.getContent();
                break;
            }

        }

        return result;

    }

    /**
     * Converts each part that MessageParts.getParts returns into an AttachmentViewInfo, casting
     * each to MimeBodyPart, so a non-MIME part throws ClassCastException; parts the factory maps
     * to null are left out.
     */
    public static List<AttachmentViewInfo> getAttachments(Message message, boolean firstPart) throws MessagingException, IOException {


        List<AttachmentViewInfo> infos = new ArrayList<AttachmentViewInfo>();
        List<Part> viewables = MessageParts.getParts(message);


        for (int i = 0; i < viewables.size(); i++) {

            final AttachmentViewInfo r = toAttachment((MimeBodyPart) viewables.get(i), firstPart);

            if (r != null) {

                infos.add(r);
            }
        }


        return infos;
    }

    /**
     * Deletes the EmailPart rows whose root is this id before the message itself, so no parts are
     * left pointing at a removed record; the message must exist or findById returns null and the
     * last call throws.
     */
    private void deleteMessageById(final long rootID) {
        List<EmailPart> parts = EmailPart.find(EmailPart.class, "root=?", String.valueOf(rootID));
        for (EmailPart p : parts) {
            p.delete();
        }

        EmailMessage.findById(EmailMessage.class, rootID).delete();
    }

    /**
     * Sets the DELETED flag on the server copy found by the record's UID, through
     * MailMonitorService.
     */
    private static void flagDeleted(EmailMessage message) {
        MailMonitorService.setMessageFlag(message.getUIDEmail(), Flags.Flag.DELETED, true);

    }

    /**
     * Moves the record to folder 6, saves it and broadcasts a refresh; sendOutbox calls this after
     * a failed send, so the message leaves folder 2 and the next outbox pass does not pick it up.
     */
    private void markMoved(UserSettings account, EmailMessage email, boolean seen) {

        email.setFolder(6);
        email.save();
        new EventBroadcastReceiver().sendRefreshEmail(context, email);

    }

    /**
     * Downloads the attachment of the chat message whose server UID is mid. It looks up the local
     * Message2 and then the server copy; either lookup failing reports an error to the listeners,
     * and a missing server copy also sets attachmentState to 2. On success the first attachment
     * part is saved to the temp folder, the record is marked complete and an update broadcast is
     * sent.
     */
    private void downloadAttachment(final UserSettings account, final String entityId, final Long mid, MailView listener) {

        try {
            List<Message2> t_messages = Message2.find(Message2.class, "uID=?", String.valueOf(mid));

            if (t_messages.size() == 0) {
                for (MailView l : getListenersWith(listener)) {
                    l.logError(account, entityId, mid.toString(), new Exception("Ocurrió un error obteniendo el mensaje"));
                }
                return;
            }

            Message2 message = t_messages.get(0);
            Message msg = MailMonitorService.findMessageByUid(message.getuID(), "");

            if (msg == null) {
                message.attachmentState = 2;
                message.save();

                for (MailView l : getListenersWith(listener)) {
                    l.logError(account, entityId, mid.toString(), new Exception(""));
                }
                return;
            }
            // The server copy is flagged DELETED as soon as it is found, before the attachment is
            // saved, so a failure while saving below still leaves it flagged.
            msg.setFlag(Flags.Flag.DELETED,true);
            try {

                MimeBodyPart item = findAttachmentPart(msg);
                if (item != null) {
                    // File.getName keeps only the last path segment of the name carried in the
                    // message, so the saved file is placed directly in the temp folder rather than
                    // in a sub-path taken from the name.
                    String itemFileName = attachmentFileName(item.getFileName());
                    item.saveFile(StorageUtils.getTempFolder() + File.separator + itemFileName);
                    message.setAttachmentPath(StorageUtils.getTempFolder() + File.separator + itemFileName);
                }


                // State 0 with incomplete cleared marks the attachment as available; the broadcast
                // carries the updated record so an open chat can redraw it.
                message.attachmentState = 0;
                message.setIncomplete(false);

                message.save();

                Intent intent = new Intent();
                intent.setAction("com.elvotra.siju.nauta.actions.update_message");
                intent.setPackage(context.getPackageName());
                intent.putExtra(AboutTheme.ExtraKeys.MESSAGE, message);
                context.sendBroadcast(intent);
            } catch (Exception mx) {
                for (MailView l : getListenersWith(listener)) {
                    l.logError(account, entityId, mid.toString(), mx);
                }
            }
        } catch (MessagingException e) {

            for (MailView l : getListenersWith(listener)) {
                l.logError(account, entityId, mid.toString(), e);
            }
        }


    }

    /**
     * Fetches the full body of email record mid from the server, unless syncGroups is true, in
     * which case only the listeners are told it is done. MailMonitorService is paused for the
     * fetch, and each exit from that branch resets paused to false, whether the server copy is
     * missing, the fetch succeeds or an exception is caught below. A non-numeric mid throws
     * NumberFormatException, which the outer catch reports as an error.
     */
    private void loadMessageBody(final UserSettings account, final String entityId, final String mid, MailView listener, boolean syncGroups) {

        try {
            EmailMessage t_item = EmailMessage.findById(EmailMessage.class, Long.valueOf(mid));


            if (t_item == null) {
                for (MailView l : getListenersWith(listener)) {
                    l.logError(account, entityId, mid, new IllegalArgumentException("Mensaje eliminado"));
                }
                return;
            }


            if (!syncGroups) {
                // Pausing stops the mail monitor from working on the mailbox while this thread
                // fetches and rewrites the body.
                MailMonitorService.paused = true;
                Message temp = MailMonitorService.findMessageByUid(t_item.uID, "");

                if (temp == null) {
                    MailMonitorService.paused = false;
                    for (MailView l : getListenersWith(listener)) {
                        l.logError(account, entityId, mid, new IllegalArgumentException(""));
                    }
                    return;
                }


                Date tmpSendDate = null;
                try {
                    tmpSendDate = temp.getSentDate();
                } catch (MessagingException e) {
                    e.printStackTrace();
                }
                long initialSendDate = 0L;
                if (tmpSendDate != null) {
                    initialSendDate = tmpSendDate.getTime();
                }
                // The raw message is written again under a name built from its sent date and the
                // record's first sender, so the record must have at least one sender.
                t_item.body = saveToFile(temp, MainActivity.generateMessageId(initialSendDate, t_item.getFromList().get(0)));
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(t_item.body);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                Properties props = new Properties();
                Session mailSession = Session.getDefaultInstance(props, null);
                if (fis != null) {
                    // The file just written is parsed back into a MimeMessage with an empty
                    // default session, so attachments are read from the local copy rather than
                    // from the server connection.
                    MimeMessage message = new MimeMessage(mailSession, fis);
                    fis.close();

                    List<AttachmentViewInfo> t_attachments = MessagingController.getAttachments(message, true);

                    t_item.extraAttachments = t_attachments;
                    saveAttachments(t_item, t_attachments);
                }
                t_item.save();
                // Every stored part of this message becomes available once the full body is on
                // disk.
                List<EmailPart> parts = EmailPart.find(EmailPart.class, "root=?", String.valueOf(t_item.getId()));
                for (EmailPart p : parts) {
                    p.setAvailable(true);
                    p.save();
                }
                t_item.setSeen(true);
                t_item.save();
                MailMonitorService.paused = false;
                // Recording the sync time tells the monitor a fetch just happened, both here and
                // in the error path.
                MailMonitorService.lastSyncTime = System.currentTimeMillis();
            }


            if (!syncGroups) {
                t_item.isMessageIncomplete = false;
                t_item.save();
            }


            for (MailView l : getListenersWith(listener)) {
                l.logInfo(account, entityId, mid);
            }

        } catch (Exception ex) {
            MailMonitorService.paused = false;
            MailMonitorService.lastSyncTime = System.currentTimeMillis();

            for (MailView l : getListenersWith(listener)) {
                l.logError(account, entityId, mid, ex);
            }
        }
    }

    /**
     * A null name passes through as null; otherwise only the last path segment is kept, so
     * "dir/a.pdf" becomes "a.pdf".
     */
    private static String attachmentFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        return new File(fileName).getName();
    }

    /**
     * A null path is ignored, and neither the boolean result of delete nor any exception is
     * reported.
     */
    private void deleteFile(final File path) {
        if (path != null) {
            try {
                path.delete();
            } catch (Exception e) {


            }
        }
    }

    /**
     * Urgent tasks are placed ahead of every queued non-urgent task, though a task already running
     * is not interrupted.
     */
    private void enqueue(String taskName, MailView listener, Runnable runnable) {
        enqueueWithRetry(taskQueue, taskName, listener, runnable, true);

    }

    /**
     * Non-urgent tasks run after every urgent one, in the order they were enqueued among
     * themselves.
     */
    private void enqueueNotUrgent(String type, MailView listener, Runnable code) {
        enqueueWithRetry(taskQueue, type, listener, code, false);
    }



    /**
     * Replaces the Message-ID header in place; a failure is only printed, leaving the old header.
     */
    public static void setMessageId(final Message message, String value) {
        try {
            message.setHeader("Message-ID", value);
        } catch (MessagingException e) {
            e.printStackTrace();
        }
    }






    /**
     * Returns the first room whose codeUnique column equals the code, or null when none does.
     */
    private static ChatRoom findRoomByCode(String uniqueCode) {
        List<ChatRoom> rooms = ChatRoom.find(ChatRoom.class, "codeUnique=?", uniqueCode);

        if (rooms != null && rooms.size() > 0)
            return rooms.get(0);
        else
            return null;
    }



    /**
     * Produces one chat line in the format parseIncomingBody reads: id "7" and value "a,b" give
     * "[7] -->--a,b--" followed by a newline.
     */
    private static String formatMessageLine(String value, String message_id) {
        String result = "";
        result += "[" + message_id + "]" + " -->--" + value + "--" + "\n";
        return result;
    }

    /**
     * Saves one EmailPart row per attachment, with the item's id as root, so the item must already
     * be saved; the display name fills both name columns.
     */
    public void saveAttachments(final EmailMessage t_item, final List<AttachmentViewInfo> pending) {
        for (int i = 0; i < pending.size(); i++) {
            AttachmentViewInfo info = pending.get(i);
            new EmailPart(0, info.mimeType, info.displayName, info.displayName, "", "", Long.valueOf(info.size), t_item.getId()).save();
        }
    }

    /**
     * Counts records that are unseen, in folder 1 and not deleted; processIncoming files new mail
     * into folder 1.
     */
    long countUnseenInbox() {
        return EmailMessage.count(EmailMessage.class, "Seen =? and folder =? and Deleted =?", new String[]{"0", "1", "0"});
    }

    /**
     * Counts incoming chat messages (isMe 0) in state 3, the state parseIncomingBody gives new
     * messages until a read method moves them to 5.
     */
    long countPending() {
        return Message2.count(Message2.class, "state=? and isMe=?", new String[]{String.valueOf(3), "0"});
    }

    /**
     * Counts undeleted records in folder 2, the folder sendOutbox sends from.
     */
    long countOutbox() {
        return EmailMessage.count(EmailMessage.class, "folder = ? and deleted = ? ", new String[]{String.valueOf(2), "0"});
    }

    /**
     * Loads the newest message of a conversation, by highest ID: a direct chat by email when
     * roomId is 0, otherwise a group by room id. populate runs before listeners get it; when
     * nothing is found no callback is made.
     */
    private void loadLastMessage(final long roomId, final String email, MailView listener) {

        List<Message2> foundMessages;


        if (roomId == 0)
            foundMessages = Message2.findWithQuery(Message2.class, "SELECT * FROM messages WHERE email=? AND roomID=0 ORDER BY ID DESC LIMIT 1", email);
        else {


            foundMessages = Message2.findWithQuery(Message2.class, "SELECT * FROM messages WHERE roomID='" + roomId + "' ORDER BY ID DESC LIMIT 1");
        }

        if (foundMessages.size() > 0) {
            Message2 cap = foundMessages.get(0);


            cap.populate(context);

            for (MailView l : getListenersWith(listener)) {
                l.onLastMessageLoaded(email, cap);
            }

        }

    }

    /**
     * Fixed entity tag "inbox", so listener errors from this path are reported under that name.
     */
    private void downloadInboxFile(UserSettings account, final Long mid, MailView listener) {
        downloadAttachment(account, "inbox", mid, listener);
    }

    /**
     * Passes syncGroups false, so the body is fetched from the server rather than only reported as
     * done.
     */
    private void loadInboxMessage(UserSettings account, String mid, MailView listener) {
        loadMessageBody(account, "inbox", mid, listener, false);
    }

    /**
     * Moves every state-3 message of the room to state 5, broadcasts one refresh, and removes the
     * room's entry from the application's contact list.
     */
    private void markRoomRead(final Long roomID) {

        List<Message2> messages = Message2.find(Message2.class, "roomID = ? AND state =?", roomID.toString(), String.valueOf(3));
        for (int i = 0; i < messages.size(); i++) {
            messages.get(i).state = 5;
            messages.get(i).save();
        }

        new EventBroadcastReceiver().sendRefreshMessages(context);
        SijuApplication.removeContactById(roomID);


    }

    /**
     * Maps a file name to the Message2 type codes used by buildPreviewText: audio 6, image 2,
     * vCard 4, anything else 14, and a null name gives 0.
     */
    static int getFileType(String filename) {
        int type;
        if (filename == null)
            return 0;

        if (StorageUtils.isAudioMimeType(filename))
            type = 6;
        else if (StorageUtils.isImageMimeType(filename))
            type = 2;
        else if (StorageUtils.isVcardMimeType(filename))
            type = 4;
        else
            type = 14;

        return type;

    }

    /**
     * True when any record sits in folder 2; a query failure counts as false, so retrySend then
     * skips the send.
     */
    private boolean hasPendingSends(UserSettings account) {
        try {
            if (EmailMessage.find(EmailMessage.class, "folder=?", String.valueOf(2)).size() > 0)
                return true;
        } catch (Exception e) {
        }

        return false;

    }

    /**
     * Marks every unseen email record seen, in every folder, then sends one refresh broadcast with
     * no specific message.
     */
    private static void markAllSeen(Context context) {
        List<EmailMessage> unseen = EmailMessage.find(EmailMessage.class, "Seen=?", "0");
        for (int i = 0; i < unseen.size(); i++) {
            unseen.get(i).setSeen(true);
            unseen.get(i).save();

        }

        new EventBroadcastReceiver().sendRefreshEmail(context, null);
    }

    /**
     * Sends a delivery-confirmation mail for each message returned by the query. The condition
     * skips a message only when the account limits confirmations, its address contains the domain
     * literal checked here and the account's skip flag is set. It runs once per returned message
     * rather than once per address, and each call re-queries and bundles all unsent ids for that
     * address.
     */
    private void sendPendingMessages(UserSettings account) {
        List<Message2> messages = Message2.findWithQuery(Message2.class,MainActivity.buildSpamExcludeQuery());

        if (messages != null && messages.size() > 0) {

            for (int i = 0; i < messages.size(); i++) {
                String emailClient = messages.get(i).email;

                if (account.isConfirmationsLimited() && !emailClient.contains("@nauta.cu") || (account.isConfirmationsLimited() && !account.skipNautaConfirmations()) ||
                        (!account.isConfirmationsLimited()))

                    sendRoomMessagesNotice(account, emailClient, getInstance(context).isTyping(messages.get(i)));
            }
        }
    }

    /**
     * Marks the own message (isMe 1) with this unique id as received and broadcasts the update; an
     * unknown id does nothing.
     */
    private void markReceived(String idUnique) {
        List<Message2> t_messages = Message2.find(Message2.class, "idUnique = ? AND isMe=1", idUnique);
        if (t_messages.size() > 0) {
            Message2 messageItem = t_messages.get(0);
            messageItem.state = MainActivity.ConstMessageStatusRECIBED();
            messageItem.save();

            Intent intent = new Intent();

            intent.setAction("com.elvotra.siju.nauta.actions.update_message");
            intent.setPackage(context.getPackageName());

            intent.putExtra(AboutTheme.ExtraKeys.MESSAGE, messageItem);

            context.sendBroadcast(intent);


        }
    }

    /**
     * Moves every state-3 message in every chat to state 5, then sends one refresh broadcast.
     */
    private static void markPendingRead(Context context) {


        List<Message2> messages = Message2.find(Message2.class, "state =?", String.valueOf(3));
        for (int i = 0; i < messages.size(); i++) {
            messages.get(i).state = 5;
            messages.get(i).save();
        }

        new EventBroadcastReceiver().sendRefreshMessages(context);
    }

    /**
     * Worker loop: blocks on take, runs each task on this thread, and swallows any exception so a
     * failing task cannot stop the loop. A task that throws TryAgainLaterException is put back
     * after 30 seconds by a short-lived thread, so the worker is not held up while waiting. The
     * re-queued task keeps its original sequence number and so ranks ahead of tasks of the same
     * urgency created after it.
     */
    private void processQueue() {
        // Background priority keeps queued database and network work from competing with the UI
        // thread for CPU.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        while (!stopped) {
            try {
                final PrioritizedTask task = taskQueue.take();
                if (task == null) {
                    continue;
                }

                String taskName = task.tag;

                try {
                    Runnable r = task.task;
                    r.run();

                } catch (TryAgainLaterException e) {
                    // Put the task back in the queue after a delay
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(30000L);
                                taskQueue.put(task);

                            } catch (InterruptedException ie) {

                            }
                        }
                    }.start();


                }


            } catch (Exception e) {

            }
        }
    }

    /**
     * Only cancels the send-failure notification for the account; no mail is fetched here.
     */
    public void syncAccount(UserSettings account) {
        notifications.cancelSendFailure(account);
    }

    /**
     * Records without a server UID are left alone, as are ids that match no record.
     */
    void removeMessage(final UserSettings account, final long mid) {
        EmailMessage tmpItem = EmailMessage.findById(EmailMessage.class, Long.valueOf(mid));


        if (tmpItem != null && tmpItem.getUIDEmail() != null) {
            deleteMessage(account, tmpItem);


        }
    }

    /**
     * Delegates to notifyFlag on the notification helper; sendOutbox calls this after an
     * authentication failure.
     */
    void syncFolder(UserSettings account, boolean force) {
        notifications.notifyFlag(account, force);
    }

    void setFlagInternal(UserSettings account, Long idEmail, MessageFlag flag, boolean value) throws MessagingException {
        setFlag(account, idEmail, flag, value);
    }

    /**
     * Cancels the notification for this account and category; no sync state is changed.
     */
    public void updateSyncStatus(UserSettings userSettings, String category, long timer) {
        notifications.cancelNotification(userSettings, category, timer);
    }

    /**
     * Urgent, so the body fetch runs before any queued non-urgent task.
     */
    void requestMessageRemote(UserSettings userSettings, final String mid, MailView listener) {
        enqueue("loadMessageRemote", listener, new Runnable() {
            @Override
            public void run() {
                loadInboxMessage(userSettings, mid, listener);
            }
        });
    }

    void requestLastMessage(final long roomId, final String email, MailView listener) {
        enqueue("getLastMessage", listener, new Runnable() {
            @Override
            public void run() {
                loadLastMessage(roomId, email, listener);
            }
        });
    }

    /**
     * Loads favourite contacts and refreshes each one's name, avatar and colour from FriendStore
     * before passing the list to listeners. Listeners get showLoading first; the refreshed values
     * are only set on the objects in memory and are not saved.
     */
    public void loadFavorites(final Context context, MailView listener) {
        enqueueNotUrgent("loadingFavorites", listener, new Runnable() {
            @Override
            public void run() {
                for (MailView l : getListenersWith(listener)) {
                    l.showLoading();
                }
                List<Contact> conversations = Contact.find(Contact.class, "isFavorite = ?", "1");

                for (int i = 0; i < conversations.size(); i++) {
                    Contact sConversation = FriendStore.newInstance(context).getOrCreateUser(conversations.get(i).email);


                    conversations.get(i).name = sConversation.name;
                    conversations.get(i).avatar = sConversation.avatar;
                    conversations.get(i).color_code = FriendStore.newInstance(context).getColorForAddress(conversations.get(i).email);


                }


                for (MailView l : getListenersWith(listener)) {
                    l.onFavoritesLoaded(conversations);
                }


            }
        });
    }

    /**
     * Passes listeners every room that is neither deleted nor abandoned, after a showLoading
     * callback.
     */
    public void loadRooms(final Context context, MailView listener) {
        enqueueNotUrgent("loadingRooms", listener, new Runnable() {
            @Override
            public void run() {
                for (MailView l : getListenersWith(listener)) {
                    l.showLoading();
                }
                List<ChatRoom> rooms = ChatRoom.find(ChatRoom.class, "set_deleted == 0 AND abandonate == 0");

                for (MailView l : getListenersWith(listener)) {
                    l.onRoomsLoaded(rooms);
                }
            }
        });
    }

    public void downloadFile(UserSettings userSettings, final Long mid, MailView listener) {
        enqueue("downloadFile", listener, new Runnable() {
            @Override
            public void run() {
                downloadInboxFile(userSettings, mid, listener);
            }
        });
    }

    /**
     * Deletes regular files in the audio folder that no type-6 message references. A file is kept
     * only when its absolute path equals a stored attachmentPath exactly, so a path stored in any
     * other form does not protect its file. The first exception stops the loop and leaves the
     * remaining files.
     */
    public void deleteUnusedAudio(final Context context, MailView listener) {

        enqueueNotUrgent("deleteAllAudioFileNoUsed", listener, new Runnable() {
            @Override
            public void run() {
                List<String> originals = new ArrayList<String>();

                List<Message2> t_messages = Message2.findWithQuery(Message2.class, "select * from messages where type == 6");
                for (Message2 m : t_messages) {
                    originals.add(m.attachmentPath);
                }

                File dir = new File(StorageUtils.getAudioFolder());
                List<File> files = BitmapUtils.listRegularFiles(dir);

                for (int i = 0; i < files.size(); i++) {
                    try {
                        if (!originals.contains(files.get(i).getAbsolutePath())) {
                            files.get(i).delete();
                        }
                    } catch (Exception e) {

                        break;
                    }

                }
            }
        });
    }

    /**
     * Queued as non-urgent with no listener, so the caller gets no callback when the room is
     * marked read.
     */
    public void setReadMessagesRoom(final Long roomID) {
        enqueueNotUrgent("setReadMessagesXRoom", null, new Runnable() {
            @Override
            public void run() {
                markRoomRead(roomID);

            }
        });
    }

    /**
     * Only direct-chat messages (roomID 0) from this address in state 3 move to 5; one update
     * broadcast is sent per message, then one general refresh, and the address is removed from the
     * application's contact list.
     */
    public void setReadMessagesEmail(final String email) {
        enqueueNotUrgent("setReadMessagesXEmail", null, new Runnable() {
            @Override
            public void run() {


                List<Message2> messages = Message2.find(Message2.class, "roomID == '0' AND email = ? AND state =?", email, String.valueOf(3));
                for (int i = 0; i < messages.size(); i++) {
                    messages.get(i).state = 5;
                    messages.get(i).save();
                    Intent intent = new Intent();

                    intent.setAction("com.elvotra.siju.nauta.actions.update_message");
                    intent.setPackage(context.getPackageName());

                    intent.putExtra(AboutTheme.ExtraKeys.MESSAGE, messages.get(i));

                    context.sendBroadcast(intent);
                }

                new EventBroadcastReceiver().sendRefreshMessages(context);
                SijuApplication.removeContactByEmail(email);

            }
        });
    }

    public void setReadAllMessages(final Context context) {
        enqueueNotUrgent("setReadAllMessages", null, new Runnable() {
            @Override
            public void run() {
                markPendingRead(context);
            }
        });
    }

    public void setReadAllEmails(final Context context) {

        enqueueNotUrgent("setReadAllEmails", null, new Runnable() {
            @Override
            public void run() {
                markAllSeen(context);
            }
        });
    }

    /**
     * Runs on the caller's thread rather than the queue; the broadcast is sent even when no
     * message matches, with a null extra.
     */
    public void setMessageState(Context context, Long mid, int state) {

        Message2 message = Message2.findById(Message2.class, mid);
        if (message != null) {
            message.state = state;
            message.save();
        }
        Intent intent = new Intent();

        intent.setAction("com.elvotra.siju.nauta.actions.update_message");
        intent.setPackage(context.getPackageName());

        intent.putExtra(AboutTheme.ExtraKeys.MESSAGE, message);

        context.sendBroadcast(intent);
    }

    /**
     * Adds the local notice for a group event to the room's chat and, when sendNotice is true,
     * first mails the event to the room's members. If that mail fails, listeners get an error and
     * nothing is saved. For a creation event (2352) it also mails an acceptance (2354) in the
     * account's own name, ignoring failure, before passing the notice to onMessageSaved.
     */
    public void sendRoomInfoMessage(final UserSettings userSettings, final ChatRoom chatRoom, final int eventType, final String actorName, final boolean sendNotice, MailView listener1) {
        enqueueNotUrgent("sendInformationMessageRoom", listener1, new Runnable() {
            @Override
            public void run() {


                String body = buildRoomNotice(eventType, chatRoom, actorName);

                Long mi_time = System.currentTimeMillis();
                String idMessage = MainActivity.generateMessageId(mi_time, userSettings.getEmail());

                // Type 9 makes buildPreviewText show the notice text as is; state 5 is the state
                // the read methods give seen messages.
                Message2 messageItem = new Message2(0L, false, body, userSettings.getEmail(), 5, 9, mi_time, "", idMessage, 0, 0, chatRoom.getId(), false);


                try {
                    if (sendNotice) {
                        sendRoomNotice(userSettings, chatRoom, eventType, actorName);

                    }
                } catch (MessagingException e) {
                    for (MailView l : getListenersWith(listener1)) {
                        l.logError(userSettings, "0", "0", e);
                    }

                    return;

                }

                // The room is saved before its id is copied into the notice, so a room that has
                // never been saved gets an id first.
                chatRoom.save();
                messageItem.roomID = chatRoom.getId();
                messageItem.save();
                if (eventType == 2352) {
                    try {
                        sendRoomNotice(userSettings, chatRoom, 2354, userSettings.getEmail());
                    } catch (MessagingException e) {

                    }

                }


                onMessageSaved(userSettings,messageItem, listener1, true);


            }
        });
    }

    /**
     * Stores and announces a newly built chat message unless an equal one already exists. When the
     * chat screen is open on this conversation (same email, or same nonzero room), the message is
     * marked state 5 and no notification is shown; otherwise the conversation is added to the
     * application's contact list. It is saved and broadcast only when no incoming message with
     * this unique id exists yet, or exactly one exists in a group room. Listeners get the room id
     * for group messages and the message id otherwise.
     */
    public void onMessageSaved(UserSettings userSettings, Message2 messageItem, MailView listener1, boolean sendNotification) {
        if (ChatActivity.isChatOpen
                && (ChatActivity.chatEmail != null || ChatActivity.roomId != null)
                && (ChatActivity.chatEmail.equals(messageItem.email)
                || (ChatActivity.roomId.equals(messageItem.getRoomId())) && !ChatActivity.roomId.equals(0L))) {

            messageItem.setState(5);
            sendNotification = false;
        } else {

            SijuApplication.addContact(messageItem);
        }


        if (Message2.count(Message2.class, "idUnique = ? AND isMe=0", new String[]{messageItem.idUnique}) == 0
                || (Message2.count(Message2.class, "idUnique = ? AND isMe=0 AND roomID!=0", new String[]{messageItem.idUnique}) == 1)) {

            messageItem.save();
            new EventBroadcastReceiver().sendNewMessage(context, messageItem);
            if (sendNotification)
                notifications.showNewMessage(userSettings, messageItem);
        }

        for (MailView l : getListenersWith(listener1)) {
            l.logInfo(userSettings, "0", "" + ((messageItem.getRoomId() != 0) ? messageItem.getRoomId() : messageItem.getId()));
        }

    }

    /**
     * Mails the invited addresses to the fixed assistant address as a single line in the
     * formatMessageLine format under subject "invite". On success a local chat entry records who
     * was invited and listeners get onSuccess; any exception gives onFailure.
     */
    public void sendInvitations( final UserSettings userSettings, final  ArrayList<String> emails, MailView listener) {
        enqueueNotUrgent("sendInvitations", listener, new Runnable() {
            @Override
            public void run() {

                Long mi_time = System.currentTimeMillis();
                String idTime = MainActivity.generateMessageId(mi_time, userSettings.getEmail());




                String bodyText = formatMessageLine(TextUtils.join(",", emails), idTime);


                try {
                    Properties props = userSettings.getSmtpProperties();
                    // JavaMail reads these timeouts in milliseconds, so connecting and each socket
                    // read give up after 15 seconds.
                    props.put("mail.smtp.timeout", String.valueOf(15000));
                    props.put("mail.smtp.connectiontimeout", String.valueOf(15000));
                    Session mailSession = Session.getInstance(props, new javax.mail.Authenticator() {

                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {



                            return new PasswordAuthentication(userSettings.getEmail(), userSettings.getPassword());
                        }
                    });

                    mailSession.setDebug(false);

                    Transport transport = mailSession.getTransport();
                    MimeMessage message = new MimeMessage(mailSession);
                    message.setFrom(new InternetAddress(userSettings.getEmail()));
                    message.setSubject("invite");
                    InternetAddress[] toAddresses = new InternetAddress[]{new InternetAddress("assistant@bot.example")};
                    message.setRecipients(Message.RecipientType.TO, toAddresses);
                    message.setSentDate(new Date());
                    message.setContent(bodyText, "text/plain; charset=utf-8");
                    // connect uses the session's authenticator for credentials; the transport is
                    // closed in finally even when sendMessage throws.
                    transport.connect();
                    try {
                        transport.sendMessage(message, message.getAllRecipients());
                    } finally {
                        transport.close();
                    }
                    String idTime2 = MainActivity.generateMessageId(mi_time, userSettings.getEmail());
                    new Message2(0L, true, "Has invitado a " + TextUtils.join(",", emails), "assistant@bot.example", 1, 1, mi_time, "", idTime2, 0, 0, 0L, false).save();
                    for (MailView l : getListenersWith(listener)) {
                        l.onSuccess();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    for (MailView l : getListenersWith(listener)) {
                        l.onFailure();
                    }
                }
            }
        });
    }

    /**
     * Mails a group event as a JSON body to every room member, with the room name as subject, and
     * lets MessagingException reach the caller so sendRoomInfoMessage can stop before saving. Each
     * member string must parse as an InternetAddress, or the constructor throws AddressException.
     */
    public void sendRoomNotice(final UserSettings userSettings, final ChatRoom chatRoom, final int eventType, final String actorName) throws MessagingException {

        String bodyText = JsonBodies.format(chatRoom.getCodeUnique(), chatRoom.getAdmin(), eventType, actorName);


        String[] to = new String[chatRoom.getEmails().size()];
        for (int h = 0; h < chatRoom.getEmails().size(); h++) {
            to[h] = chatRoom.getEmails().get(h);

        }


        Properties props = userSettings.getSmtpProperties();
        props.put("mail.smtp.timeout", String.valueOf(15000));
        props.put("mail.smtp.connectiontimeout", String.valueOf(15000));
        Session mailSession = Session.getInstance(props, new javax.mail.Authenticator() {

            @Override
            protected PasswordAuthentication getPasswordAuthentication() {


                return new PasswordAuthentication(userSettings.getEmail(), userSettings.getPassword());
            }
        });

        mailSession.setDebug(false);


        Transport transport = mailSession.getTransport();
        MimeMessage message = new MimeMessage(mailSession);
        message.setFrom(new InternetAddress(userSettings.getEmail()));
        message.setSubject(chatRoom.getName());
        InternetAddress[] toAddresses = new InternetAddress[to.length];
        for (int i = 0; i < to.length; i++) {
            toAddresses[i] = new InternetAddress(to[i]);
        }
        message.setRecipients(Message.RecipientType.TO, toAddresses);
        message.setSentDate(new Date());
        message.setContent(bodyText, "text/plain; charset=utf-8");
        transport.connect();
        try {
            transport.sendMessage(message, message.getAllRecipients());
        } finally {
            transport.close();
        }

    }

    /**
     * Sends a plain-text mail and returns 1 on success or 0 on any exception, so callers retry by
     * checking the number. The In-Reply-To header is built from the first recipient and the own
     * address, and the X-Mailer header carries the tag isConfirmationMessage looks for. The
     * recipient array must not be empty.
     */
    public int sendEmail(final UserSettings userSettings, String bodyText, String[] to) {

        try {


            Properties props = userSettings.getSmtpProperties();
            // 25-second timeouts, longer than the 15 seconds used for invitations and group
            // notices.
            props.put("mail.smtp.timeout", String.valueOf(25000));
            props.put("mail.smtp.connectiontimeout", String.valueOf(25000));
            Session mailSession = Session.getInstance(props, new javax.mail.Authenticator() {

                @Override
                protected PasswordAuthentication getPasswordAuthentication() {


                    return new PasswordAuthentication(userSettings.getEmail(), userSettings.getPassword());
                }
            });


            Transport transport = mailSession.getTransport();
            MimeMessage message = new MimeMessage(mailSession);
            message.setFrom(new InternetAddress(userSettings.getEmail()));

            String idTwo = Auth.buildReplyId(to[0], userSettings.getEmail());

            message.setHeader("In-Reply-To", idTwo);
            message.setHeader("X-Mailer", "SIJU");

            InternetAddress[] toAddresses = new InternetAddress[to.length];
            for (int i = 0; i < to.length; i++) {
                toAddresses[i] = new InternetAddress(to[i]);
            }
            message.setRecipients(Message.RecipientType.TO, toAddresses);
            message.setSentDate(new Date());
            message.setContent(bodyText, "text/plain; charset=utf-8");
            // Accounts on the domain literal checked here send through the session's
            // authenticator; other accounts pass the stored password from the application's auth
            // object explicitly.
            if (userSettings.getEmail().contains("@nauta.cu"))
                Transport.send(message);
            else {
                String t_password = SijuApplication.getInstance().auth.getPassword();
                Transport.send(message, userSettings.getEmail(), t_password);
            }
            transport.close();


            return 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;


    }

    /**
     * Mails one confirmation listing every unsent message id for this address, one "[id] --<--"
     * line each, closed by "[.]". With ids A and B the body starts "[A] --<--", "[B] --<--",
     * "[.]", then adds "[:]" when typing, and a footer when the first message's address lacks the
     * domain literal. parseIncomingBody reads these lines on the other side.
     */
    protected void sendRoomMessagesNotice(final UserSettings userSettings, String email, boolean isTyping) {

        String[] to = new String[1];
        to[0] = email;


        String bodyText;


        List<Message2> t_messages = Message2.findWithQuery(Message2.class, MainActivity.buildUnsentMessagesQuery(email));
        if (t_messages != null && t_messages.size() > 0) {


            String idMessages = "";

            for (int i = 0; i < t_messages.size(); i++) {

                String line = "[" + t_messages.get(i).idUnique + "]" + " --<--";
                idMessages = idMessages + line + "\n";

            }

            bodyText = "";
            bodyText = bodyText + idMessages + "[.]" + "\n";
            if (isTyping)
                bodyText = bodyText + "[:]" + "\n";
            if (!t_messages.get(0).email.contains("@nauta.cu"))
                bodyText = bodyText + "Enviado desde SIJU\n";


            // Up to three attempts, stopping at the first successful send
            int result = 0;
            for (int j = 0; j < 3 && result == 0; j++) {
                result = sendEmail(userSettings, bodyText, to);
            }

            // The send-intents counter of each message is increased whether or not any of the
            // three attempts succeeded.
            if (t_messages.size() > 0)
                getInstance(context).markRead(t_messages);

        }
    }

    public void sendPendingConfirmations(final UserSettings account, boolean force, MailView listener) {

        enqueueNotUrgent("sendPendingConfirmations", listener, new Runnable() {
            @Override
            public void run() {
                sendPendingMessages(account);
            }
        });
    }

    /**
     * Queues one urgent task per unique id, each marking the matching own message as received; the
     * list holds message ids, not addresses.
     */
    void sendConfirmations(List<String> messages) {
        for (String address : messages) {
            enqueue("sendConfirmations", null, new Runnable() {
                @Override
                public void run() {
                    markReceived(address);
                }
            });


        }


    }


    /**
     * Sends every record in folder 2 through SMTP, reporting progress as sent-so-far over total. A
     * record already flagged deleted is removed locally instead of sent, and one with more than
     * three send intents is skipped with an error notice and stays in folder 2. A sent record
     * moves to folder 3, and a failed one goes to folder 6 through markMoved. With three records
     * where only the second fails, listeners see 0/3, then 1/3, then 2/3. The error notification
     * is cancelled only when no failure happened.
     */
    protected void sendOutbox(final UserSettings account) {
        Exception lastFailure = null;

        try {
            for (MailView l : getListeners()) {
                l.onOpened(account);
            }

            List<EmailMessage> outboundMessages = EmailMessage.find(EmailMessage.class, "folder=?", String.valueOf(2));
            int total = outboundMessages.size();

            for (MailView l : getListeners()) {
                l.logWarningRange(account, String.valueOf(2), 0, total);
            }

            int progress = 0;
            boolean sslFailure = false;


            for (EmailMessage message : outboundMessages) {

                if (message.isDeleted()) {

                    message.delete();
                    continue;
                }

                // Signals the mail monitor that a send is in progress; each catch, the end of the
                // loop body and the finally block reset it.
                MailMonitorService.syncing = true;

                Properties props = account.getSmtpProperties();


                final Message mailMessage = message.getMessage();

                Session mailSession = Session.getInstance(props, new javax.mail.Authenticator() {

                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {


                        return new PasswordAuthentication(account.getEmail(), account.getPassword());
                    }
                });


                try {
                    // The continue below bypasses the reset at the end of the loop body, so
                    // syncing stays true until the next record sets it again or the finally block
                    // runs.
                    if (message.getSendIntents() > 3) {
                        if (account.isNotifyOnEmailError()) {
                            notifications.showSendError(account, new MessagingException(mailMessage.getSubject()));

                        }
                        continue;
                    }

                    try {

                        Transport transport = mailSession.getTransport();
                        transport.connect();
                        try {
                            transport.sendMessage(mailMessage, mailMessage.getAllRecipients());
                        } finally {
                            transport.close();
                        }

                        // Progress counts only successful sends, so the final number can be lower
                        // than total.
                        progress++;


                        for (MailView l : getListeners()) {
                            l.logWarningRange(account, String.valueOf(2), progress, total);
                        }

                        message.setFolder(3);
                        message.save();
                        new EventBroadcastReceiver().sendRefreshEmail(context, message);

                    } catch (AuthenticationFailedException authFailure) {
                        lastFailure = authFailure;
                        MailMonitorService.syncing = false;

                        syncFolder(account, false);
                        markMoved(account, message, false);
                        sslFailure = false;
                    } catch (MessagingException sendFailure) {
                        lastFailure = sendFailure;
                        MailMonitorService.syncing = false;
                        markMoved(account, message, sslFailure);
                    } catch (Exception sendFailure) {
                        lastFailure = sendFailure;
                        MailMonitorService.syncing = false;
                        markMoved(account, message, true);
                        sslFailure = true;
                    }
                } catch (Exception mx) {
                    MailMonitorService.syncing = false;
                    lastFailure = mx;
                    sslFailure = false;
                }
                MailMonitorService.syncing = false;


            }

            for (MailView l : getListeners()) {
                l.onClosed(account);
            }


            // Only the last failure is shown, so several failed records produce one notification.
            if (lastFailure != null) {

                if (account.isNotifyOnEmailError()) {
                    notifications.showSendError(account, lastFailure);
                }


            }

        } catch (Exception e) {
            MailMonitorService.syncing = false;
            for (MailView l : getListeners()) {
                l.onPaused(account);
            }
        } finally {
            MailMonitorService.syncing = false;
            if (lastFailure == null)
                notifications.cancelSendError(account);
        }


    }

    /**
     * Puts the record back in folder 2 on the caller's thread, then queues a send of the whole
     * outbox, not just this record. While offline the task throws TryAgainLaterException, which
     * makes the worker put it back every 30 seconds until a connection exists.
     */
    public void retrySend(final UserSettings userSettings, final EmailMessage message) {
        message.setFolder(2);
        message.save();

        enqueueNotUrgent("retrySendPendingMessages", null, new Runnable() {
            @Override
            public void run() {
                if (!NetworkUtils.isNetworkConnected(context)) {
                    throw new TryAgainLaterException();

                }

                if (hasPendingSends(userSettings)) {
                    sendOutbox(userSettings);
                }
            }
        });
    }

    /**
     * Deleting works in two steps: a record not yet deleted is only marked deleted, and per the
     * account policy an urgent task marks the server copy SEEN or DELETED. Deleting an
     * already-deleted record removes its body file and the row itself. The deleted broadcast is
     * sent in every case, including after a swallowed exception.
     */
    public void deleteMessage(final UserSettings account, final EmailMessage message) {
        try {
            if (message.isDeleted()) {
                message.getBody().delete();
                message.delete();
                return;
            }
            message.setDeleted(true);
            message.save();
            if (account.getDeletePolicy() == UserSettings.DeletePolicy.MARK_AS_READ) {
                enqueue("setFlagMessageRemote", null, new Runnable() {
                    @Override
                    public void run() {
                        MailMonitorService.setMessageFlag(message.getUIDEmail(), Flags.Flag.SEEN, true);
                    }
                });
            } else if (account.getDeletePolicy() == UserSettings.DeletePolicy.ON_DELETE) {
                enqueue("setFlagMessageRemote", null, new Runnable() {
                    @Override
                    public void run() {
                        flagDeleted(message);
                    }
                });
            }
        } catch (Exception e) {
        }
        new EventBroadcastReceiver().sendDeletedEmail(context, message, true);
    }

    /**
     * Sets one flag on the stored record; an unknown id does nothing, and a flag not listed here
     * leaves the record unchanged but still saved.
     */
    public void setFlag(UserSettings account, Long idEmail, MessageFlag flag, boolean value) {
        EmailMessage message = EmailMessage.findById(EmailMessage.class, idEmail);
        if (message != null) {
            if (flag.equals(MessageFlag.ANSWERED)) {
                message.setAnswered(value);
            } else if (flag.equals(MessageFlag.DELETED)) {
                message.setDeleted(value);
            } else if (flag.equals(MessageFlag.DRAFT)) {
                message.setDraft(value);
            } else if (flag.equals(MessageFlag.FORWARDED)) {
                message.setForwarded(value);
            } else if (flag.equals(MessageFlag.SEEN)) {
                message.setSeen(value);
            } else if (flag.equals(MessageFlag.FLAGGED)) {
                message.setFlagged(value);
            }
            message.save();
        }
    }

    /**
     * Increases the send-intents counter of each message through MainActivity; null entries and
     * messages without an id are skipped, and no read state is changed.
     */
    public void markRead(List<Message2> t_messages)
    {

        if (t_messages.size() > 0 ) {
            for (int i1 = 0;i1<t_messages.size();i1++)
            {
                final Message2 one = t_messages.get(i1);
                if (one != null && one.getId() != null)
                MainActivity.incrementSendIntents(t_messages.get(i1).getId());
            }

        }

    }


    /**
     * Files one new server message into folder 1 unless a record with its UID already exists. A
     * message larger than the account's auto-download size gets the partial-download flag on the
     * server and is stored incomplete with no body. Otherwise the raw MIME is saved, its
     * attachments are recorded and marked available. The server copy then gets the review and SEEN
     * flags, and a notification and broadcast follow.
     */
    public void processIncoming(final UserSettings account, EmailMessage t_item, Message temp) {

        boolean error = false;
        String content_text = "";

        List<EmailMessage> t_items = EmailMessage.find(EmailMessage.class, "uID=?", String.valueOf(t_item.getUIDEmail()));
        if (t_items.size() > 0)
            return;

        // The body file name comes from the record's date and its first From address, so the
        // record must carry a sender.
        String mi_time = MainActivity.generateMessageId(t_item.getDateTime(), t_item.getFromInternetAddress()[0].getAddress());

        try {


            if (temp.getSize() > account.getAutoDownloadSize()) {


                try {
                    temp.setFlags(MailMonitorService.downloadedPartialFlag, true);

                } catch (MessagingException mx) {
                    mx.printStackTrace();
                }


                error = true;


            } else {

                content_text = saveToFile(temp, mi_time);

                try {

                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(content_text);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    Properties props = new Properties();
                    Session mailSession = Session.getDefaultInstance(props, null);
                    if (fis != null) {
                        MimeMessage message = new MimeMessage(mailSession, fis);

                        List<AttachmentViewInfo> t_attachments = null;

                        try {
                            fis.close();
                            t_attachments = MessagingController.getAttachments(message, true);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // An IOException while listing attachments ends the method early, so
                            // the record is not filed into folder 1 and no notification is shown.
                            return;


                        }
                        t_item.extraAttachments = t_attachments;
                        t_item.save();
                        saveAttachments(t_item, t_attachments);
                    }

                    List<EmailPart> parts = EmailPart.find(EmailPart.class, "root=?", String.valueOf(t_item.getId()));
                    for (EmailPart p : parts) {
                        p.setAvailable(true);
                        p.save();
                    }
                } catch (MessagingException e) {
                    e.printStackTrace();

                }
            }
        } catch (MessagingException e) {
            error = true;
            e.printStackTrace();
        }

        t_item.isMessageIncomplete = (error);
        t_item.setBody(content_text);
        t_item.setFolder(1);
        t_item.save();

        try {
            temp.setFlags(MailMonitorService.reviewFlag, true);
            temp.setFlag(Flags.Flag.SEEN, true);
        } catch (MessagingException mx) {
            mx.printStackTrace();
        }
        notifications.showNewEmails(account, Collections.singletonList(t_item));

        new EventBroadcastReceiver().sendNewEmail(context, t_item);

    }

    /**
     * True when a contact with this message's email is marked favourite; the room id is not
     * considered.
     */
    public boolean isFavorite(Message2 message2) {
        boolean result = false;
        List<Contact> contacts_temp = Contact.find(Contact.class, "email=? AND isFavorite = 1", message2.email);
        if (contacts_temp != null && contacts_temp.size() > 0)
            result = true;

        return result;
    }

    /**
     * Direct chats look up the sender email; group messages look up the room id, as text, in the
     * same email column.
     */
    public   boolean isContact(Message2 message) {
        boolean result = false;

        if (message.roomID == 0) {
            List<ContactEntry> tmpContacts = ContactEntry.find(ContactEntry.class, "email = ?", message.email);
            result = (tmpContacts != null && tmpContacts.size() > 0);


        } else {
            List<ContactEntry> tmpContacts = ContactEntry.find(ContactEntry.class, "email = ?", message.getRoomId() + "");
            result = (tmpContacts != null && tmpContacts.size() > 0);

        }

        return result;
    }

    /**
     * Builds the one-line preview shown for a chat message. When isContact, run through the
     * singleton, finds an entry, a hidden-content string replaces any preview. Text types 1, 5 and
     * 18 show a red draft prefix when the isContact argument is true, the contact has draft text
     * and the chat is direct; otherwise own messages get the "Tú: " prefix. Media types use
     * resource strings, type 9 shows the stored text, and unknown types give an empty preview.
     */
    public Spannable buildPreviewText(Message2 itemMessage, boolean isContact) {
        String text_final = "";
        if (getInstance(context).isContact(itemMessage)) {
            text_final = context.getText(R.string.content_hide).toString();
        } else {
            switch (itemMessage.type) {
                case 1:
                case 5:
                case 18: {
                    Contact tmp_temp = Contact.getUserByEmail(itemMessage.email);
                    if (isContact && tmp_temp != null && tmp_temp.edition_text != null && !tmp_temp.edition_text.isEmpty()
                            && itemMessage.roomID == 0) {
                        int color = ColorPalette.red;
                        String s = "Borrador: " + tmp_temp.edition_text;
                        // Only this branch returns the styled span itself; the others call
                        // toString, which drops the styling before the text is wrapped in a plain
                        // SpannableString.
                        return BitmapUtils.highlightMatchesStyled(context, color, "Borrador: ", s, true);
                    }


                    if (itemMessage.isMe) {
                        String s = "T\u00fa: " + itemMessage.getMessage();
                        int color = ColorPalette.accentCyan;
                        text_final = BitmapUtils.highlightMatchesStyled(context, color, "T\u00fa: ", s, true).toString();
                    } else {
                        // An incoming message with empty text shows the fixed placeholder "Sin
                        // contenido" instead of an empty line.
                        if (itemMessage.getMessage().isEmpty()) {
                            text_final = "Sin contenido";
                        } else {
                            int color = ColorPalette.accentCyan;
                            text_final = BitmapUtils.highlightMatchesStyled(context, color, "", itemMessage.getMessage(), false).toString();

                        }


                    }
                    break;
                }
                case 2: {
                    if (itemMessage.isMe)
                        text_final = context.getString(R.string.You_send_picture);
                    else
                        text_final = context.getString(R.string.He_send_picture);
                    break;
                }
                case 14: {
                    if (itemMessage.isMe)
                        text_final = context.getString(R.string.You_send_file);
                    else
                        text_final = context.getString(R.string.He_send_file);
                    break;
                }
                case 6: {
                    if (itemMessage.isMe)
                        text_final = context.getString(R.string.You_send_audio);
                    else
                        text_final = context.getString(R.string.He_send_audio);
                    break;
                }
                case 4: {
                    if (itemMessage.isMe)
                        text_final = context.getString(R.string.Has_send_contact);
                    else
                        text_final = context.getString(R.string.HeHasSendContact);
                    break;
                }
                case 9: {
                    text_final = itemMessage.message;
                    break;
                }
                case 19: {
                    text_final = "Estos son los resultados que he encontrado";
                    break;
                }
                default:
                    break;

            }

        }
        return new SpannableString(text_final);
    }

    /**
     * Returns readable text from the message: a String body is used as is, or passed through
     * Html.fromHtml when the content type is HTML. For a multipart it takes the first top-level
     * part whose content is a String; parts that are themselves multipart are skipped because
     * their content is not a String. Errors inside the multipart scan are printed and give "".
     */
    public String getBodyText(Message message) throws MessagingException, IOException {

        String texto = "";

        Object content = message.getContent();
        String mContentType = message.getContentType();
        if (content instanceof String) {
            if(mContentType.contains("text/html")) {
                texto=  Html.fromHtml(content.toString()).toString();
            }else{
                texto= content.toString();}
        } else if (content instanceof Multipart) {
            Multipart mp = (Multipart) content;

            try {
                int count = mp.getCount();

                for (int i = 0; i < count; i++) {
                    // Each body part is cast to MimeBodyPart, so another BodyPart type throws
                    // ClassCastException, which the catch below does not cover.
                    Object p = ((MimeBodyPart)mp.getBodyPart(i)).getContent();
                    if(p instanceof String){
                        if(mp.getBodyPart(i).isMimeType("text/html")) {
                            texto=  Html.fromHtml(p.toString()).toString();
                        }else{
                            texto= p.toString();}
                        break;
                    }

                }
            } catch (MessagingException | IOException e) {
                e.printStackTrace();
            }
        }

        return texto;

    }

    /**
     * content must be the message's own getContent result; a multipart is cast to MimeMultipart
     * and only its first text/plain part is used.
     */
    public String getPlainText(Message message, Object content) throws MessagingException, IOException {
        String result = "";
        if (message.isMimeType("text/plain")) {
            result = content.toString();
        } else if (message.isMimeType("multipart/*")) {
            result = getTextFromMultipart((MimeMultipart) content);
        }
        return result;
    }


    /**
     * True only when the chat screen is open on this message's conversation (same email, or same
     * nonzero room) and its state is TYPING.
     */
    public boolean isTyping(final Message2 genericMessage) {
        boolean result = false;
        if (ChatActivity.isChatOpen) {
            if (ChatActivity.chatEmail != null || ChatActivity.roomId != null) {
                if (ChatActivity.chatEmail.equals(genericMessage.email)
                        || (ChatActivity.roomId.equals(genericMessage.getRoomId())) && !ChatActivity.roomId.equals(0L)) {

                    result = ChatActivity.getChatState() == ChatActivity.ChatState.TYPING;
                }
            }
        }
        return result;
    }

    /**
     * Decides whether a mail body consists only of protocol lines. Auth.verify must accept the
     * token unless the address contains the domain literal checked here. A verified body with the
     * X-Mailer tag passes at once; otherwise every line must be an id line, a group line, a
     * marker, the footer, an empty line or a group event in JSON form. The body "[A] --<--"
     * followed by "[.]" passes, while any free-text line makes the result false, as does an empty
     * body.
     */
    public boolean isConfirmationMessage(String line, String value, String token, String additional_param) {


        BufferedReader bufReader = null;
        boolean confirmation;
        Boolean valid = Auth.verify(token, value, additional_param);


        if (!value.contains("@nauta.cu") && (!valid))
            return false;

        if (line.contains(" X-Mailer: SIJU") && valid) {

            return true;
        } else

            bufReader = new BufferedReader(new StringReader(line));


        confirmation = true;
        if (line.isEmpty())
            confirmation = false;

        try {
            String tmp = "";
            while (((tmp = bufReader.readLine()) != null) && (confirmation)) {

                // Accepts both "] --" and "]  --" so id lines with one or two spaces before the
                // marker both count as protocol lines.
                if (tmp.lastIndexOf("[") != -1 && ((tmp.lastIndexOf("] --") != -1) || (tmp.lastIndexOf("]  --") != -1)) && ((tmp.lastIndexOf(" -->--") != -1) || (tmp.lastIndexOf("--<--") != -1))) {
                    continue;

                } else if (tmp.lastIndexOf("{") != -1 && (tmp.lastIndexOf("} --") != -1) && (tmp.lastIndexOf(" -->--") != -1)) {
                    continue;

                } else if (
                        (tmp.lastIndexOf("[.]") != -1)
                                ||
                                ((tmp.lastIndexOf("[:]") != -1))
                                ||
                                ((tmp.lastIndexOf("Enviado desde SIJU") != -1)) || tmp.isEmpty() ||
                                ((tmp.lastIndexOf("{'code':'") != -1) && (tmp.lastIndexOf("'admin':'") != -1) && (tmp.lastIndexOf("'type':'") != -1))) {
                    continue;

                }

                confirmation = false;
            }
        } catch (IOException w) {
            return false;

        }

        return confirmation;
    }

    /**
     * Matches the exact subject "synchronization", case-sensitive; a missing subject gives false.
     */
    public boolean isSynchronizationMessage(Message message) {
        try {
            String subject = message.getSubject();
            if (subject != null && subject.equals("synchronization"))
                return true;

        } catch (MessagingException | NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the live set itself, so callers iterate it directly and see later changes.
     */
    public Set<MailView> getListeners() {
        return listeners;
    }

    /**
     * With no extra listener the shared set is returned as is; otherwise a HashSet copy with the
     * listener added, so that listener gets this one callback without being registered, and a
     * registered one is not called twice.
     */
    public Set<MailView> getListenersWith(MailView listener) {
        if (listener == null) {
            return listeners;
        }
        Set<MailView> result = new HashSet<MailView>(listeners);
        result.add(listener);
        return result;
    }

    public void addListener(MailView listener) {
        listeners.add(listener);
        registerCallback(listener);
    }

    public void removeListener(MailView listener) {
        listeners.remove(listener);
        callbackRegistry.removeListener(listener);
    }

    /**
     * Returns the id of the first record with the same Message-ID header, or -1 when the header is
     * missing, nothing matches or the header cannot be read.
     */
    public long findMessageIdByHeader(final Message message) {
        long val = -1L;
        try {


            String[] tmps = message.getHeader("Message-ID");
            if (tmps != null && tmps.length > 0) {
                List<EmailMessage> foundMessages = EmailMessage.find(EmailMessage.class, "id_content=?", tmps[0]);
                if (foundMessages.size() > 0)
                    val = foundMessages.get(0).getId();
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        }

        return val;
    }

    /**
     * Null is ignored, so addListener can pass its argument through unchecked.
     */
    public void registerCallback(MailView t_mailView) {
        if (t_mailView != null) {
            callbackRegistry.addListener(t_mailView);
        }

    }

    /**
     * Parses an incoming mail body into chat data. For accepted senders a fixed series of service
     * checks runs first, and the first match handles the mail and returns. Group events in JSON
     * form update room membership, and group chat mail is tied to its room from its code and admin
     * markers. The remaining lines are then read one by one as new messages, translations,
     * delivery confirmations or typing and online markers.
     */
    public void parseIncomingBody(UserSettings account, String content, Message message, Long mid, InternetAddress address) {
        List<Message2> addedMessages = new ArrayList<Message2>();
        BufferedReader bufReader = new BufferedReader(new StringReader(content));

        try {
            PostMailSender postMailSender = PostMailSender.getInstance(context);
            // Only accepted senders reach these service checks; the order matters, since the first
            // check that matches handles the mail and returns.
            if (AboutTheme.SenderFilter.isAcceptedSender(address.getAddress())) {
                if (postMailSender.isFilterMail(message)) {
                    postMailSender.handlePostsResult(account, message, content, true, null);
                    return;

                }

                if (postMailSender.isPostUpMail(message)) {
                    postMailSender.handleNewPostResponse(account, message, content, null);
                    return;

                }
                if (postMailSender.isCancelMail(message)) {
                    postMailSender.handleCancelResponse(account, message, content, null);
                    return;

                }

                if (postMailSender.isReportMail(message)) {
                    postMailSender.handleReportResponse(account, message, content, null);
                    return;

                }


                if (postMailSender.isAllSubscriptionsMail(message)) {
                    postMailSender.handleAllSubscriptions(account, message, content, null);
                    return;

                }


                if (postMailSender.isPostSubscriptionMail(message)) {
                    postMailSender.handlePostsResult(account, message, content, false, null);
                    return;

                }

                if (postMailSender.isSubscriptionMail(message)) {
                    postMailSender.handlePostSubscriptionResult(account, message, content, null);
                    return;

                }

                if (postMailSender.isGetAllPostsMail(message)) {
                    postMailSender.handlePostsInitializeResult(account, message, content, null);
                    return;

                }


                if (postMailSender.isCancelarMail(message)) {
                    postMailSender.handleAllSubscriptionCancelResult(account, message, content, null);
                    return;

                }

                if (isSynchronizationMessage(message)) {
                    handleSyncReply(account, message, content);

                    return;

                }
            }

            // 1 for plain text; replaced by the attachment type once one is found
            int messageType;

            // Multipart mail starts as type 2 so the attachment scan below runs; it is replaced by
            // the actual type of the attachment found.
            if (message.isMimeType("multipart/*"))
                messageType = 2;
            else
                messageType = 1;



            // Group event sent as a JSON body
            if (content.contains("'code':'") && content.contains("'admin':'")
                    && content.contains("'type':'") && account.isAllowRooms()) {
                // The JSON must carry code, admin, type and email, or getString throws
                // JSONException and the event is dropped. The sender is added to the member list
                // before the room is updated, and the local notice is saved without mailing
                // anything back. The server copy is flagged deleted whether or not parsing
                // succeeded; with rooms disallowed the mail falls through to chat parsing instead.
                try {

                    List<String> emails = new ArrayList<String>();
                    Address[] tos = message.getRecipients(Message.RecipientType.TO);
                    if (tos != null) {
                        for (Address addr : tos) {
                            emails.add((((InternetAddress) addr).toUnicodeString()).replaceAll("\"", "\\\""));

                        }
                    }
                    String room_title = message.getSubject();
                    JSONObject joo = new JSONObject(content);
                    String uniqueCode = joo.getString("code");
                    String admin = joo.getString("admin");
                    int infoType = joo.getInt("type");
                    String groupUser = joo.getString("email");

                    // Event type 0 is ignored, so a JSON body without a real event type changes no
                    // room.
                    if (uniqueCode != null && admin != null && infoType != 0) {
                        emails.add(address.getAddress());
                        ChatRoom chatRoom = updateRoomMembership(account, infoType, groupUser, uniqueCode, admin, room_title, emails);
                        if (chatRoom != null) {
                            if (!chatRoom.isAbandonate()) {
                                sendRoomInfoMessage(account, chatRoom, infoType, groupUser == null ? "" : groupUser, false, null);
                            }

                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                message.setFlag(Flags.Flag.DELETED, true);
                return;
            }

            String line;

            ChatRoom chatRoom = null;
            String file_name = "";

            // Group chat message: {code} -->-- and {{admin}} -->-- markers
            if (content.lastIndexOf("{") != -1 && content.lastIndexOf("} -->--") != -1
                    && content.lastIndexOf("}} -->--") != -1 && content.lastIndexOf("{{") != -1) {
                try {
                    String room_title = message.getSubject();
                    String uniqueCode = content.substring(content.indexOf("{") + 1, content.indexOf("} -->--"));
                    String admin = content.substring(content.indexOf("{{") + 2, content.indexOf("}} -->--"));
                    List<String> emails = new ArrayList<String>();
                    Address[] tos = message.getRecipients(Message.RecipientType.TO);
                    if (tos != null) {
                        for (Address addr : tos) {
                            emails.add((((InternetAddress) addr).toUnicodeString()).replaceAll("\"", "\\\""));
                        }
                    }

                    if (!uniqueCode.isEmpty() && !admin.isEmpty() && !room_title.isEmpty() && emails.size() > 0) {
                        // An unknown room with rooms disallowed for the account is flagged deleted
                        // on the server and not parsed further.
                        if (MainActivity.findRoomByCode(uniqueCode) == null && !account.isAllowRooms()) {
                            message.setFlag(Flags.Flag.DELETED, true);
                            return;
                        }

                        chatRoom = findOrCreateRoom(account, uniqueCode, room_title, emails, admin, address.getAddress(), false);

                        try {
                            // If this account has left the room, it mails its leave event (2351)
                            // again and drops the message, so members keep seeing that it left.
                            if (chatRoom != null && chatRoom.isAbandonate()) {
                                sendRoomNotice(account, chatRoom, 2351, account.getEmail());
                                message.setFlag(Flags.Flag.DELETED, true);
                                return;
                            }
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                    chatRoom = null;
                }
            }


            // Mail whose subject carries the translation marker updates the translated text of
            // existing messages instead of creating new ones.
            boolean   isTranslatedContent =  (message.getSubject() != null && message.getSubject().contains(TranslationLanguages.TRANSLATE_TITLE));


            InternetAddress addressMessage = address;

            // Creates or renames the sender's contact before any message from it is stored.
            saveUser(address);
            // These values collect attachment data and outcome flags across all lines; error
            // starts true so the server copy is deleted unless an incomplete attachment asks to
            // keep it.
            long orderStamp = 0L;
            String file_path = "";
            boolean re_sync = false;
            boolean error = true;
            boolean online = false;
            while ((line = bufReader.readLine()) != null) {

                try {

                    if (line.length() > 1) {
                        String message_id = "";
                        String content_final = "";
                        Long mi_time = 0L;

                        if (line.lastIndexOf(" -->--") != -1 && line.lastIndexOf("[") != -1) {


                            // Takes the text between the marker and the last "--" on the line:
                            // "[ID] -->--hola--" gives "hola", and "[ID] -->--a--b--" gives
                            // "a--b"; a line without a closing "--" after the marker keeps an
                            // empty text.
                            if (line.lastIndexOf("--") != -1 && (line.lastIndexOf("--") > (line.indexOf(" -->--") + " -->--".length()))) {
                                content_final = line.substring(line.indexOf(" -->--") + " -->--".length(), line.lastIndexOf("--"));
                            }

                            // The attachment scan repeats for every id line of a multipart mail,
                            // and when several parts are attachments the last one determines the
                            // type, size and name.
                            if (messageType != 1) {
                                //Get attachment info
                                try {
                                    Multipart multipart = (Multipart) message.getContent();
                                    int numberOfParts = multipart.getCount();
                                    for (int partCount = 0; partCount < numberOfParts; partCount++) {
                                        MimeBodyPart part = (MimeBodyPart) multipart.getBodyPart(partCount);
                                        if ("attachment".equalsIgnoreCase(part.getDisposition())) {
                                            String fileName = attachmentFileName(part.getFileName());
                                            messageType = getFileType(AttachmentIcons.getIconType(fileName));

                                            String folder = StorageUtils.getFolderByType(messageType);


                                            // Only generic files (type 14) are checked against
                                            // free space; other types are always allowed here.
                                            final boolean smallEnough = messageType != 14 || account.getFreeSpace(context) > part.getSize();


                                            // Without both storage permissions, or without room
                                            // for a file, file_path stays empty and the message is
                                            // stored below with attachmentState 2 and marked
                                            // incomplete.
                                            if (ContextCompat.checkSelfPermission(context,
                                                    android.Manifest.permission.READ_EXTERNAL_STORAGE)
                                                    == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context,
                                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                    == PackageManager.PERMISSION_GRANTED && smallEnough) {
                                                file_path = folder + File.separator + fileName;
                                                part.saveFile(file_path);
                                            }

                                            orderStamp = part.getSize();
                                            file_name = fileName;




                                        }
                                    }
                                } catch (MessagingException | IOException e) {
                                    e.printStackTrace();
                                }

                            }
                            // Handles both one and two spaces before the marker when cutting out
                            // the id.
                            if (line.contains("]  -->--")) {
                                message_id = line.substring(line.indexOf("[") + 1, line.indexOf("]  -->--"));
                            } else {
                                message_id = line.substring(line.indexOf("[") + 1, line.indexOf("] -->--"));
                            }

                            // Reads from just after "[" up to the fixed index 14, so when "["
                            // starts the line this is 13 characters; text that is not a number
                            // leaves the time at 0, and a shorter line throws and ends the whole
                            // method through the catch below.
                            String mi_pause = line.substring(line.indexOf("[") + 1, 14);
                            try {
                                mi_time = Long.parseLong(mi_pause.trim());
                            } catch (NumberFormatException ix) {

                            }
                            if (!isTranslatedContent) {


                                // An incoming message whose unique id is already stored is
                                // skipped, so a re-fetched mail does not duplicate chat entries.
                                if (Message2.find(Message2.class, "idUnique = ? AND isMe=0", message_id).size() == 0) {
                                    long roomId = 0;
                                    if (chatRoom != null)
                                        roomId = chatRoom.getId();


                                    String email = address.getAddress();
                                    // A sender in the relay domain literal that also passes the
                                    // sender filter is stored under the fixed assistant address
                                    // instead of its own.
                                    if (address.getAddress().endsWith("@relay.example"))
                                        if (AboutTheme.SenderFilter.isAcceptedSender(address.getAddress())) {
                                            email = "assistant@bot.example";
                                        }


                                    // New incoming messages start in state 3, the unread state
                                    // counted by countPending and moved to 5 by the read methods.
                                    Message2 messageMe = new Message2(0L, false, content_final, email, 3, messageType, mi_time, file_path, message_id, 0, 0, roomId, false);
                                    messageMe.setuID(mid);

                                    if (messageMe.type == 2 || messageMe.type == 6 || messageMe.type == 14) {

                                        messageMe.setAttachmentName(file_name);
                                        messageMe.setSize(orderStamp);
                                        if (file_path.isEmpty()) {
                                            messageMe.attachmentState = 2;
                                            messageMe.setIncomplete(true);
                                        } else
                                            messageMe.attachmentState = 0;
                                    } else {
                                        // Text made only of emoji becomes type 5: a single smiley
                                        // strips to an empty string, while "hi" plus a smiley
                                        // keeps its type.
                                        String content_2 = messageMe.message;
                                        String stripped = com.vdurmont.emoji.EmojiParser.removeAllEmojis(content_2);
                                        if (!content_2.isEmpty() && stripped.isEmpty())
                                            messageMe.setType(5);

                                    }

                                    onMessageSaved(account, messageMe, null, true);


                                    addedMessages.add(messageMe);

                                    // An incomplete attachment keeps the server copy (error false)
                                    // and sets the partial flag so the attachment can be fetched
                                    // later.
                                    if (messageMe.isIncomplete()) {
                                        error = false;
                                        re_sync = true;

                                    }

                                }

                            } else {
                                List<Message2> conversations = Message2.find(Message2.class, "idUnique = ? ", message_id);
                                if (conversations.size() > 0) {
                                    conversations.get(0).messageT = content_final;
                                    conversations.get(0).save();
                                    Intent intent = new Intent();

                                    intent.setAction("com.elvotra.siju.nauta.actions.update_message");
                                    intent.setPackage(context.getPackageName());

                                    intent.putExtra(AboutTheme.ExtraKeys.MESSAGE, conversations.get(0));

                                    context.sendBroadcast(intent);
                                }
                            }


                        } else if (line.lastIndexOf("--<--") != -1) {
                            // The confirmed id is taken between the last "[" and the last "]
                            // --<--" on the line.
                            String msg = line.substring(line.lastIndexOf("[") + 1, line.lastIndexOf("] --<--"));
                            Calendar anterior = Calendar.getInstance();
                            Calendar actual = Calendar.getInstance();
                            Date sentDate = message.getSentDate();
                            if (sentDate != null) {
                                anterior.setTimeInMillis(sentDate.getTime());
                            } else {
                                anterior.setTimeInMillis(0);
                            }

                            actual.setTimeInMillis(System.currentTimeMillis());

                            // The sender counts as online when the mail was sent at most 10
                            // minutes ago; sent 4 minutes ago gives 4, which passes, and a missing
                            // sent date counts from the epoch and never passes.
                            long diferencia = actual.getTime().getTime() - anterior.getTime().getTime();
                            int real_difference = (int) (diferencia / (60 * 1000));


                            if (real_difference <= 10) {
                                online = true;

                            }

                            sendConfirmations(Collections.singletonList(msg));
                        }
                    }

                } catch (Exception e) {
                    return;
                }


            }

            // Runs after every line is read: unless an attachment was incomplete the server copy
            // is flagged deleted, and the partial flag asks for a later fetch otherwise.
            if (error)
                message.setFlag(Flags.Flag.DELETED, true);
            if (re_sync)
                message.setFlags(MailMonitorService.downloadedPartialFlag, true);


            Calendar t_before = Calendar.getInstance();
            Calendar t_two = Calendar.getInstance();

            t_before.setTimeInMillis(message.getSentDate().getTime());
            t_two.setTimeInMillis(System.currentTimeMillis());

            AppLogger.log(t_before.getTime().toString());
            AppLogger.log(t_two.getTime().toString());
            long diff = t_two.getTime().getTime() - t_before.getTime().getTime();
            long diffMinutes = diff / (60 * 1000);
            boolean isTyping = false;
            // The typing marker counts only in mail sent at most 10 minutes ago; when it counts,
            // the typing broadcast returns before the online broadcast, so typing takes
            // precedence.
            if (diffMinutes <= 10) {
                if (content.lastIndexOf("[:]") != -1)
                    isTyping = true;
            }

            if (isTyping) {
                new EventBroadcastReceiver().sendTypingStatus(context, addressMessage.getAddress());
                return;
            }

            if (online) {
                new EventBroadcastReceiver().sendOnlineStatus(context, addressMessage.getAddress());
            }
        } catch (IOException | MessagingException mx) {
            mx.printStackTrace();
        }
    }

    /**
     * Reads the JSON array of contacts between "] -->--" and the last "]--" in a synchronization
     * reply. For content "[ID] -->--[{...}]--" the start moves 7 characters past the marker to the
     * array's "[", and end + 1 keeps its closing "]". New contacts give a notification plus a
     * summary chat message; no new contacts gives an "already synced" chat message. The server
     * copy is flagged deleted unless an exception escapes.
     */
    public void handleSyncReply(UserSettings account, Message message, String content) {
        try {
            int start = content.indexOf("] -->--");
            int end = content.lastIndexOf("]--");
            if (start != -1 && end != -1 && end > start) {
                start += 7;
                String json = content.substring(start, end + 1);
                if (json.isEmpty()) {
                    return;
                }
                try {
                    GsonBuilder builder = new GsonBuilder();
                    // The custom adapter is used for every Boolean field while mapping the JSON
                    // into ContactDto objects.
                    builder.registerTypeAdapter(Boolean.class, new BooleanDeserializer());
                    Gson gson = builder.create();
                    JSONArray array = new JSONArray(json);
                    // An empty array adds nothing and posts no chat message, but the mail is still
                    // flagged deleted below.
                    if (array.length() > 0) {
                        List<ContactDto> received = Arrays.asList(gson.fromJson(array.toString(), ContactDto[].class));
                        List<Contact> synced = FriendStore.newInstance(context).saveNewContacts(received);
                        if (synced.size() > 0) {
                            notifications.showNewFriends(account, synced);
                            Long mi_time = System.currentTimeMillis();
                            onMessageSaved(account, new Message2(0L, false, NotificationHelper2.buildFriendsSummary(synced),
                                    "assistant@bot.example", 3, 1, mi_time, "", MainActivity.generateMessageId(mi_time, account.getEmail()), 1, 0, 0L,
                                    false), null, false);
                        } else {
                            Long mi_time = System.currentTimeMillis();
                            onMessageSaved(account, new Message2(0L, false,
                                    "Tus contactos est\u00e1n sincronizados", "assistant@bot.example", 3, 1, mi_time, "",
                                    MainActivity.generateMessageId(mi_time, account.getEmail()), 1, 0, 0L, false), null, true);
                        }
                    }
                } catch (JSONException | JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
            message.setFlag(Flags.Flag.DELETED, true);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the first top-level part marked as an attachment, or null when the content is not a
     * multipart or has none; parts inside nested multiparts are not searched.
     */
    public MimeBodyPart findAttachmentPart(final Message message) throws MessagingException, IOException {

        if ((message.getContent() instanceof Multipart)) {
            Multipart multipart = (Multipart) message.getContent();

            int numberOfParts = multipart.getCount();
            for (int partCount = 0; partCount < numberOfParts; partCount++) {
                MimeBodyPart part = (MimeBodyPart) multipart.getBodyPart(partCount);
                if ("attachment".equalsIgnoreCase(part.getDisposition())) {
                    return part;
                }

            }
        }

        return null;
    }

    /**
     * Same scan as findAttachmentPart, but returns the raw file name as sent, directory parts
     * included, or "" when there is none.
     */
    public String getAttachmentFileName(final Message message) throws MessagingException, IOException {
        if (message.getContent() instanceof Multipart) {
            Multipart multipart = (Multipart) message.getContent();
            int numberOfParts = multipart.getCount();
            for (int partCount = 0; partCount < numberOfParts; partCount++) {
                MimeBodyPart part = (MimeBodyPart) multipart.getBodyPart(partCount);
                if ("attachment".equalsIgnoreCase(part.getDisposition())) {
                    return part.getFileName();
                }
            }
        }
        return "";
    }



    /**
     * A new sender becomes a contact named by its personal name, which may be null; an existing
     * contact is renamed and saved only when the mail carries a non-empty personal name, otherwise
     * it is left unchanged.
     */
    public void saveUser(InternetAddress address) {
        Contact user = Contact.getUserByEmail(address.getAddress());
        if (user == null)
            user = new Contact(0L, address.getPersonal(), "", address.getAddress(), true, false);
        else {
            if (address.getPersonal() != null && !address.getPersonal().isEmpty())
                user.name = address.getPersonal();
            else return;
        }

        user.save();


    }

    /**
     * Deletes the body file first, then the record's part rows and the record itself through
     * deleteMessageById.
     */
    void deleteAttachmentFile(long mid, File path) {

        deleteFile(path);


        deleteMessageById(mid);
    }



    /**
     * Writes the raw message, headers included, into the emails folder under fileName, replacing a
     * file of the same name. The path is returned even when writing failed, so callers must cope
     * with a missing or partial file.
     */
    protected String saveToFile(Message content, String fileName) {
        String path = StorageUtils.getEmailsFolder(context);
        File dirFile = new File(path);
        File emailFile = new File(dirFile, fileName);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(emailFile);
            try {
                content.writeTo(fileOutputStream);
            } finally {
                fileOutputStream.close();
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return emailFile.getAbsolutePath();
    }

    /**
     * Builds an unsaved EmailMessage from a message's headers, with every flag false, no body path
     * and an empty attachment list. The sender field comes from the caller's fromList, which is
     * sorted in place, not from the message's From header. Non-MIME messages are rejected with an
     * Error.
     */
    public EmailMessage buildMessageRecord(final long uid, final Message message, Object contentObj, List<String> fromList, String previewText) throws MessagingException {

        if (!(message instanceof MimeMessage)) {
            throw new Error("LocalStore can only store Messages that extend MimeMessage");
        }

        String content_id = null;
        String[] tmp_emails;
        tmp_emails = message.getHeader("Message-ID");
        if (tmp_emails != null && tmp_emails.length > 0) {
            content_id = tmp_emails[0];
        }

        List<String> initialFrom = new ArrayList<>();
        Address[] froms = message.getFrom();
        if (froms != null && froms.length > 0) {
            for (Address addr : froms) {
                initialFrom.add((((InternetAddress) addr).toUnicodeString()).replaceAll("\"", "\\\""));

            }
        }

        List<String> initialTo = new ArrayList<>();
        Address[] tos = message.getRecipients(Message.RecipientType.TO);
        if (tos != null && tos.length > 0) {
            for (Address addr : tos) {
                initialTo.add((((InternetAddress) addr).toUnicodeString()).replaceAll("\"", "\\\""));


            }
        }

        ArrayList<String> initialCc = new ArrayList<>();
        Address[] ccs = message.getRecipients(Message.RecipientType.CC);
        if (ccs != null) {
            for (Address addr : ccs) {
                initialCc.add((((InternetAddress) addr).toUnicodeString()).replaceAll("\"", "\\\""));
            }
        }

        List<String> initialBcc = new ArrayList<>();
        Address[] bccs = message.getRecipients(Message.RecipientType.BCC);
        if (bccs != null) {
            for (Address addr : bccs) {
                initialBcc.add((((InternetAddress) addr).toUnicodeString()).replaceAll("\"", "\\\""));
            }
        }


        long initialSendDate = 0L;
        Date tmpSendDate = message.getSentDate();
        if (tmpSendDate != null) {
            initialSendDate = tmpSendDate.getTime();
        }

        String subject = message.getSubject();

        Collections.sort(fromList);

        String initial_from = TextUtils.join(",", fromList);
        Collections.sort(initialTo);

        String initial_to = TextUtils.join(",", initialTo);
        Collections.sort(initialCc);

        String initial_cc = TextUtils.join(",", initialCc);
        Collections.sort(initialBcc);
        String initial_bcc = TextUtils.join(",", initialBcc);
        int message_size = message.getSize();
        EmailMessage newMessage = new EmailMessage(initial_from, subject, initialSendDate, uid, 0, "", initial_to, initial_cc, initial_bcc, message_size);

        newMessage.isMessageIncomplete = true;

        newMessage.setId_content(content_id);
        newMessage.setAnswered(false);
        newMessage.setDeleted(false);
        newMessage.setDraft(false);
        newMessage.setSeen(false);
        newMessage.setmPreviewText(previewText);
        newMessage.setFlagged(false);
        newMessage.setRecent(false);
        newMessage.extraAttachments = new ArrayList<AttachmentViewInfo>();


        return newMessage;

    }

    /**
     * An id of 0 counts as missing like an unknown id; a non-numeric mid throws
     * NumberFormatException before the lookup.
     */
    public EmailMessage findMessageOrThrow(UserSettings account, String entityId, String mid) {
        EmailMessage t_item = EmailMessage.findById(EmailMessage.class, Long.valueOf(mid));
        if (t_item == null || t_item.getId() == 0)
            throw new IllegalArgumentException("Mensaje no encontrado");

        return t_item;
    }

    /**
     * Applies a membership event to the room with this code, creating it from the given name,
     * admin and emails when it is unknown. Event 2354 confirms a listed member, 2350 adds a
     * member, and 2351 removes one from both lists, marking the room abandoned when the member is
     * this account. The account's own email is then removed from both lists, the room is saved and
     * an edit broadcast is sent. A room marked deleted returns null and is not changed.
     */
    public ChatRoom updateRoomMembership(UserSettings userSettings, int eventType, String reference, String uniqueCode, String admin, String name, List<String> emails) {


        ChatRoom chatRoom = findRoomByCode(uniqueCode);
        if (chatRoom == null) {
            chatRoom = new ChatRoom(name, "", "",
                    uniqueCode, admin);
            chatRoom.setEmails(emails);
            chatRoom.save();
        }

        if (chatRoom.isSet_deleted())
            return null;

        List<String> roomEmails = chatRoom.getEmails();
        List<String> roomEmailsConfirmed = chatRoom.getEmailsConfirmed();
        switch (eventType) {

            case 2354: {

                // Only a listed member can be confirmed, so an acceptance from an address outside
                // the room is ignored.
                if (roomEmails.contains(reference)) {
                    if (!roomEmailsConfirmed.contains(reference)) {
                        roomEmailsConfirmed.add(reference);
                    }

                }


                break;
            }
            case 2350: {

                if (!roomEmails.contains(reference)) {
                    roomEmails.add(reference);
                }


                break;
            }
            case 2351: {

                if (roomEmails.contains(reference)) {
                    roomEmails.remove(reference);
                    if (roomEmailsConfirmed.contains(reference)) {
                        roomEmailsConfirmed.remove(reference);
                    }
                }
                if (userSettings.getEmail().equals(reference)) {
                    chatRoom.setAbandonate(true);
                    chatRoom.save();
                }

                break;
            }


            default:
                break;

        }

        // Removing the own address on every event keeps the member lists limited to other people,
        // so group mail is not sent back to this account.
        if (roomEmails.contains(userSettings.getEmail()))
            roomEmails.remove(userSettings.getEmail());

        if (roomEmailsConfirmed.contains(userSettings.getEmail()))
            roomEmailsConfirmed.remove(userSettings.getEmail());

        chatRoom.setEmails(roomEmails);
        chatRoom.setEmailsConfirmed(roomEmailsConfirmed);


        chatRoom.save();

        new EventBroadcastReceiver().sendEditGroup(context,chatRoom.getId(), 5);
        return chatRoom;

    }

    /**
     * Sets flags on all inbox messages that lack the review flag and are not deleted: the review
     * flag when seen is true, DELETED when deleted is true. While offline the task throws
     * TryAgainLaterException so the worker retries it every 30 seconds. Errors go to listeners as
     * warnings, and success ends with a zero-range progress callback.
     */
    public void markAllInbox(final UserSettings userSettings, boolean seen, boolean deleted, MailView listener) {
        enqueueNotUrgent("markAllMessagesInInbox", listener, new Runnable() {
            @Override
            public void run() {
                if (!NetworkUtils.isNetworkConnected(context)) {
                    throw new TryAgainLaterException();
                }
                Store store = null;
                try {
                    Session session = Session.getInstance(userSettings.getImapProperties(), null);
                    store = session.getStore(AppPreferences.prt());
                    store.connect(userSettings.getEmail(), userSettings.getPassword());


                    Folder folder = store.getFolder(MainActivity.IB());

                    try {
                        folder.open(Folder.READ_WRITE);

                        // Filter messages
                        Flags flagSeen = new Flags(MailMonitorService.reviewFlag);
                        FlagTerm unseenFlag = new FlagTerm(flagSeen, false);

                        Flags flagDeleted = new Flags(Flags.Flag.DELETED);
                        FlagTerm unDeleteFlag = new FlagTerm(flagDeleted, false);


                        // The two FlagTerms are combined with AndTerm, so only messages with
                        // neither the review flag nor DELETED are changed.
                        Message messages[] = folder.search(new AndTerm(unseenFlag, unDeleteFlag), folder.getMessages());

                        for (Message mail : messages) {
                            if (seen)
                                mail.setFlags(MailMonitorService.reviewFlag, true);
                            if (deleted)
                                mail.setFlag(Flags.Flag.DELETED, true);


                        }

                        // close(true) expunges, so messages flagged DELETED above are removed from
                        // the server here.
                        folder.close(true);

                        store.close();

                    } catch (MessagingException e) {
                        e.printStackTrace();

                        for (MailView l : getListenersWith(listener)) {
                            l.logWarningDetail(userSettings, "0", e.getMessage());
                        }

                        return;
                    }
                } catch (MessagingException e) {

                    for (MailView l : getListenersWith(listener)) {
                        l.logWarningDetail(userSettings, "0", e.getMessage());
                    }

                    return;
                }

                for (MailView l : getListenersWith(listener)) {
                    l.logVerboseRange(userSettings, "0", 0, 0);
                }
            }
        });
    }

    /**
     * Stores a message as a draft and returns it rebuilt from the local record. When syncId names
     * an existing record, that record's Message-ID is copied onto the message first, so
     * saveIncomingMessage replaces the old record instead of adding a second one. Any
     * MessagingException gives null.
     */
    public Message refreshMessage(final UserSettings account, Message oldValue, final long syncId, final boolean isStarred) {

        Message resulted = null;

        try {
            if (syncId != 0L) {
                EmailMessage tmpItem = EmailMessage.findById(EmailMessage.class, Long.valueOf(syncId));
                if (tmpItem != null) {
                    setMessageId(oldValue, tmpItem.getId_content());
                }
            }

            EmailMessage newValue = saveIncomingMessage(account, 0L, 4, oldValue, false);
            EmailMessage localEmail = EmailMessage.findById(EmailMessage.class, newValue.getId());
            resulted = localEmail.getMessage();
        } catch (MessagingException e) {
        }

        return resulted;

    }

    /**
     * Queue entry ordered by urgency, then by sequence number: an urgent task with sequence 7 runs
     * before a non-urgent one with sequence 2, and among non-urgent tasks 2 and 7 the comparison
     * gives 2 - 7 = -5, so 2 runs first.
     */
    private static class PrioritizedTask implements Comparable {
        public Runnable task;
        public MailView listener;
        public String tag;
        boolean urgent;
        /**
         * Drawn when the task is built, so a task re-queued after TryAgainLaterException keeps its
         * original place among tasks of the same urgency.
         */
        int sequence = MessagingController.idSequence.getAndIncrement();

        // Urgent tasks come first, otherwise tasks keep their submission order
        public int comparePriority(PrioritizedTask other) {
            if (other.urgent && !urgent) {
                return 1;
            }
            if (!other.urgent && urgent) {
                return -1;
            }
            return sequence - other.sequence;
        }

        /**
         * The queue holds only PrioritizedTask objects; any other argument would throw
         * ClassCastException.
         */
        @Override
        public int compareTo(Object o) {
            return comparePriority((PrioritizedTask) o);
        }
    }

}
