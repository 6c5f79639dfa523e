package com.elvotra.siju;

import android.content.Context;
import android.content.Intent;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A task that sends one mail through the SMTP server of the user's account. The subclass does
 * the work (doWork) with the steps given here: createMessage (a new mail from the account),
 * sendMessage (SMTP with the account's credentials) and reportError (the error notification,
 * when the user wants one for mail errors).
 */
public abstract class BaseSendTask {
    protected final Context context;
    protected final SettingsStore settings;
    protected final AccountStore accounts;

    protected BaseSendTask(Context context, SettingsStore settings, AccountStore accounts) {
        this.context = context;
        this.settings = settings;
        this.accounts = accounts;
    }

    protected abstract void onResult(int resultCode, Intent data);

    protected abstract void doWork();

    /**
     * A new mail in an SMTP session of the account, from the account's address (with its display
     * name) and dated now; the recipients and content are still to be set.
     */
    protected Message createMessage() throws MessagingException, UnsupportedEncodingException {
        UserSettings account = accounts.getAccount();
        MimeMessage message = new MimeMessage(createSession(account));
        message.setFrom(new InternetAddress(account.getEmail(), account.getDisplayName(), "UTF-8"));
        message.setSentDate(new Date());
        return message;
    }

    protected void sendMessage(Message message) throws MessagingException {
        Transport.send(message);
    }

    protected void reportError(MessagingException e) {
        UserSettings account = accounts.getAccount();
        if (account.isNotifyOnEmailError()) {
            NotificationHelper.obtain(context).showSendError(account, e);
        }
    }

    private static Session createSession(final UserSettings account) {
        Properties props = account.getSmtpProperties();
        return Session.getInstance(props, new javax.mail.Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(account.getEmail(), account.getPassword());
            }
        });
    }
}
