/*
 * Shows an indeterminate ProgressDialog whose title and message travel in the fragment's argument
 * bundle. newInstance stores them under "title" and "message", and onCreateDialog reads them back,
 * so they survive the fragment being recreated. When the dialog is cancelled, a hosting activity
 * that implements CancelListener is told first, and then the default cancel handling runs.
 */
package com.elvotra.siju;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Simple indeterminate progress indication
 */
public class WaitDialogFragment extends DialogFragment {
    public static WaitDialogFragment newInstance(String title, String message) {
        WaitDialogFragment waitDialogFragment = new WaitDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        waitDialogFragment.setArguments(args);
        return waitDialogFragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Activity activity = getActivity();
        if (null != activity && activity instanceof CancelListener) {
            ((CancelListener) activity).onCancelled(this);
        }
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString("title");
        String message = args.getString("message");
        ProgressDialog d = new ProgressDialog(getActivity());
        d.setIndeterminate(true);
        d.setTitle(title);
        d.setMessage(message);
        return d;
    }

    public interface CancelListener {
        void onCancelled(WaitDialogFragment dialog);
    }
}
