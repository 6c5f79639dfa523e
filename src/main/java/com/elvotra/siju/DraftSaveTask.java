/*
 * Runs one draft save on a background thread and reports the stored draft's id back through a
 * Handler. The constructor captures everything the save needs. The background step has the
 * MessagingController from getInstance store the message, then posts the id it finds.
 */
package com.elvotra.siju;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import javax.mail.Message;

public class DraftSaveTask extends AsyncTask<Void,Void,Void> {
    UserSettings account;
    boolean saveAsDraft;
    int retryCount;
    Context context;
    Handler handler;
    Message message;
    long resultId,timestamp;

    public DraftSaveTask(Context context,UserSettings account,
                         Handler handler,Message message,long resultId,
                         boolean saveAsDraft,
                         long timestamp,int retryCount){
        this.context=context;
        this.account=account;
        this.handler=handler;
        this.message=message;
        this.timestamp=timestamp;
        this.resultId=resultId;
        this.saveAsDraft=saveAsDraft;
        this.retryCount=retryCount;

    }

    /**
     * Runs on the AsyncTask worker thread and overwrites resultId with the looked-up id, so
     * afterwards the field holds the stored draft's id.
     */
    protected Void saveDraftInBackground(Void... unusedParams) {
        MessagingController controller=MessagingController.getInstance(context);
        // The stored draft's id is found again by its Message-ID header.
        Message draft=controller.refreshMessage(account,message,resultId,saveAsDraft);
        resultId=controller.findMessageIdByHeader(draft);
        // Posted with what code 4 and the id boxed as obj, so the Handler's receiver must check
        // for that code and read obj as a Long.
        android.os.Message msg=android.os.Message.obtain(handler, 4, resultId);
        handler.sendMessage(msg);
        return null;
    }

    @Override
    protected Void doInBackground(Void[] objects) {
        return saveDraftInBackground(objects);
    }
}
