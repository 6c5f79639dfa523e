/*
 * Shows one stored email. onCreate wires the settings, mail service, download manager and
 * MessageView, then hands the EMAIL_SELECT id to a MessageLoader. Its callbacks fill mailMessage
 * (header, menu, download button) and messageDetails (body). Reply, reply-all and forward build
 * intents only once messageDetails holds a message; until then they show a toast explaining why.
 * Flagging, mark-as-read and delete act on mailMessage, and delete needs a confirmation dialog and
 * skips flagged mail. Each attachment request gets a fresh AttachmentOpener, and pendingAttachment
 * is kept so a picker result arriving in onActivityResult can still be saved.
 */
package com.elvotra.siju;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotra.siju.nauta.R;

import javax.mail.MessagingException;

public class EmailMessageActivity extends MainActivity implements AttachmentListener {
    /**
     * Id last handed to the loader, as the decimal string of the EMAIL_SELECT extra.
     */
    private String emailId;
    /**
     * Header-level message from onMessageLoaded; it is null until that callback runs, which is why
     * the flag, delete and reply paths test it first.
     */
    private EmailMessage mailMessage;
    private MessageLoader messageLoader;
    private Context context;
    private MessagingController mailService;
    /**
     * Body data set by onDetailsLoaded or onDetailsUpdated; reply, reply-all and forward require
     * its message to be non-null.
     */
    private MessageViewInfo messageDetails;
    private MessageView messageView;
    private UserSettings account;
    private LinearLayout recipientsLayout;
    /**
     * Created along with the activity on the UI thread, so runnables posted through postOnUi and
     * dismissProgress run on that thread.
     */
    private Handler handler = new Handler();
    private boolean initialized = false;
    private DownloadManager downloadManager;
    private ImageView flaggedIcon;
    private ImageButton replyButton;
    private ImageButton replyAllButton;
    private ImageButton forwardButton;
    /**
     * Last attachment the view asked to open or save; onActivityResult saves this one when the
     * picker answers on request code 3.
     */
    private AttachmentViewInfo pendingAttachment;

    private void onExitClicked(View view) {
        onBackPressed();
    }

    private static void dismissDialog(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
    }
    /**
     * Binds only the header; the body arrives separately through showMessageDetails.
     */
    private void showMessage(EmailMessage message) {
        messageView.bindHeader(message, account);
        onEmailLoaded(getSubjectText(message));
    }

    /**
     * Hides the soft keyboard before binding the body with the account's address; used for both
     * the first details load and later updates.
     */
    private void showMessageDetails(MessageViewInfo details) {
        hideKeyboard();
        messageView.bind(account.getEmail(), details);
        messageView.getMessageHeaderView();
    }

    /**
     * Runs from the dialog's positive button: removes the message through the shared
     * MessagingController and then closes this screen.
     */
    private void deleteMessageConfirmed(final UserSettings settings, final EmailMessage mail, final MaterialDialog dialog, final DialogAction which) {
        dialog.dismiss();
        MessagingController.getInstance(EmailMessageActivity.this).deleteMessage(settings, mail);
        finish();
    }

    /**
     * Keeps the id and starts loading with a null second argument; results come back through
     * loaderCallbacks.
     */
    private void loadEmail(String idMessage) {
        emailId = idMessage;
        messageLoader.load(idMessage, null);
    }

    private void onEmailLoaded(String subject) {
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so both fall back to the general_no_subject
     * string.
     */
    private String getSubjectText(EmailMessage message) {
        String subject = message.getheader();
        return TextUtils.isEmpty(subject) ? getString(R.string.general_no_subject) : subject;
    }

    /**
     * Needs the loaded body (messageDetails.message), though the intent is built from mailMessage.
     * Without a body, the toast says whether the message was never fully downloaded or failed to
     * load.
     */
    private void forwardAction(View view){
        if (messageDetails!= null && messageDetails.message!= null) {
            EmailIntentFactory.forward(this, mailMessage);
        }
        else
        {
            if(mailMessage != null && mailMessage.isMessageIncomplete){
                Toast.makeText(this.context, R.string.no_reply_message_no_download,  Toast.LENGTH_LONG).show();
            }
            else{
                Toast.makeText(this.context, R.string.status_loading_error,  Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same checks as forwardAction; true is passed as the reply-all argument.
     */
    private void replyAllAction(View view)
    {
        if (messageDetails!= null && messageDetails.message!= null) {
            EmailIntentFactory.reply(this, mailMessage, true);
        }
        else
        {
            if(mailMessage != null && mailMessage.isMessageIncomplete){
                Toast.makeText(this.context, R.string.no_reply_message_no_download,  Toast.LENGTH_LONG).show();
            }
            else{
                Toast.makeText(this.context, R.string.status_loading_error,  Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * A new AttachmentOpener per request, bound to the current mail service, download manager and
     * this activity.
     */
    private AttachmentOpener attachmentHelper(AttachmentViewInfo info) {
        return new AttachmentOpener(mailService, downloadManager, EmailMessageActivity.this, info);
    }

    /**
     * Rebuilds the bottom_toolbar contents from scratch; removeAllViews first means a second call
     * does not stack a duplicate bar.
     */
    private void setupBottomToolbar() {
        RelativeLayout rl = (RelativeLayout) messageView.findViewById(R.id.bottom_toolbar);
        rl.removeAllViews();
        // dp converted to pixels by display density: at density 2.0, 8dp gives 16px and 3dp gives
        // 6px, with the cast dropping any fraction.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, this.context.getResources().getDisplayMetrics());
        int padding3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, this.context.getResources().getDisplayMetrics());
        View line = new View(this.context);
        // Full-width strip 3dp tall that holds the grad3 gradient.
        RelativeLayout.LayoutParams rl_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, padding3);
        line.setLayoutParams(rl_lp);
        line.setBackgroundResource(R.drawable.grad3);
        rl.addView(line);
        LinearLayout ll = new LinearLayout(this.context);
        ll.setId(R.id.preview_control_panel);
        ll.setBackgroundColor(ColorPalette.accentCyan);
        ll.setGravity(Gravity.CENTER);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        // Weight sum 3 with three buttons of weight 1 and width 0 splits the width evenly: a 360px
        // bar minus 2×16px padding leaves about 109px per button.
        ll.setWeightSum(3f);
        ll.setPadding(padding, padding, padding, padding);
        ll.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        rl.addView(ll);
        ImageButton replyButton = new ImageButton(new ContextThemeWrapper(this.context, R.style.ButtonsWithIconStyle), null, 0);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        replyButton.setImageResource(R.drawable.ic_siju_icon_correo_flecharesponder_100px);
        replyButton.setLayoutParams(lp1);
        ll.addView(replyButton);
        ImageButton raButton = new ImageButton(new ContextThemeWrapper(this.context, R.style.ButtonsWithIconStyle), null, 0);
        lp1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        raButton.setImageResource(R.drawable.ic_siju_icon_correo_flecharesponderall_100px);
        raButton.setLayoutParams(lp1);
        ll.addView(raButton);
        ImageButton fwButton = new ImageButton(new ContextThemeWrapper(this.context, R.style.ButtonsWithIconStyle), null, 0);
        lp1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        fwButton.setImageResource(R.drawable.ic_siju_icon_correo_flechaenviar_100px);
        fwButton.setLayoutParams(lp1);
        ll.addView(fwButton);

        // The locals shadow the fields; copying them here lets the listeners below attach to the
        // buttons now in the bar.
        this.replyButton = replyButton;
        this.replyAllButton = raButton;
        this.forwardButton = fwButton;
        // flagged is looked up in the whole activity layout, not in bottom_toolbar. Its clicks go
        // to toggleFlag, which saves locally, while the MessageView flag listener goes through
        // sendFlagToggle.
        flaggedIcon= (ImageView)findViewById(R.id.flagged);
        this.flaggedIcon.setOnClickListener((clicked) -> toggleFlag(clicked));
        this.replyButton.setOnClickListener((clicked) ->{replyAction(clicked);});
        this.replyAllButton.setOnClickListener((clicked) ->{replyAllAction(clicked);});
        this.forwardButton.setOnClickListener((clicked) ->{forwardAction(clicked);});


    }

    private void replyAction(View view) {
        if (messageDetails!= null && messageDetails.message!= null) {
            EmailIntentFactory.reply(this, mailMessage, false);
        }
        else
        {
            if(mailMessage != null && mailMessage.isMessageIncomplete){
                Toast.makeText(this.context, R.string.no_reply_message_no_download,  Toast.LENGTH_LONG).show();
            }
            else{
                Toast.makeText(this.context, R.string.status_loading_error,  Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The decor view's window token identifies this window to the input method manager; flags 0
     * adds no conditions to hiding.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        View rootView = getWindow().getDecorView();
        if (rootView != null) {
            inputMethodManager.hideSoftInputFromWindow(rootView.getApplicationWindowToken(), 0);
        }
    }


    /**
     * Flips the flag on the local message and sets the icon to alpha 0.2 when unflagged or 1 when
     * flagged, then saves; unlike sendFlagToggle, no mail service call is made.
     */
    private void toggleFlag(View view){
        if (mailMessage != null && mailMessage.isFlagged()) {
            mailMessage.setFlagged(false);
            flaggedIcon.setAlpha(0.2F);
        } else {
            // With no message there is nothing to flag, and returning here also keeps save() below
            // from running.
            if (mailMessage == null) return;
            mailMessage.setFlagged(true);
            flaggedIcon.setAlpha(1F);
        }
        mailMessage.save();
    }

    private void deleteMessage() {
             if (mailMessage != null)
                  confirmDelete(mailMessage);
    }

    /**
     * Re-shows the header with progress and the download button, then messageLoader.refresh()
     * starts the reload, whose results come through loaderCallbacks.
     */
    private void downloadAction(View view) {
        showMessage(mailMessage);
        messageView.hideLoading();
        messageView.showProgress(3, 100);
        messageView.showDownloadButton();
        messageLoader.refresh();
    }

    /**
     * Title is blanked; clicks on the custom up icon go through onExitClicked to onBackPressed.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setBackgroundColor(ColorPalette.brandCyan);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_left_white_24dp);
        toolbar.setNavigationOnClickListener((clicked) -> onExitClicked(clicked));
    }
    private void flagAction(View view){
        sendFlagToggle();
    }

    /**
     * Flagged messages are kept with no dialog and no delete; unflagged ones go on to
     * confirmDelete.
     */
    public void deleteUnlessFlagged() {
        if ((mailMessage!= null) && (!mailMessage.isFlagged())) {
            deleteMessage();
        }
    }

    @Override
    public void onAttachmentOpened(AttachmentViewInfo attachment) {

        // Stored before opening so the attachment stays reachable from later callbacks.
        this.pendingAttachment = attachment;
        attachmentHelper(attachment).open();
    }

    @Override
    public void onSaveRequested(AttachmentViewInfo attachment) {
        this.pendingAttachment = attachment;
        attachmentHelper(attachment).saveToDownloads();
    }

    @Override
    public void onSaveAsRequested(AttachmentViewInfo attachment) {
        this.pendingAttachment = attachment;
        // The attachment can be saved either from onFilePicked here or from onActivityResult using
        // pendingAttachment.
        FilePicker.getInstance().pick(this, null, 3, new FilePicker.FilePickerCallback() {
            @Override
            public void onPickCancelled() {

            }

            @Override
            public void onFilePicked(String path) {
                attachmentHelper(attachment).saveTo(path);
            }
        });
    }

    /**
     * Sends the inverted FLAGGED state for the loaded message to the mail service, then rebinds
     * the header with it. A MessagingException is only printed, and the header is rebound anyway.
     */
    public void sendFlagToggle() {
        if(mailMessage!= null) {
            boolean newState = !mailMessage.isFlagged();
            try {
                mailService.setFlagInternal(account, mailMessage.getId(), MessageFlag.FLAGGED,
                        newState );

            } catch (MessagingException e) {
                e.printStackTrace();
            }
            // Local state changes to newState even when the service call threw.
            mailMessage.setFlagged(newState);
            messageView.bindHeader(mailMessage, account);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.x00011010100);

        // context and account must be set before setupBottomToolbar and the loader callbacks use
        // them; loadEmail comes last so views and listeners are ready first.
        context = this;
        account = new UserSettings(this, SijuApplication.getInstance().getPrefs());
        mailService = MessagingController.getInstance(this);
        downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        messageView = (MessageView) findViewById(R.id.message_view);
        messageView.setAttachmentCallback(this);

        // The recipients area follows the theme: mistAlt for AppThemeLight, graphite for any other
        // theme.
        recipientsLayout=(LinearLayout) messageView.findViewById(R.id.ll_remitentes);
        recipientsLayout.setBackgroundColor(
                account.getThemeStyle() == R.style.AppThemeLight
                        ? ColorPalette.mistAlt
                        : ColorPalette.graphite);

        // Opening a message clears the new-email notifications for this account.
        NotificationHelper.obtain(this).cancelNewEmails(account);
        messageLoader = new MessageLoader(this, getLoaderManager(), getFragmentManager(), loaderCallbacks);

        initialized = true;
        messageView.setOnToggleFlagClickListener(clicked -> flagAction(clicked));
        messageView.setOnDownloadButtonClickListener(clicked->downloadAction(clicked));
        setupToolbar();
        setupBottomToolbar();
        // A missing extra yields 0, so the loader is then asked for id "0".
        loadEmail(String.valueOf(getIntent().getLongExtra("EMAIL_SELECT", 0)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs again after invalidateOptionsMenu in onMessageLoaded; while mailMessage is still
        // null, mark_as_read stays visible.
        getMenuInflater().inflate(R.menu.menu_email, menu);
        // "Mark as read" is only offered for messages in folder 1
        if((mailMessage != null)&&  (mailMessage.getFolder()!= 1)) {
            menu.findItem(R.id.mark_as_read).setVisible(false);
        }
        menu.findItem(R.id.item_2).setVisible(false);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // isChangingConfigurations is true when this destroy is part of a configuration change
        // such as rotation; only then is the loader retained instead of cancelled.
        if (isChangingConfigurations()) {
            messageLoader.retain();
        } else {
            messageLoader.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every branch then reaches super.onOptionsItemSelected, whose result this method returns.
        switch (id) {
            case R.id.delete:
                deleteUnlessFlagged();
                break;

            case R.id.mark_as_read:
                try {
                    // Sends the opposite of the current SEEN state, so seen becomes unseen and
                    // unseen becomes seen. The local flag and the refresh broadcast follow only if
                    // the call does not throw.
                    MessagingController.getInstance(this).setFlagInternal(account, mailMessage.getId(),
                            MessageFlag.SEEN, !mailMessage.isSeen());
                    mailMessage.setSeen(!mailMessage.isSeen());
                    new EventBroadcastReceiver().sendRefreshEmail(this, mailMessage);

                } catch (MessagingException e) {
                    e.printStackTrace();
                }
                // Leaves the screen whether or not the flag change succeeded.
                onBackPressed();
                break;

            case android.R.id.home:
                // Up navigation targets BlackListScreen through navigateUpTo.
                Intent tagIntent = new Intent(EmailMessageActivity.this, BlackListScreen.class);
                navigateUpTo(tagIntent);
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    public void postOnUi(Runnable runnable) {
        handler.post(runnable);
    }

    public void dismissProgress(){

        // Posted through handler so the dialog is removed on the handler's thread, whatever thread
        // calls this.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(R.id.dialog_attachment_progress);
            }
        });
    }

    private void confirmDelete(final EmailMessage mail) {

        // Settings are rebuilt from the app preferences rather than taken from account; the dialog
        // text is formatted with a count of 1.
        final UserSettings settings = new UserSettings(this, SijuApplication.getInstance().getPrefs());
        new MaterialDialog.Builder(this).title(R.string.delete)
                .content(getString(R.string.delete_email_text, 1)).positiveText(R.string.OK).negativeText(R.string.CANCEL)
                .onPositive((dialog, which) -> deleteMessageConfirmed(settings, mail, dialog, which))
                .onNegative((dialog, which) -> dismissDialog(dialog, which))
                .show();
    }

    /**
     * Loader results: the header message through onMessageLoaded, body data through
     * onDetailsLoaded and onDetailsUpdated, and failures through the error callbacks.
     */
    private MessageLoader.MessageLoaderCallback loaderCallbacks = new MessageLoader.MessageLoaderCallback() {
        @Override
        public void onMessageLoaded(EmailMessage mail) {
            mailMessage = mail;
            // populate runs before showMessage so the header is bound with the friend store,
            // address formatter and account already applied.
            mailMessage.populate(FriendStore.newInstance(context), AddressFormatter.getInstance(context), account);
            showMessage(mail);
            // Rebuilds the options menu now that mailMessage is set, letting onCreateOptionsMenu
            // check its folder.
            invalidateOptionsMenu();
            messageView.hideLoading();
            this.onProgress(3, 100);
            // An incomplete message gets the download button, whose click leads to downloadAction.
            if((mailMessage == null)||(mailMessage.isMessageIncomplete)){
                messageView.setShowDownloadButtonEmail(mail);
            }

        }

        @Override
        public void onInvalidId() {

            // runOnUiThread shows the toast on the UI thread whichever thread delivers this
            // callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.status_invalid_id_error, Toast.LENGTH_LONG).show();
                }
            });

        }

        @Override
        public void onDetailsLoaded(MessageViewInfo info) {
            messageDetails = info;
            showMessageDetails(messageDetails);
        }

        @Override
        public void onDetailsUpdated(MessageViewInfo info) {
            messageDetails = info;
            showMessageDetails(messageDetails);
        }

        @Override
        public void onNetworkError() {
            // The view is cleared before the toast is queued, so after a network error no old
            // content stays shown.
            messageView.clearMessage();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.status_network_error, Toast.LENGTH_LONG).show();
                }
            });

        }

        @Override
        public void onLoadError() {
            Toast.makeText(context, R.string.status_loading_error, Toast.LENGTH_LONG).show();
        }

        public void onProgress(int i, int max) {
            messageView.showProgress(i, max);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored.
        if (resultCode != RESULT_OK) return;
        // request code 3 is the one passed to the file picker
        if (requestCode == 3 && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                // Only the URI's path is used; a URI without one saves nothing.
                String path = uri.getPath();
                if (path != null) {
                    attachmentHelper(pendingAttachment).saveTo(path);
                }
            }
        }
    }

}
