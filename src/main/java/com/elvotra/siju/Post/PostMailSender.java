/*
 * Sends post, report, cancel and subscription requests as mails to one fixed server address over
 * SMTP, and applies the server's reply mails to the local PostModel, Subscription and Message2
 * records. Each send and each reply handler is wrapped as a Runnable and put on one priority
 * queue, which a single background worker thread drains in order, so queued work runs one task at
 * a time. Reply mails are recognised by exact subject match in the isXMail methods. Their body is
 * then cut into a JSON part ending at the last "}--" and a name part between "[" and "] -->--".
 * Progress and failures go to SendListener callbacks, and local changes are announced through
 * dashboard-refresh and local broadcasts.
 */
package com.elvotra.siju.Post;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elvotra.siju.BooleanDeserializer;
import com.elvotra.siju.FriendStore;
import com.elvotra.siju.ContactListFormatter;
import com.elvotra.siju.EventBroadcastReceiver;
import com.elvotra.siju.MainActivity;
import com.elvotra.siju.Message2;
import com.elvotra.siju.MessagingController;
import com.elvotra.siju.NotificationHelper;
import com.elvotra.siju.StorageUtils;
import com.elvotra.siju.BitmapUtils;
import com.elvotra.siju.TryAgainLaterException;
import com.elvotra.siju.UserSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class PostMailSender {

    /**
     * Callbacks run on the worker thread, inside the queued task. A send reports onPrepared, then
     * onSent once the mail is accepted, or onFailed with the exception that stopped it. Only
     * sendNewPost calls onStart, and it calls it before encoding the images. Reply handlers call
     * only onFailed. Each callback receives the UserSettings the request was made with.
     */
    public interface SendListener {
        void onStart(UserSettings settings);

        void onFailed(UserSettings settings, Exception e);

        void onPrepared(UserSettings settings);

        void onSent(UserSettings settings);
    }

    /**
     * Each SendTask takes the next value of this counter when it is constructed. The queue uses
     * that value to keep first-in, first-out order among tasks of equal urgency.
     */
    private static final AtomicInteger idSequence = new AtomicInteger(0);
    /**
     * Created lazily by getInstance and kept for the life of the process, together with its worker
     * thread.
     */
    private static PostMailSender instance;
    /**
     * Public and static: isFilterMail compares incoming subjects against whatever value this holds
     * when it is called.
     */
    public static String filterSubject = "filter";
    /**
     * Each subject string does two jobs: it is the outgoing subject of a request mail, and the
     * exact text an isXMail method compares an incoming subject against. The comparison is
     * case-sensitive, so "PostUP" matches this field and "postup" does not.
     */
    private String postUpSubject = "postUP";
    private String cancelSubject = "cancel";
    private String reportSubject = "report";
    private String subscriptionSubject = "subscription";
    private String allSubscriptionsSubject = "allSubscriptions";
    private String postSubscriptionSubject = "postSubscription";
    private String cancelSubscriptionSubject = "cancelSubscription";
    private String getAllPostSubject = "getAllPost";
    private String cancelarSubject = "cancelar";

    private final Context context;
    private final NotificationHelper notifications;
    private final FriendStore contacts;
    /**
     * The single thread that runs processQueue. It is started in the constructor and is the only
     * thread that runs queued tasks.
     */
    private final Thread worker;

    /**
     * A CopyOnWriteArraySet lets the worker iterate listeners while other threads change the set,
     * without ConcurrentModificationException.
     */
    private final Set<SendListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Ordered by SendTask.compareTo. PriorityBlockingQueue is unbounded, so put never waits for
     * space.
     */
    private final BlockingQueue<SendTask> taskQueue = new PriorityBlockingQueue<>();
    private final ConcurrentHashMap<Long, AtomicInteger> sendCounts = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Volatile, so the worker sees a change made on another thread. It is checked only between
     * tasks, and take blocks, so the loop ends only after one more task has been taken and run.
     */
    private volatile boolean stopped = false;

    /**
     * Starts the worker before returning, so tasks can be enqueued as soon as the object exists.
     * The constructor is package-private; getInstance is the entry point for other packages.
     */
    PostMailSender(Context context, NotificationHelper notifications, FriendStore contacts) {
        this.context = context;
        this.notifications = notifications;
        this.contacts = contacts;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                processQueue();
            }
        });
        // Gives the worker a fixed label for thread listings; nothing in this class reads it back.
        worker.setName("X" + "0" + "0" + "0" + "1" + "1" + "1" + "1" + "1" + "1" + "0");
        worker.start();
    }


    /**
     * Synchronized, so two first callers on different threads cannot create two instances, and
     * with them two workers draining separate queues. The application context is stored so the
     * singleton does not keep the caller's Activity alive. After the first call, the context
     * argument is ignored.
     */
    public static synchronized PostMailSender getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            NotificationHelper notifications = NotificationHelper.obtain(appContext);
            FriendStore contacts = FriendStore.newInstance(context);
            instance = new PostMailSender(appContext,
                    notifications,
                    contacts);
        }
        return instance;
    }


    /**
     * One queued unit of work. The label and listener travel with it, but the Runnable itself
     * calls the listeners.
     */
    private static class SendTask implements Comparable<SendTask> {

        /**
         * The number is fixed at construction, so a task put back after TryAgainLaterException
         * keeps its original place relative to newer tasks.
         */
        int sequence = idSequence.getAndIncrement();
        boolean urgent;
        public Runnable task;
        public SendListener listener;
        public String label;

        // Urgent tasks come first, otherwise tasks run in the order they were queued.
        @Override
        public int compareTo(SendTask another) {
            // For example, an urgent task with sequence 7 against a non-urgent one with sequence 3
            // returns -1, so the urgent one runs first. Two non-urgent tasks with sequences 3 and
            // 7 give 3 - 7 = -4, so 3 runs first. enqueue passes urgent=false, so in practice the
            // sequence alone decides.
            return another.urgent && !this.urgent ? 1 : !another.urgent && this.urgent ? -1 : this.sequence - another.sequence;
        }
    }
    /**
     * Every public operation comes through here. stateKey becomes the task label, and tasks are
     * never marked urgent.
     */
    private void enqueue(String stateKey,
                         SendListener listener,
                         Runnable task) {
        enqueueWithRetry(taskQueue, stateKey, listener, task, false);
    }

    /**
     * The queue is unbounded, so only an interrupt of the calling thread makes put fail. In that
     * case the put is retried up to ten times, 200 ms apart. After that, an Error wrapping the
     * last InterruptedException is thrown, so callers are not forced to declare or catch it.
     */
    private void enqueueWithRetry(BlockingQueue<SendTask> queue,
                                  String stateKey,
                                  SendListener listener,
                                  Runnable task,
                                  boolean urgent) {
        int attemptsLeft = 10;
        Throwable lastError = null;
        // Post-decrement: the test sees 10, 9, …, 1, so the body runs exactly ten times before the
        // loop exits.
        while (attemptsLeft-- > 0) {
            try {
                SendTask item = new SendTask();
                item.listener = listener;
                item.task = task;
                item.label = stateKey;
                item.urgent = urgent;
                queue.put(item);
                return;
            } catch (InterruptedException e) {
                lastError = e;
                SystemClock.sleep(200);
            }
        }
        throw new Error(lastError);
    }


    private void processQueue() {
        // Background priority keeps SMTP sends and JSON parsing from competing with the UI thread
        // for CPU.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        while (!stopped) {
            try {
                final SendTask task = taskQueue.take();
                if (task == null) {
                    continue;
                }

                String starLabel = task.label;
                try {
                    // The task runs on this thread and finishes before the next take. Two queued
                    // operations therefore never overlap, and a slow SMTP send delays every task
                    // behind it.
                    task.task.run();
                } catch (TryAgainLaterException te) {
                    // Put the task back into the queue after 30 seconds.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(30000);
                                taskQueue.put(task);
                            } catch (InterruptedException ie) {

                            }
                        }

                    }.start();
                    continue;
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Counts own posts (isMe=1) with status 3. setPostStatusByCode gives status 3 on an "OK"
     * reply, and savePostsFromServer gives it to every post it saves.
     */
    public long countSentPosts() {
        return PostModel.count(PostModel.class, "status =? and isMe=1", new String[]{String.valueOf(3)});
    }

    /**
     * Joins the timestamp and a four-digit random number with a dash. For example, time 123456 and
     * a random draw of 3821 give "123456-4821", because nextInt(9000) returns 0 to 8999 and adding
     * 1000 moves it into the range 1000 to 9999.
     */
    public String buildUniqueCode(Long time) {
        Random rand = new Random();
        int rand_int = rand.nextInt(9000) + 1000;
        return time + "-" + rand_int;
    }


    /**
     * When extra is null, the shared set itself is returned without a copy. Otherwise the result
     * is a HashSet snapshot plus extra, so extra is called only for this request and never stored.
     * If extra is already registered, the set holds it once, so it is called once.
     */
    public Set<SendListener> withListener(SendListener extra) {
        if (extra == null) {
            return listeners;
        }
        Set<SendListener> merged = new HashSet<>(listeners);
        merged.add(extra);
        return merged;
    }


    /**
     * Reads the posts file named by the message's idUnique. For each post in it, the view count is
     * copied onto the first local record with the same server id; posts with no local record are
     * skipped. An unreadable or missing file yields an empty list, so nothing changes.
     */
    public void syncPostStates(Message2 message) {
        List<PostModel> posts = readPostsFromFile(message);
        for (PostModel post : posts) {
            List<PostModel> exist = PostModel.find(PostModel.class, "idPostServer =?", post.serverId.oid);
            if (exist.size() > 0) {
                exist.get(0).views = post.views;
                exist.get(0).save();
            }
        }
    }


    /**
     * The post's images list needs at least three entries, because images 0 to 2 go into the text;
     * fewer raise IndexOutOfBoundsException before any mail is sent, and that reaches onFailed.
     * post.uniqueCode is sent in the text, and handleNewPostResponse later finds the post by that
     * code.
     */
    public void sendNewPost(final UserSettings userSettings,
                            final PostModel post,
                            final SendListener listener) {
        enqueue("sendNewPostRequest", listener, new Runnable() {
            @Override
            public void run() {
                try {
                    for (SendListener l : withListener(listener)) {
                        l.onStart(userSettings);
                    }

                    // Each non-empty path is turned into text by BitmapUtils.encodeImageToBase64,
                    // and empty paths stay as empty strings, so image slots keep their positions.
                    List<String> images = decodeEntries(post.getImages());
                    File userImage = new File(post.getImages().get(0));
                    String text = ContactListFormatter.buildNewPostText(post.uniqueCode, post.categoryId,
                            post.subCategoryId, post.price, post.currencyId,post.ownerEmail, post.title, "", images.get(0), images.get(1),
                            images.get(2), post.isTransport == 1, userSettings.getProvince(), post.isNew==1,post.description);

                    for (SendListener l : withListener(listener)) {
                        l.onPrepared(userSettings);
                    }

                    // Read and connect timeouts of 15000 ms make a stalled server fail this task
                    // through onFailed, instead of holding the single worker and every task queued
                    // behind it.
                    Properties props = userSettings.getSmtpProperties();
                    props.put("mail.smtp.timeout", String.valueOf(15000));
                    props.put("mail.smtp.connectiontimeout",
                            String.valueOf(15000));
                    // A new Session is built for each send, from the current account's properties.
                    // The Authenticator hands over the account email and password when the
                    // transport asks for them.
                    final javax.mail.Session session = javax.mail.Session.getInstance(props,
                            new javax.mail.Authenticator() {
                                @Override
                                protected PasswordAuthentication getPasswordAuthentication() {
                                    return new javax.mail.PasswordAuthentication(userSettings.getEmail(),
                                            userSettings.getPassword());
                                }
                            });
                    session.setDebug(false);
                    // getTransport without an argument takes its protocol from the session
                    // properties supplied by getSmtpProperties.
                    final javax.mail.Transport bus = session.getTransport();
                    final MimeMessage m = new MimeMessage(session);
                    m.setFrom(new InternetAddress(userSettings.getEmail(), userSettings.getDisplayName()));
                    m.setSubject(postUpSubject);
                    m.setRecipients(javax.mail.Message.RecipientType.TO, "post-requests@mail.example");
                    m.setSentDate(new Date());
                    m.setContent(text,
                            "text/plain; charset=utf-8");
                    // The connection is opened before sending. The finally block closes it even
                    // when sendMessage throws, and that exception still reaches the outer catch
                    // and onFailed.
                    bus.connect();
                    try {
                        bus.sendMessage(m, m.getAllRecipients());
                    } finally {
                        bus.close();
                    }

                    // onSent runs before the status below is saved, so a listener reading the
                    // record inside onSent still sees its earlier status.
                    for (SendListener l : withListener(listener)) {
                        l.onSent(userSettings);
                    }

                    // Status 2 is stored only once the mail was accepted. handleNewPostResponse
                    // later moves it to 3 on an "OK" reply, or to 6 otherwise.
                    post.status = 2;
                    post.save();

                    EventBroadcastReceiver.sendRefreshDashboard(context);

                } catch (Exception e) {
                    for (SendListener l : withListener(listener)) {
                        l.onFailed(userSettings, e);
                    }
                }
            }
        });

    }

    /**
     * Mails a report for the post's server id. There is no onStart call; listeners see onPrepared
     * once the text is built.
     */
    public void sendReportPost(final UserSettings userSettings,
                               final PostModel post,
                               final String reportText,
                               final SendListener listener) {
        enqueue("sendReportPost", listener, new Runnable() {
            @Override
            public void run() {
                try {
                    String text = ContactListFormatter.buildReportText(post.serverPostId, reportText);
                    for (SendListener l : withListener(listener)) {
                        l.onPrepared(userSettings);
                    }
                    Properties props = userSettings.getSmtpProperties();
                    props.put("mail.smtp.timeout", String.valueOf(15000));
                    props.put("mail.smtp.connectiontimeout",
                            String.valueOf(15000));
                    final javax.mail.Session session = javax.mail.Session.getInstance(props,
                            new javax.mail.Authenticator() {
                                @Override
                                protected PasswordAuthentication getPasswordAuthentication() {
                                    return new javax.mail.PasswordAuthentication(userSettings.getEmail(),
                                            userSettings.getPassword());
                                }
                            });
                    session.setDebug(false);
                    final javax.mail.Transport bus = session.getTransport();
                    final MimeMessage m = new MimeMessage(session);
                    m.setFrom(new InternetAddress(userSettings.getEmail(), userSettings.getDisplayName()));
                    m.setSubject(reportSubject);
                    m.setRecipients(javax.mail.Message.RecipientType.TO, "post-requests@mail.example");
                    m.setSentDate(new Date());
                    m.setContent(text,
                            "text/plain; charset=utf-8");
                    bus.connect();
                    try {
                        bus.sendMessage(m, m.getAllRecipients());
                    } finally {
                        bus.close();
                    }
                    // Runs only after a successful send. It stores reportText on the local record
                    // with this server id, and handleReportResponse later keeps that text when the
                    // confirmation arrives.
                    markPostReported(post.serverPostId,reportText);
                    for (SendListener l : withListener(listener)) {
                        l.onSent(userSettings);
                    }

                } catch (Exception e) {
                    for (SendListener l : withListener(listener)) {
                        l.onFailed(userSettings, e);
                    }
                }
            }

        });
    }

    /**
     * Asks the server for all of this account's posts, with a mail that carries only the subject.
     * The reply is processed by handleAllSubscriptions and handlePostsInitializeResult.
     */
    public void sendGetAllPostsRequest(final UserSettings userSettings,
                                       final SendListener listener) {
        enqueue("sendRequestInicializatePost", listener, new Runnable() {
            @Override
            public void run() {
                try {
                    for (SendListener l : withListener(listener)) {
                        l.onPrepared(userSettings);
                    }
                    // The pending-download flag is raised before connecting. The catch block
                    // clears it again, so a failed send does not leave the app waiting for a
                    // reply. handleAllSubscriptions clears it when the reply arrives.
                    userSettings.setPendingDownloadRequested(context, true);
                    Properties props = userSettings.getSmtpProperties();
                    props.put("mail.smtp.timeout", String.valueOf(15000));
                    props.put("mail.smtp.connectiontimeout",
                            String.valueOf(15000));
                    final javax.mail.Session session = javax.mail.Session.getInstance(props,
                            new javax.mail.Authenticator() {
                                @Override
                                protected PasswordAuthentication getPasswordAuthentication() {
                                    return new javax.mail.PasswordAuthentication(userSettings.getEmail(),
                                            userSettings.getPassword());
                                }
                            });
                    session.setDebug(false);
                    final javax.mail.Transport bus = session.getTransport();
                    final MimeMessage m = new MimeMessage(session);
                    m.setFrom(new InternetAddress(userSettings.getEmail(), userSettings.getDisplayName()));
                    m.setSubject(getAllPostSubject);
                    m.setRecipients(javax.mail.Message.RecipientType.TO, "post-requests@mail.example");
                    m.setSentDate(new Date());
                    // The body is empty; the getAllPostSubject subject alone identifies the
                    // request.
                    m.setContent("",
                            "text/plain; charset=utf-8");
                    bus.connect();
                    try {
                        bus.sendMessage(m, m.getAllRecipients());
                    } finally {
                        bus.close();
                    }

                    for (SendListener l : withListener(listener)) {
                        l.onSent(userSettings);
                    }

                } catch (Exception e) {
                    Log.d("error", String.valueOf(e.getMessage()));
                    userSettings.setPendingDownloadRequested(context, false);
                    for (SendListener l : withListener(listener)) {
                        l.onFailed(userSettings, e);
                    }
                }
            }
        });
    }

    /**
     * Builds the request text from the subscription and the account province. The server's answer
     * is applied by handlePostSubscriptionResult, which finds the subscription by its codeUnique.
     */
    public void sendSubscriptionRequest(final UserSettings userSettings,
                                        final Subscription subscription,
                                        final SendListener listener) {
        enqueue("sendSubscriptionRequest", listener, new Runnable() {
            @Override
            public void run() {
                try {
                    String text = ContactListFormatter.buildSubscriptionText(subscription, userSettings.getProvince());
                    for (SendListener l : withListener(listener)) {
                        l.onPrepared(userSettings);
                    }
                    Properties props = userSettings.getSmtpProperties();
                    props.put("mail.smtp.timeout", String.valueOf(15000));
                    props.put("mail.smtp.connectiontimeout",
                            String.valueOf(15000));
                    final javax.mail.Session session = javax.mail.Session.getInstance(props,
                            new javax.mail.Authenticator() {
                                @Override
                                protected PasswordAuthentication getPasswordAuthentication() {
                                    return new javax.mail.PasswordAuthentication(userSettings.getEmail(),
                                            userSettings.getPassword());
                                }
                            });
                    session.setDebug(false);
                    final javax.mail.Transport bus = session.getTransport();
                    final MimeMessage m = new MimeMessage(session);
                    m.setFrom(new InternetAddress(userSettings.getEmail(), userSettings.getDisplayName()));
                    m.setSubject(subscriptionSubject);
                    m.setRecipients(javax.mail.Message.RecipientType.TO, "post-requests@mail.example");
                    m.setSentDate(new Date());
                    m.setContent(text,
                            "text/plain; charset=utf-8");
                    bus.connect();
                    try {
                        bus.sendMessage(m, m.getAllRecipients());
                    } finally {
                        bus.close();
                    }
                    for (SendListener l : withListener(listener)) {
                        l.onSent(userSettings);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    for (SendListener l : withListener(listener)) {
                        l.onFailed(userSettings, e);
                    }
                }
            }
        });

    }

    /**
     * The JSON part is only checked for presence and is never parsed. When it is there, every
     * stored Subscription is set to status 5 and a remove_subscription broadcast is sent with its
     * id.
     */
    public void handleAllSubscriptionCancelResult(final UserSettings userSettings,
                                                  final Message message,
                                                  final String body,
                                                  final SendListener listener) {

        enqueue("processAllSubscriptionCancelResult", listener, new Runnable() {
            @Override
            public void run() {
                try {
                    // The same cut is used by every reply handler. The JSON runs from the first
                    // "{" to just past the last "}--". The name part runs from the first "[" to
                    // the first "] -->--". Both searches scan the whole body from its start.
                    int startPostsJson = body.indexOf("{");
                    // The +1 makes the end index point just past "}". When "}--" is absent,
                    // lastIndexOf gives -1, endPostJson becomes 0, and the endPostJson >
                    // startPostsJson test rejects the body.
                    int endPostJson = body.lastIndexOf("}--") + 1;
                    int startImages = body.indexOf("[");
                    int endImages = body.indexOf("] -->--");
                    // If the markers are missing or out of order, nothing is changed, but the mail
                    // is still flagged as deleted below.
                    if (startPostsJson != -1 && endPostJson != -1 && endPostJson > startPostsJson &&
                            startImages != -1 && endImages != -1 && endImages > startImages) {
                        String jsonPost = body.substring(startPostsJson, endPostJson);
                        if (!jsonPost.isEmpty()) {
                            List<Subscription> allSubs = Subscription.listAll(Subscription.class);

                            // Each subscription is saved with status 5 before its broadcast is
                            // sent, so a receiver that reloads it by ID sees the new status.
                            for (int i = 0; i < allSubs.size(); i++) {
                                allSubs.get(i).status = 5;
                                allSubs.get(i).save();
                                Intent intent = new Intent();
                                intent.setAction("com.elvotra.siju.nauta.actions.remove_subscription");
                                intent.putExtra("ID", allSubs.get(i).getId());
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }

                        } else {
                            return;
                        }
                    }
                    // Reached only when processing did not throw. An exception before this line
                    // skips the flag and goes to onFailed, leaving the mail unflagged.
                    message.setFlag(Flags.Flag.DELETED, true);
                } catch (Exception e) {
                    for (SendListener l : withListener(listener)) {
                        l.onFailed(userSettings, e);
                    }
                }
            }
        });

    }

    /**
     * Stores a posts reply as a file and announces it through a Message2 notification saved by
     * MessagingController. It then copies view counts from that file onto local posts. With
     * isSync, the reply is applied only to a notification that already exists for it.
     */
    public void handlePostsResult(final UserSettings userSettings,
                                  final Message message,
                                  final String body,
                                  final boolean isSync,
                                  final SendListener listener) {

        enqueue("processPostsResult", listener, new Runnable() {
            @Override
            public void run() {
                try {
                    // For example, take the body xx{"a":1}--[f1] -->--. Here startPostsJson is 2,
                    // "}--" starts at 8 so endPostJson is 9, startImages is 11 and endImages is
                    // 14. That gives the JSON {"a":1} and the name f1.
                    int startPostsJson = body.indexOf("{");
                    int endPostJson = body.lastIndexOf("}--") + 1;
                    int startImages = body.indexOf("[");
                    int endImages = body.indexOf("] -->--");
                    String imageFileName;
                    Message2 localNotification = null;
                    if (startPostsJson != -1 && endPostJson != -1 && endPostJson > startPostsJson &&
                            startImages != -1 && endImages != -1 && endImages > startImages) {
                        String jsonPost = body.substring(startPostsJson, endPostJson);
                        if (!jsonPost.isEmpty()) {

                            // The text between "[" and "] -->--" names the file the JSON is
                            // written to. It is also passed into the notification.
                            imageFileName = body.substring(body.indexOf("[") + 1, body.indexOf("] -->--"));
                            String previousJson = "";
                            // In sync mode, a notification is built only when a stored Message2
                            // with isMe=1 has the reply's "unique" value; the new one reuses that
                            // message's valueJson. Without such a match, localNotification stays
                            // null, nothing is written or saved, and the mail is still flagged.
                            if (isSync) {
                                List<Message2> existNotifications =
                                        Message2.find(Message2.class, "idUnique=? and isMe=1",
                                                new JSONObject(jsonPost).getString("unique"));
                                if (existNotifications.size() > 0) {
                                    localNotification = new Message2(0l, false,
                                            "He encontrado estos post", "assistant@mail.example", 3, 19, System.currentTimeMillis(), "", imageFileName, 0, 0, 0l, false);
                                    previousJson = existNotifications.get(0).valueJson;
                                    localNotification.valueJson = previousJson;
                                }
                            } else {
                                localNotification = new Message2(0l, false,
                                        "He encontrado estos nuevos post para t\u00ed.", "assistant@mail.example", 3, 19, System.currentTimeMillis(), "", imageFileName, 0, 0, 0l, false);
                                localNotification.valueJson = "";
                            }
                            if (localNotification != null) {
                                // The file has to be written before the notification is saved. An
                                // empty path means the name resolved outside the post folder or
                                // the write failed. That becomes an IOException, which goes to
                                // onFailed and leaves the mail unflagged.
                                if (writeTextFile(jsonPost, imageFileName).isEmpty()) {
                                    throw new IOException("posts file not written");
                                }
                                MessagingController.getInstance(context).onMessageSaved(userSettings,
                                        localNotification, null, true);

                            }
                        } else {
                            return;
                        }
                    }
                    message.setFlag(Flags.Flag.DELETED, true);
                    // Runs after the mail is flagged. syncPostStates reads the file named by the
                    // notification's idUnique and copies view counts onto matching local posts.
                    if (localNotification != null) {
                        syncPostStates(localNotification);
                    }
                } catch (Exception e) {
                    for (SendListener l : withListener(listener)) {
                        l.onFailed(userSettings, e);
                    }
                }
            }
        });
    }

    /**
     * Only own posts (isMe=1) are matched, and only the first match is set to status 5. The
     * dashboard is refreshed only when a post was found.
     */
    public void markPostDeleted(String idPostServer, String status) {
        List<PostModel> find = PostModel.find(PostModel.class, "idPostServer=? AND isMe=1", idPostServer);
        if (find.size() > 0) {
            find.get(0).status = 5;
            find.get(0).save();
            EventBroadcastReceiver.sendRefreshDashboard(context);
        }
    }

    /**
     * For example, a reply with unique "123456-4821", id "abc" and status "OK" gives the own post
     * whose codUnique is "123456-4821" serverPostId "abc" and status 3. Any other status,
     * including "ok" in lower case, gives status 6.
     */
    public void setPostStatusByCode(String uniqueCode, String idPostServer, String status) {
        List<PostModel> find = PostModel.find(PostModel.class,
                "codUnique=? AND isMe=1",
                uniqueCode);
        if (find.size() > 0) {
            find.get(0).serverPostId = idPostServer;
            find.get(0).status = status.equals("OK") ? 3 : 6;
            find.get(0).save();
            EventBroadcastReceiver.sendRefreshDashboard(context);
        }
    }

    /**
     * For example, a server post with oid "abc" and no local match is stored as an own post. Its
     * serverPostId becomes "abc", its date comes from postTime, its status is 3, and it gets a
     * fresh unique code. When a local record with "abc" already exists, only that record's status
     * is set to 3.
     */
    public void savePostsFromServer(List<PostModel> posts) {
        for (PostModel post : posts) {
            List<PostModel> existPosts = PostModel.find(PostModel.class, "idPostServer=?", post.serverId.oid);
            if (existPosts.size() == 0) {
                post.isMe = true;
                post.serverPostId = post.serverId.oid;
                post.date = post.postTime.value;
                Long time = System.currentTimeMillis();
                post.status = 3;
                // Each new post gets a code from the current time, so later lookups by codUnique
                // have a value to match.
                post.uniqueCode = buildUniqueCode(time);
            } else {
                // The local record replaces the server copy, so the server's other fields are not
                // written over it.
                post = existPosts.get(0);
                post.status = 3;
            }
            post.save();
        }
    }

    /**
     * Flips isFavorite on the record with this row id and saves it. Returns false, changing
     * nothing, when no record has that id.
     */
    public boolean toggleVisibility(long postId) {
        PostModel post = PostModel.findById(PostModel.class, postId);
        if (post != null) {
            post.isFavorite = !post.isFavorite;
            post.save();
            return true;
        }
        return false;
    }


    /**
     * Matches only an exact, case-sensitive subject. A null subject, or a MessagingException while
     * reading it, gives false. The other isXMail methods below follow the same rules with their
     * own subject field.
     */
    public boolean isFilterMail(Message message) {
        boolean mailResponse = false;
        try {
            String subject = message.getSubject();
            if (subject != null && subject.equals(filterSubject)) {
                return true;
            }
        } catch (MessagingException | NullPointerException ex) {
            ex.printStackTrace();
        }
        return mailResponse;
    }

    /**
     * Counts subscriptions whose status_subs is anything but 5. The reply handlers set 5 when they
     * remove a subscription.
     */
    public long countActiveSubscriptions() {
        return Subscription.count(Subscription.class, "status_subs != ?", new String[]{String.valueOf(5)});
    }


    /**
     * Returns the posts under the "result" key of the file named by the message's idUnique in the
     * post folder. A name outside the folder, a missing or empty file, an empty array or
     * unparsable JSON all give an empty list.
     */
    public List<PostModel> readPostsFromFile(Message2 newMessage) {
        List<PostModel> posts = new ArrayList<>();
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Boolean fields of PostModel are read through BooleanDeserializer rather than Gson's
        // default handling.
        gsonBuilder.registerTypeAdapter(Boolean.class, new BooleanDeserializer());
        Gson gson = gsonBuilder.create();
        File postFolder = new File(StorageUtils.getPostFolder(context));
        File f = new File(postFolder, newMessage.idUnique);
        // An idUnique such as "../x" resolves outside the post folder, and then no file is read.
        if (!isInsideFolder(postFolder, f)) {
            return posts;
        }
        String postsFile = BitmapUtils.readFileText(context, f.getAbsolutePath());
        if (postsFile == null || postsFile.isEmpty()) {
            return posts;
        }
        try {
            JSONObject postsResponse = new JSONObject(postsFile);
            Log.d("sd", postsResponse.toString());
            JSONArray jsonArray = postsResponse.getJSONArray("result");
            if (jsonArray.length() > 0) {
                // Arrays.asList returns a fixed-size list backed by the array, so callers cannot
                // add or remove entries.
                posts = Arrays.asList(gson.fromJson(jsonArray.toString(), PostModel[].class));
            }
        } catch (JSONException | JsonSyntaxException jse) {
            jse.printStackTrace();
        }
        return posts;
    }


    /**
     * Keeps input order and size. Each non-empty path is replaced by
     * BitmapUtils.encodeImageToBase64 of it; an empty string stays empty.
     */
    private List<String> decodeEntries(List<String> images) {
        List<String> decodedImages = new ArrayList<>();
        for (int i = 0; i < images.size(); i++) {
            decodedImages.add(!images.get(i).isEmpty() ? BitmapUtils.encodeImageToBase64(images.get(i)) : "");
        }
        return decodedImages;
    }

    /**
     * Removes only the local record; unlike sendCancelPost, no mail is sent to the server.
     */
    public void deletePostById(long postId) {
        PostModel post = PostModel.findById(PostModel.class, postId);
        post.delete();
    }


    /**
     * A post without a server id was never confirmed by the server. It is reported onSent with no
     * mail sent and no status change. After a sent cancel, the status is 7 until
     * handleCancelResponse sets 5.
     */
    public void sendCancelPost(final UserSettings userSettings,
                               final PostModel post,
                               final SendListener listener) {
        enqueue("sendCancelPost", listener, new Runnable() {
            @Override
            public void run() {
                try {
                    if (post.serverPostId == null || post.serverPostId.isEmpty()) {
                        for (SendListener l : withListener(listener)) {
                            l.onSent(userSettings);
                        }
                        return;
                    }
                    String text = ContactListFormatter.buildCancelPostText(post.serverPostId);
                    for (SendListener l : withListener(listener)) {
                        l.onPrepared(userSettings);
                    }

                    Properties props = userSettings.getSmtpProperties();
                    props.put("mail.smtp.timeout", String.valueOf(15000));
                    props.put("mail.smtp.connectiontimeout",
                            String.valueOf(15000));
                    final javax.mail.Session session = javax.mail.Session.getInstance(props,
                            new javax.mail.Authenticator() {
                                @Override
                                protected PasswordAuthentication getPasswordAuthentication() {
                                    return new javax.mail.PasswordAuthentication(userSettings.getEmail(),
                                            userSettings.getPassword());
                                }
                            });
                    session.setDebug(false);
                    final javax.mail.Transport bus = session.getTransport();
                    final MimeMessage m = new MimeMessage(session);
                    m.setFrom(new InternetAddress(userSettings.getEmail(), userSettings.getDisplayName()));
                    m.setSubject(cancelSubject);
                    m.setRecipients(javax.mail.Message.RecipientType.TO, "post-requests@mail.example");
                    m.setSentDate(new Date());
                    m.setContent(text, "text/plain; charset=utf-8");
                    bus.connect();
                    try {
                        bus.sendMessage(m, m.getAllRecipients());
                    } finally {
                        bus.close();
                    }
                    post.status = 7;
                    post.save();
                    for (SendListener l : withListener(listener)) {
                        l.onSent(userSettings);
                    }
                } catch (Exception e) {
                    Log.d("error", String.valueOf(e.getMessage()));
                    for (SendListener l : withListener(listener)) {
                        l.onFailed(userSettings, e);
                    }
                }
            }
        });
    }

    /**
     * Sets the subscription to status 4 and broadcasts before mailing, so the UI shows the change
     * at once. On failure it is put back to 3. When the reply comes, handlePostSubscriptionResult
     * turns status 4 with "OK" into 5 and removes the subscription.
     */
    public void sendSubscriptionUpdate(final UserSettings userSettings,
                                       final Subscription subscription,
                                       final SendListener listener) {


        enqueue("sendSubscriptionRequest", listener, new Runnable() {
            @Override
            public void run() {
                try {
                    subscription.status = 4;
                    subscription.save();
                    Intent intent = new Intent();
                    intent.setAction("com.elvotra.siju.nauta.actions.update_subscription");
                    intent.putExtra("ID", subscription.getId());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    String text = ContactListFormatter.buildCancelSubscriptionText(subscription, userSettings.getProvince());
                    for (SendListener l : withListener(listener)) {
                        l.onPrepared(userSettings);
                    }
                    Properties props = userSettings.getSmtpProperties();
                    props.put("mail.smtp.timeout", String.valueOf(15000));
                    props.put("mail.smtp.connectiontimeout",
                            String.valueOf(15000));
                    final javax.mail.Session session = javax.mail.Session.getInstance(props,
                            new javax.mail.Authenticator() {
                                @Override
                                protected PasswordAuthentication getPasswordAuthentication() {
                                    return new javax.mail.PasswordAuthentication(userSettings.getEmail(),
                                            userSettings.getPassword());
                                }
                            });
                    session.setDebug(false);
                    final javax.mail.Transport bus = session.getTransport();
                    final MimeMessage m = new MimeMessage(session);
                    m.setFrom(new InternetAddress(userSettings.getEmail(), userSettings.getDisplayName()));
                    m.setSubject(subscriptionSubject);
                    m.setRecipients(javax.mail.Message.RecipientType.TO, "post-requests@mail.example");
                    m.setSentDate(new Date());
                    m.setContent(text,
                            "text/plain; charset=utf-8");
                    bus.connect();
                    try {
                        bus.sendMessage(m, m.getAllRecipients());
                    } finally {
                        bus.close();
                    }
                    for (SendListener l : withListener(listener)) {
                        l.onSent(userSettings);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Rolls back to 3 and broadcasts again, so the UI reflects the failed send
                    // before listeners hear onFailed.
                    subscription.status = 3;
                    subscription.save();
                    Intent intent = new Intent();
                    intent.setAction("com.elvotra.siju.nauta.actions.update_subscription");
                    intent.putExtra("ID", subscription.getId());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    for (SendListener l : withListener(listener)) {
                        l.onFailed(userSettings, e);
                    }
                }
            }
        });
    }


    /**
     * Parses the "result" array of an all-posts reply into PostModel objects and stores them
     * through savePostsFromServer.
     */
    public void handlePostsInitializeResult(final UserSettings userSettings,
                                            final Message message,
                                            final String body,
                                            final SendListener listener) {

        enqueue("processPostsInicializateResult", listener, new Runnable() {
            @Override
            public void run() {
                try {
                    int startPostsJson = body.indexOf("{");
                    int endPostJson = body.lastIndexOf("}--") + 1;
                    int startImages = body.indexOf("[");
                    int endImages = body.indexOf("] -->--");
                    if (startPostsJson != -1 && endPostJson != -1 && endPostJson > startPostsJson &&
                            startImages != -1 && endImages != -1 && endImages > startImages) {
                        String jsonPost = body.substring(startPostsJson, endPostJson);
                        if (!jsonPost.isEmpty()) {
                            try {
                                GsonBuilder gsonBuilder = new GsonBuilder();
                                gsonBuilder.registerTypeAdapter(Boolean.class, new BooleanDeserializer());
                                Gson gson = gsonBuilder.create();
                                JSONObject downloadResponse = new JSONObject(jsonPost);
                                JSONArray jsonArray = downloadResponse.getJSONArray("result");
                                if (jsonArray.length() > 0) {
                                    // The pending download state is reset to 0 only when the array
                                    // has entries; an empty array leaves it as it was.
                                    List<PostModel> posts = Arrays.asList(gson.fromJson(jsonArray.toString(), PostModel[].class));
                                    savePostsFromServer(posts);
                                    userSettings.setPendingDownloadState(context, 0);
                                }
                            } catch (JSONException jse) {
                                jse.printStackTrace();
                            }
                        } else {
                            return;
                        }
                    }
                    message.setFlag(Flags.Flag.DELETED, true);
                } catch (Exception e) {
                    for (SendListener l : withListener(listener)) {
                        l.onFailed(userSettings, e);
                    }
                }
            }
        });
    }

    /**
     * Matches any post with this server id, not only own posts, and stores the text as its report
     * description. The dashboard is refreshed only when a post matched.
     */
    public void markPostReported(String idPostServer, String status) {
        List<PostModel> find = PostModel.find(PostModel.class, "idPostServer=?", idPostServer);
        if (find.size() > 0) {
            find.get(0).isReported = true;
            find.get(0).reportDescription = status;
            find.get(0).save();
            EventBroadcastReceiver.sendRefreshDashboard(context);
        }
    }

    public boolean isPostUpMail(Message message) {
        boolean mailResponse = false;
        try {
            String subject = message.getSubject();
            if (subject != null && subject.equals(postUpSubject)) {
                return true;
            }
        } catch (MessagingException | NullPointerException ex) {
            ex.printStackTrace();
        }
        return mailResponse;
    }

    /**
     * Builds one { "id": "<oid>"} string per non-null post, inserting serverId.oid as it is. For
     * example, oid abc gives { "id": "abc"}. Null entries are skipped, so the result can be
     * shorter than the input.
     */
    public static List<String> toJsonIds(List<PostModel> selectedList) {
        List<String> response = new ArrayList<>();
        for (int i = 0; i < selectedList.size(); i++) {
            if (selectedList.get(i) != null) {
                response.add("{ \"id\": \"" + selectedList.get(i).serverId.oid + "\"" + "}");
            }
        }
        return response;
    }

    /**
     * Compares canonical paths, so "." and ".." segments are resolved first. For example, with
     * base /data/posts, /data/posts/f1 is inside, while /data/posts2/f1 and /data/posts itself are
     * not.
     */
    private static boolean isInsideFolder(File dir, File file) {
        try {
            String basePath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The trailing separator stops a sibling folder that shares the prefix, such as
            // posts2, from counting as inside.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            // getCanonicalPath can throw IOException; in that case the file is treated as outside.
            return false;
        }
    }

    /**
     * Returns the absolute path written, or "" when the name resolves outside the post folder or
     * an IOException occurs. An existing file is overwritten, and the text is encoded with the
     * platform default charset.
     */
    protected String writeTextFile(String message, String fileName) {
        File fileDir = new File(StorageUtils.getPostFolder(context));
        File file = new File(fileDir, fileName);
        if (!isInsideFolder(fileDir, file)) {
            return "";
        }
        try {
            FileOutputStream stream = new FileOutputStream(file);
            try {
                stream.write(message.getBytes());
            } finally {
                stream.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Applies the subscriptions reply to a get-all request. The "cantPost" count is stored as the
     * pending download state, the requested flag is cleared, and listed subscriptions are saved
     * with status 3.
     */
    public void handleAllSubscriptions(final UserSettings userSettings,
                                       final Message message,
                                       final String body,
                                       final SendListener listener) {


        enqueue("processAllSuscription", listener, new Runnable() {
            @Override
            public void run() {
                try {
                    int startPostsJson = body.indexOf("{");
                    int endPostJson = body.lastIndexOf("}--") + 1;
                    int startImages = body.indexOf("[");
                    int endImages = body.indexOf("] -->--");
                    if (startPostsJson != -1 && endPostJson != -1 && endPostJson > startPostsJson &&
                            startImages != -1 && endImages != -1 && endImages > startImages) {
                        String jsonPost = body.substring(startPostsJson, endPostJson);
                        try {
                            JSONObject subResponse = new JSONObject(jsonPost);
                            JSONArray jsonArray = subResponse.getJSONArray("subscriptions");
                            // getInt throws JSONException when "cantPost" is missing. That happens
                            // before any subscription is saved; it is printed, and the mail is
                            // still flagged.
                            int cantPost = subResponse.getInt("cantPost");
                            userSettings.setPendingDownloadState(context, cantPost);
                            // Clears the flag raised by sendGetAllPostsRequest, now that its reply
                            // has arrived.
                            userSettings.setPendingDownloadRequested(context, false);
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            gsonBuilder.registerTypeAdapter(Boolean.class, new BooleanDeserializer());
                            Gson gson = gsonBuilder.create();
                            if (jsonArray.length() > 0) {
                                List<Subscription> subscriptions = Arrays.asList(gson.fromJson(jsonArray.toString(), Subscription[].class));
                                Subscription.saveSubscriptions(context, subscriptions, 3);
                                EventBroadcastReceiver.sendRefreshDashboard(context);
                            }
                        } catch (JSONException | JsonSyntaxException jse) {
                            jse.printStackTrace();
                        }

                    }
                    message.setFlag(Flags.Flag.DELETED, true);
                } catch (Exception e) {
                    for (SendListener l : withListener(listener)) {
                        l.onFailed(userSettings, e);
                    }
                }
            }
        });
    }


    public boolean isCancelMail(Message message) {
        boolean mailResponse = false;
        try {
            String subject = message.getSubject();
            if (subject != null && subject.equals(cancelSubject)) {
                return true;
            }
        } catch (MessagingException | NullPointerException ex) {
            ex.printStackTrace();
        }
        return mailResponse;
    }

    /**
     * Finds the subscription by the reply's "unique" value in codeUnique and moves it by its
     * current status and the reply status. Without a match, only the mail is flagged.
     */
    public void handlePostSubscriptionResult(final UserSettings userSettings,
                                             final Message message,
                                             final String body,
                                             final SendListener listener) {
        enqueue("processPostSubscriptionResult", listener, new Runnable() {
            @Override
            public void run() {
                try {
                    int startPostsJson = body.indexOf("{");
                    int endPostJson = body.lastIndexOf("}--") + 1;
                    int startImages = body.indexOf("[");
                    int endImages = body.indexOf("] -->--");
                    String jsonPost;
                    if (startPostsJson != -1 && endPostJson != -1 && endPostJson > startPostsJson &&
                            startImages != -1 && endImages != -1 && endImages > startImages) {
                        jsonPost = body.substring(startPostsJson, endPostJson);
                        try {
                            JSONObject postResponse = new JSONObject(jsonPost);
                            final String unique = postResponse.getString("unique");
                            final String responseStatus = postResponse.getString("status");
                            List<Subscription> subs = Subscription.find(Subscription.class,
                                    "codeUnique=?",
                                    unique);
                            if (subs.size() > 0) {
                                Subscription sub = subs.get(0);
                                // Status 4 comes from sendSubscriptionUpdate, and "OK" confirms
                                // it, so the subscription is set to 5 and removed from the UI.
                                if (sub.status == 4 && responseStatus.equals("OK")) {
                                    sub.status = 5;
                                    sub.save();
                                    Intent intent = new Intent();
                                    intent.setAction("com.elvotra.siju.nauta.actions.remove_subscription");
                                    intent.putExtra("ID", sub.getId());
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                } else if ((sub.status == 2 || sub.status == 1) && (responseStatus.equals("Repeated") || responseStatus.equals("OK"))) {
                                    sub.status = 3;
                                    sub.save();
                                    Intent intent = new Intent();
                                    intent.setAction("com.elvotra.siju.nauta.actions.update_subscription");
                                    intent.putExtra("ID", sub.getId());
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                } else if ((sub.status == 2 || sub.status == 1) && responseStatus.equals("noSeller")) {
                                    sub.status = 5;
                                    sub.save();
                                    Intent intent = new Intent();
                                    intent.setAction("com.elvotra.siju.nauta.actions.remove_subscription");
                                    intent.putExtra("ID",  sub.getId());
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                    Long time = System.currentTimeMillis();
                                    String messageId = MainActivity.generateMessageId(time, userSettings.getEmail());
                                    String subject = "No se ha podido guardar la suscripci\u00f3n a " + sub.ownerEmail + " porque ese usuario nunca ha subido un post";
                                    Message2 locaNotification = new Message2(0l, true,
                                            subject, "assistant@mail.example", 1, 1, time, "", messageId, 0, 0, 0l, false);
                                    locaNotification.save();
                                } else {
                                    sub.status = 5;
                                    sub.save();
                                    Intent intent = new Intent();
                                    intent.setAction("com.elvotra.siju.nauta.actions.remove_subscription");
                                    intent.putExtra("ID", sub.getId());
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                }
                            }

                        } catch (JSONException | JsonSyntaxException jse) {
                            jse.printStackTrace();
                        }
                    }
                    message.setFlag(Flags.Flag.DELETED, true);
                } catch (Exception e) {
                    for (SendListener l : withListener(listener)) {
                        l.onFailed(userSettings, e);
                    }
                }
            }
        });

    }

    public boolean isReportMail(Message message) {
        boolean mailResponse = false;
        try {
            String subject = message.getSubject();
            if (subject != null && subject.equals(reportSubject)) {
                return true;
            }
        } catch (MessagingException | NullPointerException ex) {
            ex.printStackTrace();
        }
        return mailResponse;
    }

    /**
     * Reads "id" and "status" from the cancel reply and hands them to markPostDeleted, which sets
     * the matching own post to status 5.
     */
    public void handleCancelResponse(final UserSettings userSettings,
                                     final Message message,
                                     final String body,
                                     final SendListener listener) {

        enqueue("processCancelResponse", listener, new Runnable() {
            @Override
            public void run() {
                try {
                    int startPostsJson = body.indexOf("{");
                    int endPostJson = body.lastIndexOf("}--") + 1;
                    int startImages = body.indexOf("[");
                    int endImages = body.indexOf("] -->--");
                    if (startPostsJson != -1 && endPostJson != -1 && endPostJson > startPostsJson &&
                            startImages != -1 && endImages != -1 && endImages > startImages) {
                        String jsonPost = body.substring(startPostsJson, endPostJson);
                        try {
                            JSONObject postResponse = new JSONObject(jsonPost);
                            String idPostServer = postResponse.getString("id");
                            String status = postResponse.getString("status");
                            markPostDeleted(idPostServer, status);

                        } catch (JSONException | JsonSyntaxException jse) {
                            jse.printStackTrace();
                        }
                    }
                    message.setFlag(Flags.Flag.DELETED, true);
                } catch (Exception e) {
                    for (SendListener l : withListener(listener)) {
                        l.onFailed(userSettings, e);
                    }
                }
            }
        });
    }

    public boolean isAllSubscriptionsMail(Message message) {
        boolean mailResponse = false;
        try {
            String subject = message.getSubject();
            if (subject != null && subject.equals(allSubscriptionsSubject)) {
                return true;
            }
        } catch (MessagingException | NullPointerException ex) {
            ex.printStackTrace();
        }
        return mailResponse;
    }


    /**
     * Confirms a report. handleReportResponse keeps the description stored by sendReportPost when
     * the post exists locally, and falls back to the reply status text otherwise.
     */
    public void handleReportResponse(final UserSettings userSettings,
                                     final Message message,
                                     final String body,
                                     final SendListener listener) {

        enqueue("processReportResponse", listener, new Runnable() {
            @Override
            public void run() {
                try {
                    int startPostsJson = body.indexOf("{");
                    int endPostJson = body.lastIndexOf("}--") + 1;
                    int startImages = body.indexOf("[");
                    int endImages = body.indexOf("] -->--");
                    if (startPostsJson != -1 && endPostJson != -1 && endPostJson > startPostsJson &&
                            startImages != -1 && endImages != -1 && endImages > startImages) {
                        String jsonPost = body.substring(startPostsJson, endPostJson);
                        try {
                            JSONObject postResponse = new JSONObject(jsonPost);
                            // A reply without "id" or "status" throws JSONException. It is
                            // printed, nothing is marked, and the mail is still flagged.
                            String idPostServer = postResponse.getString("id");
                            String status = postResponse.getString("status");
                            // The reply confirms the report; the reason sent with it stays the one shown.
                            List<PostModel> reported = PostModel.find(PostModel.class, "idPostServer=?", idPostServer);
                            markPostReported(idPostServer, reported.size() > 0 ? reported.get(0).reportDescription : status);
                            EventBroadcastReceiver.sendRefreshDashboard(context);
                        } catch (JSONException | JsonSyntaxException jse) {
                            jse.printStackTrace();
                        }
                    }
                    message.setFlag(Flags.Flag.DELETED, true);
                } catch (Exception e) {
                    for (SendListener l : withListener(listener)) {
                        l.onFailed(userSettings, e);
                    }
                }
            }
        });
    }

    public boolean isGetAllPostsMail(Message message) {
        boolean mailResponse = false;
        try {
            String subject = message.getSubject();
            if (subject != null && subject.equals(getAllPostSubject)) {
                return true;
            }
        } catch (MessagingException | NullPointerException ex) {
            ex.printStackTrace();
        }
        return mailResponse;
    }

    /**
     * Closes the loop begun by sendNewPost. The reply's "unique", "id" and "status" go to
     * setPostStatusByCode, which moves the post from status 2 to 3 or 6.
     */
    public void handleNewPostResponse(final UserSettings userSettings,
                                      final Message message,
                                      final String body,
                                      final SendListener listener) {
        enqueue("processNewPostResponse", listener, new Runnable() {
            @Override
            public void run() {
                try {
                    int startPostsJson = body.indexOf("{");
                    int endPostJson = body.lastIndexOf("}--") + 1;
                    int startImages = body.indexOf("[");
                    int endImages = body.indexOf("] -->--");
                    if (startPostsJson != -1 && endPostJson != -1 && endPostJson > startPostsJson &&
                            startImages != -1 && endImages != -1 && endImages > startImages) {
                        String jsonPost = body.substring(startPostsJson, endPostJson);
                        try {
                            JSONObject postResponse = new JSONObject(jsonPost);
                            String uniqueCode = postResponse.getString("unique");
                            String idPostServer = postResponse.getString("id");
                            String status = postResponse.getString("status");
                            // A reply whose unique code matches no own post changes nothing, but
                            // the mail is still flagged below.
                            setPostStatusByCode(uniqueCode, idPostServer, status);
                        } catch (JSONException | JsonSyntaxException jse) {
                            jse.printStackTrace();
                        }
                    }
                    message.setFlag(Flags.Flag.DELETED, true);
                } catch (Exception e) {
                    for (SendListener l : withListener(listener)) {
                        l.onFailed(userSettings, e);
                    }
                }
            }
        });
    }

    public boolean isPostSubscriptionMail(Message message) {
        boolean mailResponse = false;
        try {
            String subject = message.getSubject();
            if (subject != null && subject.equals(postSubscriptionSubject)) {
                return true;
            }
        } catch (MessagingException | NullPointerException ex) {
            ex.printStackTrace();
        }
        return mailResponse;
    }

    public boolean isCancelarMail(Message message) {
        boolean mailResponse = false;
        try {
            String subject = message.getSubject();
            if (subject != null && subject.equals(cancelarSubject)) {
                return true;
            }
        } catch (MessagingException | NullPointerException ex) {
            ex.printStackTrace();
        }
        return mailResponse;
    }

    public boolean isSubscriptionMail(Message message) {
        boolean mailResponse = false;
        try {
            String subject = message.getSubject();
            if (subject != null && subject.equals(subscriptionSubject)) {
                return true;
            }
        } catch (MessagingException | NullPointerException ex) {
            ex.printStackTrace();
        }
        return mailResponse;
    }
}
