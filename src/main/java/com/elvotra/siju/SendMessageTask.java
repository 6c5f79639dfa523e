/*
 * Sends one message built by the base task; create takes the context and the settings and account
 * stores from app-wide singletons.
 */
package com.elvotra.siju;

import android.content.Context;
import android.content.Intent;

import java.io.UnsupportedEncodingException;

import javax.mail.MessagingException;

public class SendMessageTask extends BaseSendTask {

    SendMessageTask(Context context, SettingsStore settings,
                    AccountStore accounts) {
        super(context, settings,accounts);
    }

    public static SendMessageTask create(){
        Context context=AppContextHolder.getContext();
        SettingsStore settings=SettingsStore.getInstance();
        AccountStore accounts=AccountStore.getInstance();
        return new SendMessageTask(context,settings,accounts);
    }


    /**
     * Throws on every call, so this task has no result to handle.
     */
    @Override
    protected void onResult(int resultCode, Intent data) {
        throw new UnsupportedOperationException();
    }

    /**
     * Send failures go to reportError, while an encoding failure during message building is only
     * printed and reaches no error report.
     */
    @Override
    protected void doWork() {
        try {
            sendMessage(createMessage());
        } catch (MessagingException e) {
            reportError(e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
