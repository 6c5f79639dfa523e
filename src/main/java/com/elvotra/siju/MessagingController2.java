/*
 * Stores incoming javax.mail messages on the device and runs paged mailbox queries off the UI
 * thread. It is a lazily created singleton. receiveMessage hands a message to storeMessage, which
 * replaces any record with the same Message-ID, writes the raw message to a file, extracts a
 * preview, saves an EmailMessage row and adds one EmailPart row per attachment. loadMessages
 * builds an SQL query and wraps it in a task. A single worker thread takes tasks from a priority
 * queue, urgent tasks first and then in creation order. Each task reports to the shared listeners
 * plus an optional per-call listener.
 */
package com.elvotra.siju;

import android.content.Context;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;

import com.elvotra.siju.nauta.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Flags.Flag;
import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

/**
 * Its one constructor starts a background worker thread, so it should be obtained through
 * getInstance rather than created per use.
 */
public class MessagingController2 {
    /**
     * Static counter that gives each QueuedTask its creation number, used as the
     * first-in-first-out tiebreak between tasks of equal urgency.
     */
    private static AtomicInteger sequence = new AtomicInteger(0);
    /**
     * Singleton slot, filled lazily inside the synchronized getInstance.
     */
    private static MessagingController2 inst;
    private final Context context;
    private final NotificationHelper notifications;
    private final FriendStore contacts;
    /**
     * The only consumer of the queue, so queued tasks run one at a time.
     */
    private final Thread worker;
    /**
     * Copy-on-write set, so callbacks can iterate it while other threads add or remove listeners
     * without a ConcurrentModificationException.
     */
    private final Set<MessagingListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Ordered by QueuedTask.compareTo: urgent tasks first, then lower sequence numbers.
     */
    private final BlockingQueue<QueuedTask> queue = new PriorityBlockingQueue<>();
    private final ConcurrentHashMap<Long, AtomicInteger> counters = new ConcurrentHashMap();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private MailView pendingSync = null;
    /**
     * Volatile so the worker loop sees a change made on another thread; the loop exits once it
     * reads true.
     */
    private volatile boolean stopped = false;

    MessagingController2(Context context, NotificationHelper notifications, FriendStore contacts) {
        this.context = context;
        this.notifications = notifications;
        this.contacts = contacts;

        // The thread starts before the constructor returns, so a task enqueued right after
        // construction is picked up.
        this.worker = new Thread(new Runnable() {
            public void run() {
                MessagingController2.this.processQueue();
            }
        });
        this.worker.setName("MessagingController");
        this.worker.start();
    }

    /**
     * Requires a MimeMessage and throws Error otherwise. Any stored record with the same
     * Message-ID is deleted first, together with its body file and part rows, so storing the same
     * message twice leaves one row. The raw message is written to disk, a text preview and part
     * count are taken, and the row is saved. Attachment rows are then added when there are parts.
     */
    private EmailMessage storeMessage(UserSettings account, long folderId, int folder, Message message, boolean incomplete) throws MessagingException {
        if (!(message instanceof MimeMessage)) {
            throw new Error("LocalStore can only store Messages that extend MimeMessage");
        } else {
            String messageId = null;
            EmailMessage localMessage = null;
            // Only the first Message-ID header is used; with no such header messageId stays null.
            String[] messageIdHeader = message.getHeader("Message-ID");
            if (messageIdHeader != null && messageIdHeader.length > 0) {
                messageId = messageIdHeader[0];
            }
            // The same query runs twice, once to test for a match and once to take the first row.
            if (EmailMessage.find(EmailMessage.class, "id_content=?", messageId).size() > 0) {
                localMessage = EmailMessage.find(EmailMessage.class, "id_content=?", messageId).get(0);
            }
            if (localMessage != null) {
                this.deleteMessageAndFile(localMessage.getId(), localMessage.getBody());
            }
            List<String> from = new ArrayList();

            // Every address is cast to InternetAddress; any other Address subtype would throw
            // ClassCastException.
            Address[] toAddress = message.getFrom();
            String arrTo;
            String chain;
            if (toAddress != null) {
                for (Address address : toAddress) {
                    InternetAddress iAddress = (InternetAddress) address;
                    arrTo = iAddress.toUnicodeString();
                    arrTo = arrTo.replaceAll("\"", "\\\"");
                    from.add(arrTo);
                }
            }

            List<String> to = new ArrayList();

            // getRecipients returns null when the header is absent, hence the null checks on each
            // list.
            toAddress = message.getRecipients(Message.RecipientType.TO);
            if (toAddress != null) {
                for (Address address : toAddress) {
                    InternetAddress iAddress = (InternetAddress) address;
                    arrTo = iAddress.toUnicodeString();
                    chain = arrTo.replaceAll("\"", "\\\"");
                    to.add(chain);
                }
            }

            ArrayList cc = new ArrayList();

            InternetAddress arrCc;
            toAddress = message.getRecipients(Message.RecipientType.CC);
            if (toAddress != null) {
                for (Address address : toAddress) {
                    arrCc = (InternetAddress) address;
                    chain = arrCc.toUnicodeString();
                    arrTo = chain.replaceAll("\"", "\\\"");
                    cc.add(arrTo);
                }
            }

            List<String> bcc = new ArrayList();
            toAddress = message.getRecipients(Message.RecipientType.BCC);
            if (toAddress != null) {
                for (Address address : toAddress) {
                    arrCc = (InternetAddress) address;
                    chain = arrCc.toUnicodeString();
                    arrTo = chain.replaceAll("\"", "\\\"");
                    bcc.add(arrTo);
                }
            }

            // With no Date header, sent stays 0; that value feeds both the file name and the
            // stored record.
            Date sentDate = message.getSentDate();
            long sent = 0L;
            if (sentDate != null) {
                sent = sentDate.getTime();
            }

            String subject = message.getSubject();
            Flags flags = message.getFlags();
            StringBuffer flagList = new StringBuffer();
            // Only system flags are examined; user-defined flags are not stored.
            Flag[] flagsSet = flags.getSystemFlags();
            boolean answered = false;
            boolean deleted = false;
            boolean draft = false;
            boolean flagged = false;
            boolean recent = false;
            boolean seen = false;

            boolean noSave = true;
            for (int a = 0; a < flagsSet.length; ++a) {
                Flag flag = flagsSet[a];
                if (flag == Flag.ANSWERED) {
                    answered = true;
                } else if (flag == Flag.DELETED) {
                    deleted = true;
                } else if (flag == Flag.DRAFT) {
                    draft = true;
                } else if (flag == Flag.FLAGGED) {
                    flagged = true;
                } else if (flag == Flag.RECENT) {
                    recent = true;
                } else if (flag != Flag.SEEN) {
                    continue;
                } else {
                    seen = true;
                }
                if (noSave) {
                    noSave = false;
                }
            }

            // Messages stored in folder 4 are always marked as drafts
            if (folder == 4) {
                draft = true;
            }
            // The file name comes from the sent time and the first From address, or an empty
            // string when the message has no From address.
            String emailFileName = MainActivity.generateMessageId(sent, from.isEmpty() ? "" : from.get(0));
            //Write Message To Email File
            String body = saveMessageFile(message, emailFileName);
            String previewText = "";
            try {
                // the mail library may raise an undeclared IOException here
                if (false) {
                    throw (IOException) null;
                }
                // If extraction throws, the preview stays an empty string and storing continues.
                previewText = getBodyText(message);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // This count decides below whether attachment rows are written.
            int totalAttachments = MessagePartCounter.getInstance().countParts(message);

            // Save the results
            Collections.sort(from);
            String fromList = TextUtils.join(",", from);
            Collections.sort(to);
            String toList = TextUtils.join(",", to);
            Collections.sort(cc);
            String ccList = TextUtils.join(",", cc);
            Collections.sort(bcc);
            String bccList = TextUtils.join(",", bcc);
            // javax.mail reports -1 when the size cannot be determined, and that value is stored
            // as is.
            int size = message.getSize();

            EmailMessage saveMessage = new EmailMessage(fromList, subject, sent, folderId, 0, body, toList, ccList, bccList, size);
            localMessage = saveMessage;

            localMessage.isMessageIncomplete = incomplete;
            localMessage.folder = folder;
            localMessage.setId_content(messageId);
            localMessage.setAnswered(answered);
            localMessage.setDeleted(deleted);
            localMessage.setDraft(draft);
            localMessage.setSeen(seen);
            localMessage.setmPreviewText(previewText);

            localMessage.setFlagged(flagged);
            localMessage.setRecent(recent);
            localMessage.setAttachmentCant(totalAttachments);
            // Saved before the attachment rows, because each of them takes localMessage.getId() as
            // its parent id.
            localMessage.save();
            //Save Attachments
            if(totalAttachments > 0) {
                try {
                    // the mail library may raise an undeclared IOException here
                    if (false) {
                        throw (IOException) null;
                    }
                    List<AttachmentViewInfo> attachments = getAttachments(message, true);
                    saveAttachments(localMessage, attachments);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return localMessage;
        }
    }

    /**
     * Synchronized, so concurrent first calls create only one instance. The controller keeps the
     * application context, but FriendStore receives the context passed in.
     */
    public static synchronized MessagingController2 getInstance(Context context) {
        if (inst == null) {
            Context appContext = context.getApplicationContext();
            NotificationHelper notifications = NotificationHelper.obtain(appContext);
            FriendStore contacts = FriendStore.newInstance(context);
            inst = new MessagingController2(appContext, notifications, contacts);
        }

        return inst;
    }

    /**
     * A null part yields null; otherwise AttachmentFactory decides what view info to build.
     */
    public static AttachmentViewInfo toAttachment(MimeBodyPart part, boolean buildViewOnly) throws MessagingException {
        if (part == null) {
            return null;
        } else {
            AttachmentFactory attachmentFactory = AttachmentFactory.getInstance();
            return attachmentFactory.create(part, buildViewOnly);
        }
    }

    /**
     * Walks the parts found by MessageParts.getParts, casting each to MimeBodyPart. Null results
     * are dropped, so the list can be shorter than the number of parts found.
     */
    public static List<AttachmentViewInfo> getAttachments(Message message, boolean buildViewOnly) throws MessagingException {
        List<AttachmentViewInfo> attachments = new ArrayList();
        List<Part> searchResult = MessageParts.getParts(message);
        for (int i = 0; i < searchResult.size(); ++i) {
            AttachmentViewInfo attachment = toAttachment((MimeBodyPart) searchResult.get(i), buildViewOnly);
            if (attachment != null) {
                attachments.add(attachment);
            }
        }
        return attachments;
    }


    /**
     * Child EmailPart rows whose root column equals the id are removed before the message row
     * itself.
     */
    private void deleteMessage(long id) {
        for (EmailPart part : EmailPart.find(EmailPart.class, "root=?", String.valueOf(id))) {
            part.delete();
        }
        EmailMessage msg = EmailMessage.findById(EmailMessage.class, id);
        msg.delete();
    }

    /**
     * Failure to delete, whether a false return or an exception, is ignored.
     */
    private void deleteFile(File f) {
        if (f != null) {
            try {
                f.delete();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Enqueues at normal, non-urgent priority.
     */
    private void enqueue(String tag, MessagingListener listener, Runnable runnable) {
        this.enqueueTask(this.queue, tag, listener, runnable, false);
    }

    /**
     * If put is interrupted, it waits 200 ms and retries, up to 10 attempts in total (about 2 s of
     * sleeping). After the tenth interrupted attempt it throws Error wrapping the last
     * InterruptedException.
     */
    private void enqueueTask(BlockingQueue<QueuedTask> queue, String tag, MessagingListener listener, Runnable runnable, boolean urgent) {
        InterruptedException exception = null;
        for (int count = 10; count > 0; --count) {
            try {
                QueuedTask task = new QueuedTask();
                task.listener = listener;
                task.task = runnable;
                task.tag = tag;
                task.urgent = urgent;
                queue.put(task);
                return;
            } catch (InterruptedException e) {
                exception = e;
                SystemClock.sleep(200L);
            }
        }
        throw new Error(exception);
    }


    /**
     * Worker loop running at Android background priority (10). It blocks in take until a task
     * arrives and runs tasks one after another until stopped is set.
     */
    private void processQueue() {
        android.os.Process.setThreadPriority(10);
        while (!this.stopped) {
            try {
                final QueuedTask task = this.queue.take();
                if (task != null) {
                    String tag = task.tag;

                    try {
                        task.task.run();
                    } catch (TryAgainLaterException e) {
                        Thread t = new Thread() {
                            public void run() {
                                try {
                                    sleep(30000L);
                                    queue.put(task);
                                } catch (InterruptedException e) {
                                }
                            }
                        };
                        t.start();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * A single-part String body is returned directly, and HTML is turned into plain text by
     * Html.fromHtml. For a multipart, the first body part whose content is a String is used, e.g.
     * text/plain before text/html in an alternative. Other content, or no String part, gives an
     * empty string.
     */
    public String getBodyText(Message mMessage) throws FolderClosedException, MessageRemovedException, MessagingException, IOException {
        String bodyText = "";
        Object part = mMessage.getContent();
        String mimeType = mMessage.getContentType();
        if (part instanceof String) {
            bodyText = part.toString();
            // contains is used because the content type may carry parameters such as a charset
            // after the type.
            if (mimeType.contains("text/html")) {
                bodyText = Html.fromHtml(bodyText).toString();
            }
        } else if (part instanceof Multipart) {
            Multipart multiPart = (Multipart) part;
            try {
                // the mail library may raise an undeclared IOException here
                if (false) {
                    throw (IOException) null;
                }
                int count = multiPart.getCount();
                for (int i = 0; i < count; i++) {
                    // Every body part is cast to MimeBodyPart, and parts whose content is not a
                    // String, such as nested multiparts, are skipped.
                    Object content = ((MimeBodyPart) multiPart.getBodyPart(i)).getContent();
                    if (content instanceof String) {
                        bodyText = content.toString();
                        if (multiPart.getBodyPart(i).isMimeType("text/html")) {
                            bodyText = Html.fromHtml(bodyText).toString();
                        }
                        break;
                    }
                }
            } catch (MessagingException | IOException ex) {
                ex.printStackTrace();
            }
        }
        return bodyText;
    }

    /**
     * Writes the whole message in its raw MIME form into the emails folder under msgId. A file
     * with the same name is truncated and overwritten.
     */
    protected String saveMessageFile(Message message, String msgId) {
        File writeFile;
        File emailsFolder = new File(StorageUtils.getEmailsFolder(context));
        writeFile = new File(emailsFolder, msgId);
        try {
            // the mail library may raise an undeclared MessagingException here
            if (false) {
                throw (MessagingException) null;
            }
            // try-with-resources closes the stream even when writeTo fails.
            try (FileOutputStream fos = new FileOutputStream(writeFile)) {
                message.writeTo(fos);
            }
        } catch (MessagingException | IOException ex) {
            ex.printStackTrace();
        }
        return writeFile.getAbsolutePath();
    }

    /**
     * With null it returns the live shared set. Otherwise it returns a copy plus the given
     * listener, so a per-call listener is notified without being registered.
     */
    public Set<MessagingListener> getListeners(MessagingListener listener) {
        if (listener == null) {
            return this.listeners;
        } else {
            Set<MessagingListener> listeners = new HashSet(this.listeners);
            listeners.add(listener);
            return listeners;
        }
    }

    /**
     * The body file is removed before the database rows.
     */
    void deleteMessageAndFile(long id, File body) {
        deleteFile(body);
        deleteMessage(id);
    }

    /**
     * loadMessages calls onStart, then onComplete, then onLoaded; if an exception is thrown at any
     * point, it calls onError.
     */
    public interface MessagingListener {
        void onStart(UserSettings account);

        void onError(UserSettings account, Exception e);

        void onLoaded(UserSettings account, List<EmailMessage> messages);

        void onComplete(UserSettings account);
    }

    /**
     * Adds one EmailPart row per attachment, with displayName used for both name fields and the
     * message id as parent. Attachment bytes are not written here.
     */
    public void saveAttachments(EmailMessage emailMessage, List<AttachmentViewInfo> Attachments) {
        for (int i = 0; i < Attachments.size(); i++) {
            AttachmentViewInfo attachment = Attachments.get(i);
            String fileName = attachment.displayName;
            String mimeType = attachment.mimeType;
            EmailPart emailPart = new EmailPart(0, mimeType, fileName,
                    fileName, "", "", attachment.size, emailMessage.getId());
            emailPart.save();
        }
    }

    /**
     * Runs on the worker thread and returns up to 10 rows, newest id first. A lastMessageId of 0
     * requests the first page; otherwise only ids below it are returned. For example, a page
     * ending at id 57 makes the next query use "id< 57". A non-empty key is matched as a substring
     * of subject, fromAddress or recipient_to.
     */
    public void loadMessages(final UserSettings account, final String key, final int folderType,
                             final long lastMessageId, final boolean deleted, final MessagingListener listener) {
        enqueue( "loadingEmails", listener, new Runnable() {
            @Override
            public void run() {
                try {
                    List<EmailMessage> messages = new ArrayList();
                    for (MessagingListener l : getListeners(listener))
                        l.onStart(account);
                    // quotes are doubled so the search key stays inside the SQL string literal
                    String escapedKey = key.replace("'", "''");
                    String sqlQuery = "";
                    switch (folderType) {
                        // Selects rows in folder 2, 3 or 6 that are not deleted.
                        case R.id.btn_send:
                            if (lastMessageId == 0) {
                                if (key.isEmpty())
                                    sqlQuery = "select * from Email where (folder = '2'or folder ='3' or folder ='6') and Deleted = 0 order by id desc LIMIT 10";
                                else
                                    sqlQuery = "select * from Email where (subject like '%" + escapedKey + "%' or fromAddress like '%" + escapedKey + "%' or recipient_to like '%" + escapedKey + "%') and (folder = '" + 2 + "'or folder ='" + 3 + "' or folder ='" + 6 + "') and Deleted = 0 order by id desc LIMIT 10";

                            } else {
                                if (key.isEmpty())
                                    sqlQuery = "select * from Email where (folder = '2'or folder ='3' or folder ='6') and id< " + lastMessageId + " and Deleted = 0 order by id desc LIMIT 10";
                                else {
                                    sqlQuery = "select * from Email where ((subject like '%" + escapedKey + "%' or fromAddress like '%" + escapedKey + "%' or recipient_to like '%" + escapedKey + "%') and (folder = '" + 2 + "'or folder ='" + 3 + "' or folder ='" + 6 + "') and id< " + lastMessageId + ") and Deleted = 0 order by id desc LIMIT 10";
                                }
                            }
                            break;
                        // Selects rows by the Draft flag, whatever their folder.
                        case R.id.btn_draft:
                            if (lastMessageId == 0) {
                                if (key.isEmpty())
                                    sqlQuery = "select * from Email where Draft = 1 and Deleted = 0 order by id desc LIMIT 10";
                                else
                                    sqlQuery = "select * from Email where (subject like '%" + escapedKey + "%' or fromAddress like '%" + escapedKey + "%' or recipient_to like '%" + escapedKey + "%') and Draft = 1 and Deleted = 0 order by id desc LIMIT 10";
                            } else {
                                if (key.isEmpty())
                                    sqlQuery = "select * from Email where Draft = 1 and Deleted = 0 and id< " + lastMessageId + " order by id desc LIMIT 10";
                                else {
                                    sqlQuery = "select * from Email where (subject like '%" + escapedKey + "%' or fromAddress like '%" + escapedKey + "%' or recipient_to like '%" + escapedKey + "%') and id< " + lastMessageId + " and Draft = 1 and Deleted = 0 order by id desc LIMIT 10";
                                }
                            }
                            break;
                        // Selects only by Deleted = 1, across all folders.
                        case R.id.btn_trash:
                            if (lastMessageId == 0) {
                                if (key.isEmpty())
                                    sqlQuery = "select * from Email where Deleted = 1 order by id desc LIMIT 10";
                                else
                                    sqlQuery = "select * from Email where (subject like '%" + escapedKey + "%' or fromAddress like '%" + escapedKey + "%' or recipient_to like '%" + escapedKey + "%') and Deleted = 1 order by id desc LIMIT 10";
                            } else {
                                if (key.isEmpty())
                                    sqlQuery = "select * from Email where Deleted = 1 and id< " + lastMessageId + " order by id desc LIMIT 10";
                                else {
                                    sqlQuery = "select * from Email where (subject like '%" + escapedKey + "%' or fromAddress like '%" + escapedKey + "%' or recipient_to like '%" + escapedKey + "%') and id< " + lastMessageId + " and Deleted = 1 order by id desc LIMIT 10";
                                }
                            }
                            break;
                        // Any other folderType selects folder 1 rows that are not deleted.
                        default:
                            if (lastMessageId == 0) {
                                if (key.isEmpty())
                                    sqlQuery = "select * from Email  where (folder = '1' and Deleted = 0) order by id desc LIMIT 10";
                                else {
                                    sqlQuery = "select * from Email  where ((subject like '%" + escapedKey + "%' or fromAddress like '%" + escapedKey + "%' or recipient_to like '%" + escapedKey + "%') and folder = '" + 1 + "' and Deleted = 0) order by id desc LIMIT 10";
                                }
                            } else {
                                if (key.isEmpty())
                                    sqlQuery = "select * from Email  where (folder = '1' and Deleted = 0  and id< " + lastMessageId + ") order by id desc LIMIT 10";
                                else {
                                    sqlQuery = "select * from Email  where ((subject like '%" + escapedKey + "%' or fromAddress like '%" + escapedKey + "%' or recipient_to like '%" + escapedKey + "%') and folder = '" + 1 + "' and Deleted = 0  and id< " + lastMessageId + ") order by id desc LIMIT 10";
                                }
                            }
                            break;
                    }
                    messages.addAll(EmailMessage.findWithQuery(EmailMessage.class, sqlQuery));
                    // onComplete fires before the messages are populated and delivered, so
                    // listeners get the data only in onLoaded.
                    for (MessagingListener l : getListeners(listener))
                        l.onComplete(account);

                    AddressFormatter addressFormatter = AddressFormatter.getInstance(context);
                    for (int i = 0; i < messages.size(); i++) {
                        // Each row is filled in with contact and address-format details before
                        // delivery.
                        messages.get(i).populate(contacts, addressFormatter, account);
                    }
                    for (MessagingListener l : getListeners(listener))
                        l.onLoaded(account, messages);
                } catch (Exception e) {
                    for (MessagingListener l : getListeners(listener))
                        l.onError(account, e);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread, not the worker. The message is stored with folderId 0 and
     * folder 2, and the saved record is then broadcast. A MessagingException is logged and shown
     * as a notification only when the account enables error notices.
     */
    public void receiveMessage(UserSettings account, final Message message) {
        try {
            EmailMessage localMessage = storeMessage(account, 0L, 2, message, false);
            EventBroadcastReceiver emailEventBroadcastReceiver = new EventBroadcastReceiver();
            emailEventBroadcastReceiver.sendSendEmail(this.context, localMessage);
        } catch (MessagingException e) {
            e.printStackTrace();
            if(account.isNotifyOnEmailError()) {
                notifications.showSendError(account, e);
            }
        }
    }

    /**
     * True when at least one row has Deleted=1.
     */
    public boolean hasDeletedMessages() {
        return EmailMessage.count(EmailMessage.class, "Deleted=?", new String[]{"1"}) > 0;
    }

    /**
     * Queue entry whose ordering comes from its urgency and creation sequence.
     */
    private static class QueuedTask implements Comparable {
        int sequenceNumber;
        public Runnable task;
        public MessagingListener listener;
        public String tag;
        boolean urgent;

        public  QueuedTask() {
            this.sequenceNumber = sequence.getAndIncrement();
        }

        public int comparePriority(QueuedTask o) {
            // Urgent tasks sort before non-urgent ones, and equal urgency falls back to sequence
            // order. For example, non-urgent #5 against urgent #9 puts #9 first, while two
            // non-urgent tasks #5 and #9 give 5 - 9 = -4, so #5 runs first.
            return o.urgent && !this.urgent ? 1 : (!o.urgent && this.urgent ? -1 : this.sequenceNumber - o.sequenceNumber);
        }

        public int compareTo(Object object) {
            return this.comparePriority((QueuedTask)object);
        }
    }

    /**
     * Empty implementations, so a subclass overrides only the callbacks it needs.
     */
    public abstract static class MessagingListenerAdapter implements MessagingListener {
        public MessagingListenerAdapter() {
        }

        public void onStart(UserSettings account) {
        }

        public void onError(UserSettings account, Exception e) {
        }

        public void onLoaded(UserSettings account, List<EmailMessage> messages) {

        }

        public void onComplete(UserSettings account) {
        }
    }
}
