/*
 * Keeps an IMAP inbox connection open on a background worker thread and passes newly arrived mail
 * to MessagingController, recording handled messages in MessageLog and a custom review flag.
 * onStartCommand initialises state once and starts three timers. The watchdog runs every 300000
 * ms, the refresh every idleInterval ms and the monitor every 30000 ms. The monitor and the
 * watchdog may interrupt the worker and call setConnectionActive, which either closes the folder
 * and store or connects again. When it connects, it searches for unhandled messages, runs them
 * through processMessages and then blocks in IMAP IDLE or polls. Static fields expose status
 * timestamps, the open UIDFolder and flag helpers to other classes.
 */
package com.elvotra.siju;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.event.MessageCountAdapter;
import javax.mail.event.MessageCountEvent;
import javax.mail.internet.InternetAddress;
import javax.mail.search.AndTerm;
import javax.mail.search.FlagTerm;

public class MailMonitorService extends Service {

    /**
     * Custom IMAP keywords. Messages carrying reviewFlag or downloadedPartialFlag are left out of
     * the search that runs after each connect.
     */
    public static Flags reviewFlag = new Flags("SIJU_REVIEW");
    public static Flags downloadedPartialFlag = new Flags("SIJU_DOWNLOADED_PARTIAL");

    private Thread workerThread = null;
    private boolean started=false;


    private Folder inbox = null;
    private Store mailStore = null;
    private Properties mailProperties = null;
    private Session mailSession;
    /**
     * These negated flag terms are combined in setConnectionActive into "not reviewed AND not
     * deleted AND not partial".
     */
    private FlagTerm notReviewedTerm = new FlagTerm(new Flags(reviewFlag),false);
    private FlagTerm notDeletedTerm = new FlagTerm(new Flags(Flags.Flag.DELETED),false);
    private FlagTerm notPartialTerm = new FlagTerm(new Flags(downloadedPartialFlag),false);
    /**
     * Set to the inbox by the worker once it opens. While it is null, findMessageByUid returns
     * null and setMessageFlag returns false.
     */
    public static UIDFolder uidFolder;

    /**
     * Period of the refresh timer. onStartCommand sets it to 300000 ms when the lite preference is
     * on, otherwise to 60000 ms.
     */
    private int idleInterval;

    /**
     * Reset to zero at the start of each processMessages call and incremented by
     * onConnectionFailed.
     */
    private int failureCount = 0;
    private UserSettings accountSettings;
    /**
     * Set by onDestroy. Once it is true, the monitor and watchdog timers stop calling
     * setConnectionActive.
     */
    public boolean stopping=false;
    public boolean forceSync=false;
    private Boolean closeSession=false;
    private Boolean modeActive=false;

    private FriendStore blockList;

    /**
     * Millisecond timestamps. onStartCommand resets most of them to 0. The monitor subtracts them
     * from the current time to find how long each kind of activity has been quiet.
     */
    public static Long connectTime=0L;
    public static Long lastPollTime=0L;
    public static Long lastActivityTime=0L;
    public static Long lastCheckTime=0L;
    public static Long lastRefreshTime=0L;
    public static Long lastSyncTime=0L;
    public static boolean connecting=false;
    public static boolean processing;
    public static boolean syncing;
    public static boolean reconnecting;
    public static boolean paused;
    public static String statusText="";
    /**
     * Returns null when no folder is open or the UID lookup throws. The error is only printed.
     */
    public static Message findMessageByUid(Long uid, String folderName) {
         Message msg=null;
        try {
            if (uidFolder!=null) msg = uidFolder.getMessageByUID(Long.valueOf(uid));
        } catch (MessagingException e) {
            e.getMessage();
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * onStartCommand returns at once after the first start, so this intent has an effect only
     * while the service is not yet running.
     */
    public static void resetIdle(Context context) {
        Intent intent = new Intent(context, MailMonitorService.class);
        intent.setAction("com.elvotra.siju.nauta.actions.action_reset_idle");
        context.startService(intent);
    }

    /**
     * Baselines for app-received bytes. lastRxSnapshot is used by the watchdog and lastRxBytes by
     * the monitor. Both start at 0, so the first difference each timer computes equals the whole
     * app byte count.
     */
    Long lastRxSnapshot=0L;
    Long lastRxBytes=0L;
    private EventBroadcastReceiver statusNotifier;


    /**
     * Every 30 s, on a fresh thread, this decides whether the worker is restarted, dropped or left
     * running. setConnectionActive starts a new worker only when none is alive, so when neither
     * interrupt branch fires the existing connection is kept.
     */
    private void scheduleMonitor() {
        try {

            TimerTask task=new TimerTask() {

               @Override
                public void run() {

                   new Thread(new Runnable() {
                       @Override
                       public void run() {
                           Long timeNow = System.currentTimeMillis();

                           Long txNow = NetworkUtils.getAppTxBytes(getApplicationContext());
                           Long rxNow = NetworkUtils.getAppRxBytes(getApplicationContext());
                           Long rxTotal = NetworkUtils.getTotalRxBytes();
                           Long rxDiff = rxNow-lastRxBytes;
                           Long rxTotalEx = rxNow + txNow;

                           //Condiciones de Timing
                           Long msSinceActive = timeNow - connectTime;
                           Long msSinceProcessed = timeNow - lastActivityTime;
                           Long msSinceLastCheck =  timeNow - lastCheckTime;
                           Long msSinceLastPoll =  timeNow - lastPollTime;
                           Long msSinceLastSync =  timeNow - lastSyncTime;

                           // Stored in fields rather than locals so that the worker's failure
                           // paths can read the same values when deciding whether to post a
                           // notice.
                           closeSession = SettingsActivity.GeneralSettingsFragment.getBooleanPref(getApplicationContext(),SettingsActivity.getKeyCloseSession());

                           modeActive=accountSettings.updateSaveMode(MailMonitorService.this);

                           // Example: rxNow 50000 and lastRxBytes 30000 give rxDiff 20000, which
                           // exceeds 10240. If the connect, activity, check and sync times are all
                           // more than 30 s old, the worker is interrupted and replaced below.
                           if ((rxDiff>10*1024)&&(msSinceActive>30000)&&(msSinceProcessed>30000)&&(msSinceLastCheck>30000)&&(msSinceLastSync>30000))
                               if ((workerThread!=null)&&workerThread.isAlive()) {
                                   workerThread.interrupt();
                                   workerThread=null;
                               }
                           //Condicion -> En modo ahorro....
                           //si -> no reconectar IDLE -> Soltar
                           if (closeSession||modeActive ){
                               if ((workerThread!=null)&&workerThread.isAlive()) {
                                   workerThread.interrupt();
                                   workerThread = null;
                               }

                           }
                           if (!stopping) {
                               setConnectionActive(!closeSession && !modeActive);
                               // The baseline advances only while the service is not stopping.
                               lastRxBytes = rxNow;

                               Log.d("Monitor", " Closet " + closeSession.toString() + " ModeActive " + modeActive.toString());
                           }
                       }
                   }).start();
                }
            };
            (new Timer()).schedule(task, 0, 30000);

        }catch (Exception e) {
        }
    }

    /**
     * Every idleInterval ms, sends pending confirmations using a fresh UserSettings so changed
     * preferences apply. Timer.schedule throws if the period is zero or negative, so idleInterval
     * must be set first.
     */
    private void scheduleRefresh() {


        TimerTask taskRefresh=new TimerTask() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Stamped both before and after the send, so the value reflects the start
                        // while the send runs and the finish afterwards.
                        lastRefreshTime = System.currentTimeMillis();
                        UserSettings account=new UserSettings(getApplicationContext(), SijuApplication.getInstance().getPrefs());

                        MessagingController.getInstance(MailMonitorService.this).sendPendingConfirmations(account,forceSync,null);
                        lastRefreshTime = System.currentTimeMillis();
                    }
                }).start();
            }
        };
        (new Timer()).schedule(taskRefresh, 0, idleInterval);
    }

    /**
     * Every 5 minutes, this forces a reconnect (or a close, depending on settings) when the app
     * received no bytes since the last snapshot. The snapshot moves only when bytes did arrive.
     * Example: a snapshot of 120000 and a reading of 120000 give a diff of 0, so the worker is
     * interrupted.
     */
    private void scheduleWatchdog() {

        TimerTask task=new TimerTask(){
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Long rxNow = NetworkUtils.getAppRxBytes(getApplicationContext());
                        Long rxDiff =  rxNow - lastRxSnapshot;
                        Log.d("MONITOR","Ahora: "+rxNow +" Antes: "+lastRxSnapshot);


                        if (rxDiff==0L)
                        {
                            Log.d("MONITOR"," Mas de 5 min sin Connexion");
                            // These locals shadow the fields of the same name, so the worker's
                            // error paths keep the values last stored by the monitor.
                            Boolean closeSession = SettingsActivity.GeneralSettingsFragment.getBooleanPref(getApplicationContext(),SettingsActivity.getKeyCloseSession());
                            Boolean modeActive = accountSettings.updateSaveMode(MailMonitorService.this);
                            if (!stopping) {
                                if ((workerThread != null) && workerThread.isAlive()) {
                                    workerThread.interrupt();
                                    workerThread = null;
                                }

                                setConnectionActive((!closeSession && !modeActive));
                            }
                        }
                        else
                        {
                            lastRxSnapshot=rxNow;
                            Log.d("MONITOR"," Ultimo:"+lastRxSnapshot.toString()+" Recibiendo: "+rxNow.toString()+" Diferencia Rx:" + rxDiff.toString());
                        }
                    }
                }).start();
            }


        };

        (new Timer()).schedule(task, 0, 300000);
    }
    /**
     * onConnectionFailed calls this from the worker itself, so the worker interrupts its own
     * thread. Clearing the reference lets the next timer tick start a fresh worker.
     */
    private void stopConnectionThread() {
        if ((workerThread!=null)&&workerThread.isAlive()){

            workerThread.interrupt();;
            workerThread=null;}

    }




    /**
     * Recomputed from LicenseChecker at start. It is cleared on each successful folder open and
     * set by every connection failure.
     */
    private static boolean trialExpired=false;

    public MailMonitorService() {
        super();
    }



    public static boolean isTrialExpired() {
        return trialExpired;
    }




    /**
     * Does nothing while a worker is alive. With start true, the new worker connects, handles
     * pending mail and then never leaves its IDLE or poll loop except by exception. With start
     * false, it closes the folder and store. Any exception, including an interrupt during
     * Thread.sleep, goes to the outer catch, which counts it as a failure.
     */
    private void setConnectionActive(final Boolean start) {

        if ((workerThread == null) || !workerThread.isAlive()) {
            workerThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        if (start) {
                            // Se configura la Sesion con los parametros de la cuenta
                            UserSettings account=new
                            UserSettings(getApplicationContext(), SijuApplication.getInstance().getPrefs());
                             // Properties come from a UserSettings built fresh from preferences,
                             // so account changes apply on each reconnect.
                             mailProperties=account.getImapProperties();
                            mailSession = null;
                            mailStore = null;
                            // A session of its own, so the account's current IMAP properties apply
                            // (the process-wide default session keeps whatever it was first given).
                            mailSession = Session.getInstance(mailProperties,null);
                            mailStore = mailSession.getStore("imap");
                            connecting = true;
                            statusNotifier.sendConnectionChangedWithExtra(getApplicationContext(), "Conectando...");
                            if (!mailStore.isConnected())
                                mailStore.connect(account.getEmail(), account.getPassword());

                            connectTime=System.currentTimeMillis();
                            // The folder name comes from MainActivity.IB().
                            inbox=mailStore.getFolder(MainActivity.IB());
                            if ((inbox!=null)&&inbox.exists()) {
                                uidFolder=(UIDFolder)inbox;
                                // Mode 2 is Folder.READ_WRITE, which is required for setting flags
                                // and for expunge.
                                inbox.open(2);
                                boolean supportsIdle = false;
                                trialExpired = false;
                                connecting = false;
                                statusNotifier.sendConnectionChanged(getApplicationContext());
                                AndTerm andTerm=new AndTerm(notReviewedTerm,notDeletedTerm);
                                AndTerm fullTerm=new AndTerm(andTerm,notPartialTerm);
                                // Finds the messages not yet handled, not deleted and not
                                // partially downloaded. These are processed before the listener is
                                // attached.
                                Message unreviewedMessages[] = inbox.search(fullTerm);
                                processMessages(account,unreviewedMessages,true);
                                lastActivityTime=System.currentTimeMillis();
                                try {
                                    // Removes messages flagged DELETED, such as those from senders
                                    // in the block list.
                                    inbox.expunge();
                                } catch (MessagingException e)
                                {
                                    if (account.isShowNetworkErrors()){
                                        if (e.getMessage()!=null) Toast.makeText(getApplicationContext() , e.getMessage(), Toast.LENGTH_SHORT).show();}
                                    e.printStackTrace();
                                }
                                // Later deliveries come through this listener. Each event builds a
                                // fresh UserSettings so current preferences apply.
                                inbox.addMessageCountListener(new MessageCountAdapter() {
                                    // Updating lastActivityTime keeps the monitor from restarting
                                    // the worker for the next 30 s.
                                    public void messagesAdded(MessageCountEvent e) {
                                        statusNotifier.sendConnectionChanged(getApplicationContext());
                                        lastActivityTime=System.currentTimeMillis();
                                        Message[] unreviewedMessages = e.getMessages();
                                        UserSettings account=new
                                                UserSettings(getApplicationContext(), SijuApplication.getInstance().getPrefs());
                                        processMessages(account,unreviewedMessages,false);


                                    }
                                });


                                // Poll interval of 180000 ms (3 minutes), used when the server
                                // does not support IDLE.
                                int delay=Integer.parseInt("180000");
                                // The first idle() call probes for support. A MessagingException
                                // switches to polling. FolderClosedException means the connection
                                // is gone: it is recorded as a failure and rethrown to the outer
                                // catch.
                                try {
                                    if (inbox instanceof IMAPFolder) {
                                        ((IMAPFolder) inbox).idle();
                                        supportsIdle = true;
                                    }
                                } catch (FolderClosedException fex) {
                                    onConnectionFailed();
                                    throw fex;
                                } catch (MessagingException mex) {
                                    supportsIdle = false;
                                }
                                // Each idle() call returns after server activity and is
                                // re-entered. In polling mode, getMessageCount makes a round trip
                                // to the server every 3 minutes.
                                for (; ; ) {
                                    if (supportsIdle && inbox instanceof IMAPFolder) {
                                        ((IMAPFolder) inbox).idle();
                                    } else {
                                        Thread.sleep(delay);

                                        inbox.getMessageCount();
                                    }
                                }

                            }
                            else
                            {
                                // The folder is missing. A notice is posted only when neither
                                // close-session nor save mode was active at the monitor's last
                                // check.
                                onConnectionFailed();
                                if (!modeActive&&!closeSession)
                                    statusNotifier.sendConnectionNotice(MailMonitorService.class,
                                            getApplicationContext(),
                                            "error");



                            }
                        }
                        else
                        {   // Se cierra la sesion
                            // Closing with expunge true also removes messages flagged DELETED. At
                            // this point workerThread refers to this closing thread itself.
                            if ((inbox!=null)&&(inbox.isOpen()))
                            {       inbox.close(true);}
                            if ((mailStore!=null)&&(mailStore.isConnected())){
                                mailStore.close();
                                }
                            if (workerThread!=null)
                                workerThread.interrupt();
                    }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionFailed();
                        if (!modeActive&&!closeSession)
                            statusNotifier.sendConnectionNotice(MailMonitorService.class,
                                    getApplicationContext(),
                                    e.getMessage());

                        // Uses the accountSettings created in onStartCommand, not the fresh
                        // account built inside the try block.
                        if (accountSettings.isShowNetworkErrors()){
                            if (e.getMessage()!=null) {new Handler(Looper.getMainLooper()).post(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext() ,e.getMessage(), Toast.LENGTH_LONG).show();

                                }
                            });

                               }
                        }
                    }
                }
            });
            workerThread.start();
        }
    }

    /**
     * Runs on the worker thread for the startup batch and from the message-count listener for
     * later arrivals. Messages are cast to IMAPMessage. On the first run (the firstTime
     * preference), each message is only flagged reviewed and its first sender recorded. Otherwise
     * each message is classified and logged. Both paths end by expunging and clearing processing.
     */
    private void processMessages(UserSettings account, Message[] messages, boolean batch) {
        int i;
        boolean firstTime=SettingsActivity.GeneralSettingsFragment.getBooleanPref(this, "firstTime");
        processing=true;
        failureCount=0;
        if (!firstTime) {
            for (i = 0; i < messages.length; i++) {
                IMAPMessage unreviewedMessage = (IMAPMessage) messages[i];
                // Peek mode means reading the content below does not set the \Seen flag.
                unreviewedMessage.setPeek(true);
                lastActivityTime=System.currentTimeMillis();
                try {
                    List<String> senders = new ArrayList<String>();
                    Address[] from=unreviewedMessage.getFrom();
                    if ((from!=null)&&(from.length>0)) {
                        Address[] recipients = unreviewedMessage.getRecipients(Message.RecipientType.TO);
                        for (Address f:from) {
                            String stringFrom= ((InternetAddress)f).toUnicodeString().replaceAll("\"", "\\\"");

                            senders.add(stringFrom);
                            Log.d("ww", "from" + stringFrom);
                        }

                        String to="";
                        // to holds the first TO address, or stays empty when there is none.
                        if ((recipients!=null)&&(recipients.length>0)){
                            to=((InternetAddress) recipients[0]).getAddress();
                        }

                        // Only the first From address is checked. The DELETED flag takes effect at
                        // the expunge at the end of this method.
                        if (blockList.isStoredEmail(((InternetAddress)from[0]).getAddress())){
                            unreviewedMessage.setFlag(Flags.Flag.DELETED, true);

                        }else
                        {
                            // With no open folder the loop stops, and the remaining messages are
                            // left for a later search.
                            if (uidFolder!=null)
                            {   long uid=uidFolder.getUID(unreviewedMessage);
                                // A UID already in MessageLog was handled before, so the message
                                // just gets the review flag and is excluded from future searches.
                                if (MessageLog.existsByUid(uid)) {
                                    unreviewedMessage.setFlags(reviewFlag, true);
                                }else {
                                    Object content=unreviewedMessage.getContent();
                                    String body=MessagingController.getInstance(this).getPlainText(unreviewedMessage,content);
                                    String reference="";
                                    try {
                                        // Only the first In-Reply-To value is used. reference
                                        // stays empty when the header is absent or blank.
                                        String[] headers = unreviewedMessage.getHeader("In-Reply-To");
                                        if (headers != null) {
                                            if (headers[0].length()>0) {
                                                reference=headers[0];
                                            }

                                        }
                                    } catch (MessagingException mex) {
                                        mex.printStackTrace();
                                    }

                                    // Confirmation replies go to parseIncomingBody. Other mail is
                                    // built into a record and passed on only while the email
                                    // feature is active.
                                    if (MessagingController.getInstance(this).isConfirmationMessage(body,((InternetAddress) from[0]).getAddress(),to,reference)){
                                        MessagingController.getInstance(this).parseIncomingBody(account,body,unreviewedMessage, Long.valueOf(uid),(InternetAddress)from[0]);
                                    }else {
                                        if (account.isEmailActive()) {
                                            EmailMessage emailMessage=MessagingController.getInstance(this).buildMessageRecord(uid,unreviewedMessage,content,senders,body);
                                            MessagingController.getInstance(this).processIncoming(account,emailMessage,unreviewedMessage);
                                        }
                                    }
                                    // Example: senders ["b@x", "a@x"] are stored as "a@x,b@x".
                                    Collections.sort(senders);
                                    String sendersString = TextUtils.join(",", senders);

                                        long timeSent=0L;
                                    // timeSent stays 0 when the message has no sent date. Saving
                                    // the log entry makes existsByUid true for this UID next time.
                                    if (unreviewedMessage.getSentDate()!=null) timeSent=unreviewedMessage.getSentDate().getTime();
                                        MessageLog sentLog=new MessageLog(sendersString,unreviewedMessage.getSubject(),Long.valueOf(timeSent),Long.valueOf(uid),unreviewedMessage.getSize());
                                            sentLog.save();

                                }
                            }
                            else
                            {
                                processing=true;
                                break;
                            }

                        }
                    }else {

                        // Mail without any From address is flagged reviewed without further
                        // handling.
                        unreviewedMessage.setFlags(reviewFlag, true);
                    }
                } catch (MessagingException e) {
                    // A failure affects only the current message. The loop moves on to the next
                    // one.
                    e.printStackTrace();

                    if (account.isShowNetworkErrors())
                    {if (e.getMessage()!=null) Toast.makeText(getApplicationContext() , e.getMessage(), Toast.LENGTH_SHORT).show();}
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();

                    if (account.isShowNetworkErrors())
                    {if (e.getMessage()!=null) Toast.makeText(getApplicationContext() , e.getMessage(), Toast.LENGTH_SHORT).show();}
                    e.printStackTrace();
                }

                lastActivityTime=System.currentTimeMillis();

            }
        }
        else
        {

            // First-run path: messages are only flagged reviewed, and their first sender is passed
            // to AboutTheme.senderFilter.
            for (Message unreviewedMessage: messages) {

                try {

                    List<String> senders = new ArrayList<String>();
                    Address[] addresses = unreviewedMessage.getFrom();
                    if ((addresses!=null)&&(addresses.length>0)) {
                        for (Address currentAddress : addresses) {

                            senders.add(((InternetAddress) currentAddress).toUnicodeString().replaceAll("\"", "\\\""));
                        }

                        AboutTheme.senderFilter.addSender(senders.get(0));


                    }
                    unreviewedMessage.setFlags(reviewFlag,true);


                } catch (MessagingException mex) {
                    mex.printStackTrace();
                }

            }

            lastActivityTime=System.currentTimeMillis();

            // Cleared after the first batch, so later calls take the normal path.
            SettingsActivity.GeneralSettingsFragment.putBooleanPref(getApplicationContext(), "firstTime",false);
        };
        try {
            inbox.expunge();
        } catch (MessagingException e)
        {
            e.printStackTrace();
        }
        processing=false;
    }

    /**
     * Returns true only when a folder is open and the flag was set without a MessagingException.
     */
    public static boolean setMessageFlag(Long uid,Flags.Flag flag,boolean active){
        boolean result=false;
        Message msg;
        try {
            if (uidFolder!=null) {
                msg= uidFolder.getMessageByUID(Long.valueOf(uid));
                msg.setFlag(flag, active);
                result=true;
                }
            } catch (MessagingException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
       // Setting stopping first keeps the timers from reconnecting. The old worker is interrupted,
       // then a new thread closes the folder and store.
       try {
            stopping=true;
            if ((workerThread != null) && workerThread.isAlive()) {
                workerThread.interrupt();
                workerThread = null;
            }

            setConnectionActive(false);

        }
        catch (Exception ex){}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The started guard makes the setup below run once per service instance. Later start
        // commands are ignored.
        if (started) return START_STICKY;
        started=true;


            connectTime=0L;
            lastPollTime=0L;
            lastActivityTime=0L;
            lastCheckTime=0L;
            lastRefreshTime=0L;
            processing=false;
            syncing=false;
            reconnecting=false;
            paused=false;
            started=true;
            // The order matters. idleInterval must be set before scheduleRefresh. statusNotifier,
            // blockList and accountSettings must be set before the timers start, because the
            // worker and the timers use them.
            accountSettings=new UserSettings(this, SijuApplication.getInstance().getPrefs());
            // trialExpired is true when LicenseChecker reports no active license.
            trialExpired=!LicenseChecker.hasActiveLicense(getApplication());

        idleInterval=SettingsActivity.GeneralSettingsFragment.getBooleanPref(getApplicationContext(),
                    "activateSijuLiteKey")?300000:60000;



            statusNotifier=new EventBroadcastReceiver();

            blockList=FriendStore.newInstance(getApplicationContext());


            // The return value is not kept here. The monitor calls this again on every tick and
            // stores the result in modeActive.
            accountSettings.updateSaveMode(this);

        scheduleWatchdog();
        scheduleRefresh();
        scheduleMonitor();

        return START_STICKY;
    }



    /**
     * Clears inbox, marks trialExpired, counts the failure and drops the worker so the next timer
     * tick can start a new one.
     */
    private void onConnectionFailed() {
        inbox=null;
        trialExpired=true;
        failureCount++;
        stopConnectionThread();


    }



}
