package com.elvotra.siju;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;

/**
 * Lets the user choose a directory. A file manager that answers the "pick directory" action is
 * started for a result (the activity's onActivityResult gets the chosen directory as a file URI);
 * without one, a dialog asks for the path and reports it to the callback.
 */
public class FilePicker {

    private static final String ACTION_PICK_DIRECTORY = "org.openintents.action.PICK_DIRECTORY";
    private static FilePicker instance;

    public interface FilePickerCallback {
        void onPickCancelled();

        void onFilePicked(String path);
    }

    public static synchronized FilePicker getInstance() {
        if (instance == null) {
            instance = new FilePicker();
        }
        return instance;
    }

    /**
     * @param startPath directory shown first; null means the public Download directory.
     */
    public void pick(Activity activity, File startPath, int requestCode, final FilePickerCallback callback) {
        if (startPath == null) {
            startPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }
        Intent intent = new Intent(ACTION_PICK_DIRECTORY);
        intent.setData(Uri.fromFile(startPath));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                activity.startActivityForResult(intent, requestCode);
                return;
            } catch (RuntimeException e) {
                // ActivityNotFoundException, or a file URI refused on newer systems: the dialog
                // below is used instead.
            }
        }

        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setText(startPath.getAbsolutePath());
        new AlertDialog.Builder(activity)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onFilePicked(input.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onPickCancelled();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.onPickCancelled();
                    }
                })
                .show();
    }
}
