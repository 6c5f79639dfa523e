/*
 * An AsyncTaskLoader that copies an attachment's content URI into a temporary file in the app
 * cache on a background thread. It yields the attachment with that file's path, or a failed copy
 * of the attachment if anything throws. The result is kept in a field, so a restarted loader
 * delivers it again instead of copying a second time.
 */
package com.elvotra.siju;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class AttachmentLoader extends AsyncTaskLoader {
    private final AttachmentData attachment;
    private AttachmentData result;

    public AttachmentLoader(Context context, AttachmentData attachment) {
        super(context);

        // Only attachments in METADATA state are accepted; any other state throws at construction
        // time.
        if (attachment.state != AttachmentData.LoadingState.METADATA)
            throw new IllegalArgumentException("Attachment provided to content loader must be in METADATA state");
        this.attachment = attachment;
    }

    @Override
    protected void onStartLoading() {
        // A cached result is delivered straight away on restart.
        if (result != null) {
            deliverResult(result);
        }

        // A new copy is started only when nothing has been loaded yet or when content has changed
        // since the last load.
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    public Object loadInBackground() {
        return copyAttachment();
    }

    public AttachmentData copyAttachment() {
        Context context = getContext();
        File outFile = null;
        try {
            outFile = File.createTempFile("attachment", null, context.getCacheDir());
            // The temporary file is only marked for deletion when the VM exits; it is not removed
            // after delivery.
            outFile.deleteOnExit();

            InputStream in = context.getContentResolver().openInputStream(attachment.uri);
            // The nested finally blocks close the output and then the input, even when the copy
            // throws.
            try {
                FileOutputStream out = new FileOutputStream(outFile);
                try {
                    IOUtils.copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            result = attachment.withTempFile(outFile.getAbsolutePath());
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            if (outFile != null) {
                outFile.delete();
            }
        }

        result = attachment.asFailed();
        return result;
    }
}
