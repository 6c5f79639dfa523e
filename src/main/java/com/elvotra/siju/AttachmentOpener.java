/*
 * Opens or saves one message attachment on behalf of EmailMessageActivity. open() either launches
 * the viewer directly or, when the part still needs download, goes through runAfterFetch, which
 * marks the content available, dismisses progress and posts the launch to the UI thread. ViewTask
 * builds a VIEW intent in the background and starts the matching activity when done.
 * buildViewIntent tries the reported MIME type, then a type derived from the file name, then
 * octet-stream, counting matching activities each time. saveTo and saveToDownloads check storage
 * state and free space, then SaveTask copies the content into a uniquely named file in the chosen
 * directory.
 */
package com.elvotra.siju;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.elvotra.siju.nauta.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.internet.MimeBodyPart;

import org.apache.commons.io.IOUtils;

public class AttachmentOpener {
    private final EmailMessageActivity activity;
    private final AttachmentViewInfo attachmentInfo;
    private final Context context;
    private final DownloadManager downloadManager;
    private final MessagingController message;

    AttachmentOpener(MessagingController message, DownloadManager downloadManager, EmailMessageActivity emailMessageActivity, AttachmentViewInfo attachmentViewInfo) {
        // The application context is used for toasts, package queries and starting the viewer.
        this.context = emailMessageActivity.getApplicationContext();
        this.message = message;
        this.downloadManager = downloadManager;
        this.activity = emailMessageActivity;
        this.attachmentInfo = attachmentViewInfo;
    }

    private Intent createViewIntent(String contentType, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, contentType);
        addViewFlags(intent);
        return intent;
    }



    /**
     * Tries a content URI intent first. If no activity handles it, tries a file URI to the cached
     * copy in AttachmentStore. If neither matches, it returns the first intent with a count of 0,
     * so hasViewers() is false.
     */
    private ViewerMatch findViewer(Uri uri, String contentType) {
        Intent intent = createFallbackIntent(uri, contentType);
        int matches = countViewers(intent);
        if (matches > 0) {
            return new ViewerMatch(intent, matches);
        }

        // The cached file is only used here to ask which viewers accept it; buildViewIntent later
        // fills it when this file URI wins.
        File cached = AttachmentStore.getCachedFile(this.context, this.attachmentInfo.displayName);
        uri = Uri.fromFile(cached);

        Intent mirrorIntent = createViewIntent(contentType, uri);
        matches = countViewers(mirrorIntent);
        if (matches > 0) {
            return new ViewerMatch(mirrorIntent, matches);
        }

        return new ViewerMatch(intent, matches);
    }

    private void addViewFlags(Intent intent) {
        // Starting an activity from a non-activity context, such as the application context used
        // here, requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    }

    private void saveAttachment(File directory) {
        // Saving requires mounted external storage; otherwise a not-saved toast is shown and
        // nothing is written.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            showToast(context.getString(R.string.message_view_status_attachment_not_saved));
            return;
        }

        // Compares the attachment size with free space in the target directory; for example, 5 MB
        // to save with 3 MB free shows the no-space toast.
        if (this.attachmentInfo.size > directory.getFreeSpace()) {
            showToast(this.context.getString(R.string.message_view_status_no_space));
            return;
        }

        // Content that still needs download goes through runAfterFetch first; both branches end in
        // SaveTask.
        if (attachmentInfo.needsDownload()) {
            openSavedFile((MimeBodyPart) this.attachmentInfo.part, directory);
        } else {
            saveInBackground(directory);
        }
    }

    private void openRemotePart(MimeBodyPart mimeBodyPart) {
        runAfterFetch(mimeBodyPart, new Runnable() {
            @Override
            public void run() {
                AttachmentOpener.this.launchViewer();
            }
        });
    }

    private void openSavedFile(MimeBodyPart mimeBodyPart, final File file) {
        runAfterFetch(mimeBodyPart, new Runnable() {
            @Override
            public void run() {
                saveInBackground(file);
            }
        });
    }

    /**
     * Marks the content available and dismisses progress, then posts the runnable to the UI
     * thread, where it starts an AsyncTask.
     */
    private void runAfterFetch(MimeBodyPart mimeBodyPart, Runnable runnable) {
        this.attachmentInfo.setContentAvailable();
        this.activity.dismissProgress();
        this.activity.postOnUi(runnable);
    }

    private int countViewers(Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept an implicit intent with the
        // default category, which is what startActivity can resolve.
        return this.context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size();
    }

    private Intent createFallbackIntent(Uri uri, String str) {
        // The URI carries the MIME type, and the read grant lets the chosen viewer open a content
        // URI it does not own.
        uri = AttachmentUriProvider.getUriWithMimeType(uri, str);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, str);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        addViewFlags(intent);
        return intent;
    }

    private void saveInBackground(File file) {
        // Uses the thread pool executor, so several saves can run at once instead of queuing one
        // after another.
        new SaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
    }

    private void showToast(String msg) {
        Toast.makeText(this.context, msg, Toast.LENGTH_LONG).show();
    }

    private File prepareFile(File file) throws IOException {
        // Builds a unique name in the directory from the sanitized display name, so an existing
        // file is not overwritten, and then copies the content into it.
        file = FileUtils.createUniqueFile(file, FileUtils.sanitizeFilename(this.attachmentInfo.displayName));
        copyContentTo(file);
        return file;
    }

    private void launchViewer() {
        new ViewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Runs on ViewTask's background thread. It returns null when no content URI can be obtained,
     * and onIntentReady then shows the no-viewer toast.
     */
    private Intent buildViewIntent() {
        Uri uri;
        try {
            uri = AttachmentUriProvider.getContentUri(this.context, this.attachmentInfo.internalUri);
        } catch (IOException | NullPointerException e) {
            return null;
        }
        String filename = this.attachmentInfo.displayName;
        String guessMimeTypeFromExtension = AttachmentIcons.getIconType(filename);
        String reportedContentType = this.attachmentInfo.mimeType;
        ViewerMatch match;

        // When the reported type is not the default type, it is tried first and the name-derived
        // type is tried only if it differs. For example, a reported "application/pdf" with no
        // viewers on a file named "a.jpg" falls back to the type derived from ".jpg".
        if (!AttachmentIcons.isDefaultMimeType(reportedContentType)) {
            match = findViewer(uri, reportedContentType);
            if (!match.hasViewers() && !guessMimeTypeFromExtension.equals(reportedContentType)) {
                match = findViewer(uri, guessMimeTypeFromExtension);
            }
        } else {
            match = findViewer(uri, guessMimeTypeFromExtension);
        }

        // octet-stream is the last resort when neither type found a viewer.
        if (!match.hasViewers()) {
            match = findViewer(uri, "application/octet-stream");
        }

        Intent intent;
        // A file URI match points at the AttachmentStore copy, so the content is copied there
        // first to give the viewer real data. If the copy fails, a content URI intent typed as
        // octet-stream is used instead.
        if (match.hasViewers() && match.isFileUri()) {
            try {
                File file = AttachmentStore.getOrCreateFile(this.context, filename);

                copyContentTo(file);
                intent = createViewIntent(match.getMimeType(), Uri.fromFile(file));
            } catch (IOException e) {
                intent = createFallbackIntent(uri, "application/octet-stream");
            }
        } else {
            // The matched intent may still have no viewers; startActivity then throws, and
            // startViewerActivity shows a toast.
            intent = match.getIntent();
        }

        return intent;
    }

    private void copyContentTo(File file) throws IOException {
        InputStream inputStream = this.context.getContentResolver().openInputStream(this.attachmentInfo.internalUri);
        try {
            OutputStream outputStream = new FileOutputStream(file);
            try {
                IOUtils.copy(inputStream, outputStream);
                // Flushes before the finally blocks close the output and then the input.
                outputStream.flush();
            } finally {
                outputStream.close();
            }
        } finally {
            inputStream.close();
        }
    }

    private void showSaveError() {
        showToast(this.context.getString(R.string.message_view_status_attachment_not_saved));
    }

    public void open()
    {
        // Does nothing when the attachment info or its part is missing.
        if (this.attachmentInfo != null && this.attachmentInfo.part != null)
        {
            if (this.attachmentInfo.needsDownload())
            {
                openRemotePart((MimeBodyPart) this.attachmentInfo.part);
            }
            else
            {
                launchViewer();
            }
        }
    }

    public void saveTo(String strPath)
    {
        saveAttachment(new File(strPath));
    }

    public void saveToDownloads() {
        saveAttachment(StorageUtils.getDownloadDirectory());
    }

    /**
     * A raw AsyncTask whose overrides cast to the typed helpers; the intent is built off the UI
     * thread and started in onPostExecute.
     */
    private class ViewTask extends AsyncTask {
        private ViewTask() {
        }

        private void startViewerActivity(Intent intent) {
            try {
                AttachmentOpener.this.context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                showToast(AttachmentOpener.this.context.getString(R.string.message_view_no_viewer, AttachmentOpener.this.attachmentInfo.mimeType));
            }
        }

        protected Intent buildIntentInBackground(Void... params) {
            return buildViewIntent();
        }

        protected void onIntentReady(Intent result) {
            if (result == null) {
                showToast(AttachmentOpener.this.context.getString(R.string.message_view_no_viewer, AttachmentOpener.this.attachmentInfo.mimeType));
                return;
            }
            startViewerActivity(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return buildIntentInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object object) {
            onIntentReady((Intent) object);
        }
    }

    /**
     * Pairs a candidate intent with the number of activities that can handle it.
     */
    private static class ViewerMatch {
        private Intent intent;
        private int matchCount;

        ViewerMatch(Intent intent, int i) {
            this.intent = intent;
            this.matchCount = i;
        }

        public Intent getIntent() {
            return this.intent;
        }
        public boolean hasViewers()
        {
            return this.matchCount > 0;
        }
        public String getMimeType()
        {
            return this.intent.getType();
        }

        public boolean isFileUri()
        {
            // True only for the cached-file fallback in findViewer, which is the case that needs a
            // copy before viewing.
            return "file".equals(this.intent.getData().getScheme());
        }
    }


    private class SaveTask extends AsyncTask {
        private SaveTask() {
        }


        protected File saveInBackground(File... directories) {
            try {
                // Only the first directory passed to execute is used.
                File directory = directories[0];
                return AttachmentOpener.this.prepareFile(directory);
            } catch (IOException e) {
                // An IOException becomes a null result, which onSaved reports with the save-error
                // toast; success shows nothing.
                return null;
            }
        }


        protected void onSaved(File file) {
            if (file == null) {
                showSaveError();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return saveInBackground((File[]) params);
        }

        @Override
        protected void onPostExecute(Object object) {
            onSaved((File) object);
        }
    }


}
