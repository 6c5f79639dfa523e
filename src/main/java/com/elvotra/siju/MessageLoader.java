package com.elvotra.siju;

import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;

/**
 * Loads a stored mail for the reader in two steps through the LoaderManager: first the record
 * (header data), then its details (parsed body file, HTML text, attachments, inline-image map).
 * refresh() downloads the full mail from the server through MessagingController and loads the
 * details again. Callbacks arrive on the main thread.
 */
public class MessageLoader {

    public interface MessageLoaderCallback {
        void onMessageLoaded(EmailMessage mail);

        void onInvalidId();

        void onDetailsLoaded(MessageViewInfo info);

        void onDetailsUpdated(MessageViewInfo info);

        void onNetworkError();

        void onLoadError();

        void onProgress(int progress, int max);
    }

    private static final int RECORD_LOADER_ID = 1;
    private static final int DETAILS_LOADER_ID = 2;

    private final Context context;
    private final LoaderManager loaderManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MessageLoaderCallback callback;
    private String messageId;
    private UserSettings account;
    private EmailMessage record;
    private boolean detailsLoaded;
    private boolean retained;

    public MessageLoader(Context context, LoaderManager loaderManager, FragmentManager fragmentManager,
                         MessageLoaderCallback callback) {
        this.context = context.getApplicationContext();
        this.loaderManager = loaderManager;
        this.callback = callback;
    }

    /**
     * @param account the account the mail belongs to; null reads the stored settings
     */
    public void load(String messageId, UserSettings account) {
        this.messageId = messageId;
        this.account = account != null ? account : new UserSettings(context, SijuApplication.getInstance().getPrefs());
        Long id = parseId(messageId);
        if (id == null) {
            callback.onInvalidId();
            return;
        }
        if (retained) {
            retained = false;
            loaderManager.initLoader(RECORD_LOADER_ID, null, recordCallbacks);
        } else {
            loaderManager.restartLoader(RECORD_LOADER_ID, null, recordCallbacks);
        }
    }

    /**
     * Downloads the whole mail from the server, then loads its details again
     * (onDetailsUpdated), or reports onNetworkError.
     */
    public void refresh() {
        if (messageId == null || parseId(messageId) == null) {
            return;
        }
        MessagingController.getInstance(context).requestMessageRemote(account, messageId, new ComposeListenerAdapter() {
            @Override
            public void logInfo(UserSettings settings, String tag, String mid) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onProgress(100, 100);
                            loaderManager.restartLoader(DETAILS_LOADER_ID, null, detailsCallbacks);
                        }
                    }
                });
            }

            @Override
            public void logError(UserSettings settings, String tag, String mid, Throwable ex) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onNetworkError();
                        }
                    }
                });
            }
        });
    }

    /**
     * Called when the activity is recreated for a configuration change: the loaders and their
     * results are kept, and the next load reconnects to them.
     */
    public void retain() {
        retained = true;
    }

    /**
     * Stops loading and reporting for good.
     */
    public void cancel() {
        callback = null;
        loaderManager.destroyLoader(RECORD_LOADER_ID);
        loaderManager.destroyLoader(DETAILS_LOADER_ID);
    }

    private static Long parseId(String messageId) {
        try {
            long id = Long.parseLong(messageId);
            return id > 0 ? id : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private final LoaderManager.LoaderCallbacks<EmailMessage> recordCallbacks = new LoaderManager.LoaderCallbacks<EmailMessage>() {
        @Override
        public Loader<EmailMessage> onCreateLoader(int id, Bundle args) {
            return new RecordLoader(context, parseId(messageId));
        }

        @Override
        public void onLoadFinished(Loader<EmailMessage> loader, EmailMessage data) {
            if (callback == null) {
                return;
            }
            if (data == null) {
                callback.onInvalidId();
                return;
            }
            record = data;
            callback.onMessageLoaded(data);
            if (detailsLoaded) {
                loaderManager.initLoader(DETAILS_LOADER_ID, null, detailsCallbacks);
            } else {
                loaderManager.restartLoader(DETAILS_LOADER_ID, null, detailsCallbacks);
            }
        }

        @Override
        public void onLoaderReset(Loader<EmailMessage> loader) {
        }
    };

    private final LoaderManager.LoaderCallbacks<MessageViewInfo> detailsCallbacks = new LoaderManager.LoaderCallbacks<MessageViewInfo>() {
        @Override
        public Loader<MessageViewInfo> onCreateLoader(int id, Bundle args) {
            return new DetailsLoader(context, record != null ? record.getId() : parseId(messageId));
        }

        @Override
        public void onLoadFinished(Loader<MessageViewInfo> loader, MessageViewInfo data) {
            if (callback == null) {
                return;
            }
            if (data == null) {
                callback.onLoadError();
                return;
            }
            if (detailsLoaded) {
                callback.onDetailsUpdated(data);
            } else {
                detailsLoaded = true;
                callback.onDetailsLoaded(data);
            }
        }

        @Override
        public void onLoaderReset(Loader<MessageViewInfo> loader) {
        }
    };

    /**
     * A loader of one mail by id that keeps its result and hands it on again when restarted.
     */
    abstract static class CachedLoader<T> extends AsyncTaskLoader<T> {
        final Long id;
        private T result;

        CachedLoader(Context context, Long id) {
            super(context);
            this.id = id;
        }

        @Override
        protected void onStartLoading() {
            if (result != null) {
                deliverResult(result);
            } else {
                forceLoad();
            }
        }

        @Override
        public void deliverResult(T data) {
            result = data;
            super.deliverResult(data);
        }
    }

    /**
     * Reads the record from the database; null when no mail has the id.
     */
    static class RecordLoader extends CachedLoader<EmailMessage> {
        RecordLoader(Context context, Long id) {
            super(context, id);
        }

        @Override
        public EmailMessage loadInBackground() {
            return id == null ? null : EmailMessage.findById(EmailMessage.class, id);
        }
    }

    /**
     * Parses the stored body file: the text as HTML, the attachments (not the inline ones, which
     * the body shows) and the map of inline images. A mail whose body was not downloaded gives
     * details without a message.
     */
    static class DetailsLoader extends CachedLoader<MessageViewInfo> {
        DetailsLoader(Context context, Long id) {
            super(context, id);
        }

        @Override
        public MessageViewInfo loadInBackground() {
            EmailMessage record = id == null ? null : EmailMessage.findById(EmailMessage.class, id);
            if (record == null) {
                return null;
            }
            Message message = record.getMessage();
            if (message == null) {
                return MessageViewInfo.create(record, null, record.isMessageIncomplete);
            }
            try {
                String text = MessageTextExtractor.extractTextAs(message, BodyFormat.HTML);
                List<AttachmentViewInfo> attachments = new ArrayList<>();
                for (AttachmentViewInfo attachment : MessagingController.getAttachments(message, true)) {
                    if (!attachment.inlineAttachment) {
                        attachments.add(attachment);
                    }
                }
                return MessageViewInfo.create(record, message, record.isMessageIncomplete, message, text,
                        attachments, AttachmentUriMap.create(message), null, null);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
