package com.elvotra.siju;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Intents that open the compose screen: a new mail (to an address), a reply, a reply to all, a
 * forward, or a stored draft to edit. The mail is passed by its id.
 */
public class EmailIntentFactory {

    public static Intent createEmailIntent(Context context, String address) {
        Intent intent = new Intent(context, ComposeActivity.class);
        intent.setAction(ComposeActivity.ACTION_COMPOSE);
        if (address != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        }
        return intent;
    }

    public static Intent newEmailIntent(Context context, String address) {
        return createEmailIntent(context, address);
    }

    /**
     * Reply to the sender, or with replyAll to the sender and every other recipient.
     */
    public static void reply(Context context, EmailMessage message, boolean replyAll) {
        start(context, replyAll ? ComposeActivity.ACTION_REPLY_ALL : ComposeActivity.ACTION_REPLY, message);
    }

    /**
     * Forward the mail.
     */
    public static void forward(Context context, EmailMessage message) {
        start(context, ComposeActivity.ACTION_FORWARD, message);
    }

    public static void openDraft(Context context, EmailMessage message) {
        start(context, ComposeActivity.ACTION_EDIT_DRAFT, message);
    }

    private static void start(Context context, String action, EmailMessage message) {
        Intent intent = new Intent(context, ComposeActivity.class);
        intent.setAction(action);
        intent.putExtra(ComposeActivity.EXTRA_MESSAGE_ID, message.getId());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
