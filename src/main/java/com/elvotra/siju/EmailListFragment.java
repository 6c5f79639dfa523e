/*
 * Shows the messages of one folder at a time (inbox, sent, drafts or trash) in a fragment whose
 * views are built in code. setupFolderButtons draws the folder bar, and loadEmails asks
 * MessagingController2 for a batch of messages and adds them to the shared emails list that
 * MessageAdapter renders. The adapter's row callbacks come back here to open, flag or select
 * messages. A broadcast receiver registered in onResume pushes new, sent, refreshed and deleted
 * messages into the same list and refreshes the two count badges. onViewCreated binds the views
 * and creates the adapter, so the UI methods depend on it having run first.
 */
package com.elvotra.siju;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.elvotra.siju.nauta.R;

import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * The SwipeRefreshLayout refresh callback is empty, ContactsListener is registered with the host
 * activity in onAttach, and MessageAdapter.MessageListener receives the row taps, long presses and
 * load-more requests.
 */
public class EmailListFragment extends BaseLazyFragment implements SwipeRefreshLayout.OnRefreshListener, ContactsListener,  MessageAdapter.MessageListener{
    private RelativeLayout buttonsLayout;
    private RelativeLayout contentLayout;
    /**
     * Captured once in onCreate; setupFolderButtons and loadEmails use this value instead of
     * calling getContext each time.
     */
    private Context context;
    private View rootView;
    private MessageAdapter adapter;
    private View statusView;
    public RecyclerView emailList;
    public ProgressBar progressBar;
    private ActionModeCallback actionModeCallback;
    private ActionMode actionMode;
    /**
     * Holds the view id of the active folder button (R.id.btn_inbox and so on), not a stored
     * folder number. It is matched against column 0 of folders and compared directly with the
     * button ids.
     */
    private int currentFolderId;
    private UserSettings account;
    /**
     * True between onResume and onPause; loadEmails shows the spinner and hides the list only
     * while this is set.
     */
    public boolean resumed = false;
    /**
     * Created lazily by updateInboxBadge. setupFolderButtons resets it to null because the button
     * the badge was bound to is thrown away when the bar is rebuilt.
     */
    public q.rorbin.badgeview.Badge inboxShowcase = null;
    public q.rorbin.badgeview.Badge sendShowcase = null;
    /**
     * The adapter is constructed with this same list object, so every change to it here must be
     * followed by an adapter notify call to show on screen.
     */
    public List<EmailMessage> emails = new ArrayList<>();
    private boolean hintShown = false;
    /**
     * Keeps a second onResume from registering the receiver again.
     */
    private boolean receiverRegistered = false;
    /**
     * The activity cast in onAttach; kept so onDetach can remove this fragment as a contacts
     * listener.
     */
    private ContactsHost host = null;

    /**
     * Removes any existing placeholder with id R.id.empty first, so repeated calls never stack
     * placeholders, and show=false only clears it. A centred text view is used only for the
     * literal no-match message and the not-enabled text. Every other message, including "", gets
     * the active folder's image from column 4 of folders.
     */
    private void showEmptyState(boolean show, String message) {
        View childAt = contentLayout.findViewById(R.id.empty);
        if (childAt != null)
            contentLayout.removeView(childAt);
        if (!show) return;
        if (message.equals("No se encontró ningún mensaje") || message.equals(getText(R.string.email_client_not_enabled).toString())) {
            TextView view = new TextView(getContext());
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
            view.setId(R.id.empty);
            view.setText(message.isEmpty() ? "No se encontró ningún mensaje" : message);
            lp1.setMargins(40, 40, 40, 40);
            view.setLayoutParams(lp1);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            // Text views created in code need the app font applied explicitly.
            CalligraphyUtils.applyFontToTextView(getContext(), view, "fonts/MyriadPro-Regular.otf");
            contentLayout.addView(view);
        } else {
            // usar imagen
            String[] folder = new String[5];
            // Finds the folders row whose button id equals the active folder, to pick that
            // folder's empty-folder drawable.
            for (String[] aFolder : folders) {
                if (aFolder[0].equals(String.valueOf(currentFolderId))) {
                    folder = aFolder;
                    break;
                }
            }
            ImageView image = new ImageView(getContext());
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            image.setId(R.id.empty);
            lp1.setMargins(40, 40, 40, 40);
            // The image sits below the folder bar, while the text variant is centred in the whole
            // content layout.
            lp1.addRule(RelativeLayout.BELOW, R.id.rl_btns);
            image.setLayoutParams(lp1);
            // Column 4 holds the drawable id as a string, so it is parsed back to an int resource
            // id for Glide.
            Glide.with(this).load(Integer.valueOf(folder[4])).centerCrop()
                    .into(image);
            contentLayout.addView(image);
        }
    }

    /**
     * Builds a badge showing count and binds it to the inbox button found inside buttonsLayout, so
     * it works only after setupFolderButtons has created that button. The drag listener does
     * nothing.
     */
    private q.rorbin.badgeview.Badge createInboxShowcase(int count) {
        q.rorbin.badgeview.Badge badge = new q.rorbin.badgeview.QBadgeView(getContext())
                .setBadgeNumber(count)
                .setBadgeBackgroundColor(ColorPalette.orange)
                .setBadgeTextSize(7.0F, true)
                .setGravityOffset(20.0F, 2.0F, true)
                .bindTarget(buttonsLayout.findViewById(R.id.btn_inbox))
                .setOnDragStateChangedListener(new q.rorbin.badgeview.Badge.OnDragStateChangedListener() {
                    @Override
                    public void onDragStateChanged(int position, q.rorbin.badgeview.Badge badge, View clickedView) {
                    }
                });
        return badge;
    }

    /**
     * Same as createInboxShowcase, but the badge is bound to the sent-folder button.
     */
    private q.rorbin.badgeview.Badge createSendShowcase(int count) {
        q.rorbin.badgeview.Badge badge = new q.rorbin.badgeview.QBadgeView(getContext())
                .setBadgeNumber(count)
                .setBadgeBackgroundColor(ColorPalette.orange)
                .setBadgeTextSize(7.0F, true)
                .setGravityOffset(20.0F, 2.0F, true)
                .bindTarget(buttonsLayout.findViewById(R.id.btn_send))
                .setOnDragStateChangedListener(new q.rorbin.badgeview.Badge.OnDragStateChangedListener() {
                    @Override
                    public void onDragStateChanged(int position, q.rorbin.badgeview.Badge badge, View clickedView) {
                    }
                });
        return badge;
    }

    /**
     * When e-mail is active this only clears the placeholder and does not show the compose button
     * again. Otherwise it shows the not-enabled text, hides the compose button and stops the
     * spinner. It looks the button up in rootView, so createComposeButton must have run before.
     */
    private void updateAccountState() {
        if(account.isEmailActive())
            showEmptyState(false, "");
        else {
            showEmptyState(true, getText(R.string.email_client_not_enabled).toString());
            FloatingActionButton fab = (FloatingActionButton)rootView.findViewById(R.id.fab_new_email);
            fab.hide();
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the unseen inbox count. If the count is positive and the account is active, it sets
     * the number on the existing badge or creates one; otherwise it hides the existing badge but
     * keeps the object. For example, a count of 3 with no badge yet creates a badge showing 3.
     */
    private void updateInboxBadge() {
        // The long count is narrowed to int for the badge.
        long count = MessagingController.getInstance(getContext()).countUnseenInbox();
        if (count > 0 && account.isEmailActive()) {
            if (inboxShowcase != null) {
                inboxShowcase.setBadgeNumber((int) count);
            } else {
                inboxShowcase = createInboxShowcase((int) count);
            }
        } else {
            if (inboxShowcase != null) {
                inboxShowcase.hide(true);
            }
        }
    }

    /**
     * An offset of 0 places row i at the top edge of the list.
     */
    private void scrollToPosition(int i) {
        ((LinearLayoutManager) emailList.getLayoutManager()).scrollToPositionWithOffset(i, 0);
    }

    /**
     * Mirrors updateInboxBadge using the outbox count and the sent-folder badge.
     */
    private void updateSendBadge() {
        long count = MessagingController.getInstance(getContext()).countOutbox();
        if (count > 0 && account.isEmailActive()) {
            if (sendShowcase != null) {
                sendShowcase.setBadgeNumber((int) count);
            } else {
                sendShowcase = createSendShowcase((int) count);
            }
        } else {
            if (sendShowcase != null) {
                sendShowcase.hide(true);
            }
        }
    }

    /**
     * The first selection opens the action mode, and every call then toggles the row. Calling it
     * again on an already selected row deselects it, and selectItem finishes the mode when nothing
     * is left selected.
     */
    private void startSelection(int position) {
        if (actionMode == null)
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        selectItem(position);
    }

    /**
     * The count is read when the dialog is built, which picks the dialog text. Confirming deletes,
     * closes the mode, reloads the folder if the list became empty, and refreshes the badge and
     * folder bar. Cancelling only closes the mode, which clears the selection through
     * onDestroyActionMode.
     */
    private void confirmDelete() {
        final int count = adapter.getSelectedCount();
        new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                .title(R.string.delete)
                .content(count > 1 ? String.format(getResources().getString(R.string.delete_email_text), String.valueOf(count)) : "¿Esta seguro que desea eliminar el correo seleccionado?")
                .positiveText(R.string.OK)
                .negativeText(R.string.CANCEL)
                .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                        dialog.dismiss();
                        // Runs before actionMode.finish because finishing clears the adapter's
                        // selection that deleteSelected reads.
                        deleteSelected();
                        if (actionMode != null)
                            actionMode.finish();
                        if (emails.size() == 0)
                            loadEmails("", currentFolderId, 0, true);
                        updateInboxBadge();
                        // Rebuilding the bar lets the trash icon switch according to
                        // hasDeletedMessages.
                        setupFolderButtons(currentFolderId);
                    }
                }).onNegative(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                dialog.dismiss();
                if (actionMode != null)
                actionMode.finish();
            }
        })
                .show();
    }

    /**
     * Expects actionMode to be open, which startSelection ensures. The title shows the selected
     * count, and invalidate re-runs onPrepareActionMode so the retry item follows the new
     * selection.
     */
    private void selectItem(int position) {
        adapter.toggleSelection(position);
        int count = adapter.getSelectedCount();
        if (count == 0) {
            actionMode.finish();
        } else {
            TextWrapper.setActionModeTitle(getActivity(), actionMode, String.valueOf(count));
            actionMode.invalidate();
        }
    }

    /**
     * On confirm it removes the loaded messages marked deleted, shows the empty image if nothing
     * remains, and refreshes the inbox badge. Cancel only closes the dialog.
     */
    private void confirmEmptyTrash() {
        new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                .title(R.string.delete)
                .content(getString(R.string.delete_folder_deleted_text))
                .positiveText(R.string.OK)
                .negativeText(R.string.CANCEL)
                .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                        dialog.dismiss();
                        removeDeletedEmails();
                        if (emails.size() == 0)
                            showEmptyState(true, "");
                        updateInboxBadge();
                    }
                }).onNegative(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                dialog.dismiss();
            }
        })
                .show();
    }

    // button id, toolbar title, icon, indicator line id, empty-folder image
    private static final String[][] folders = {
            {String.valueOf(R.id.btn_inbox), "RECIBIDOS", String.valueOf(R.drawable.siju_icon_correo_entrada_100px), String.valueOf(R.id.view_inbox), String.valueOf(R.drawable.z_no_correo)},
            {String.valueOf(R.id.btn_send), "ENVIADOS", String.valueOf(R.drawable.siju_icon_correo_enviados_100px), String.valueOf(R.id.view_send), String.valueOf(R.drawable.z_no_enviado)},
            {String.valueOf(R.id.btn_draft), "BORRADORES", String.valueOf(R.drawable.siju_icon_correo_borradores_100px), String.valueOf(R.id.view_draft), String.valueOf(R.drawable.z_no_borrador)},
            {String.valueOf(R.id.btn_trash), "PAPELERA", String.valueOf(R.drawable.siju_icon_correo_papelera_100px), String.valueOf(R.id.view_trash), String.valueOf(R.drawable.z_no_papelera)}

    };

    /**
     * Finds the folders row for folderId and puts its column 1 title on the activity's
     * toolbar_title, if that view exists; an unknown id leaves the title unchanged.
     */
    private void setToolbarTitle(int folderId) {
        for (String[] folder : folders) {
            if (folder[0].equals(String.valueOf(folderId))) {
                TextView title = (TextView)getActivity().findViewById(R.id.toolbar_title);
                if (title != null)
                    title.setText(folder[1]);
                break;
            }
        }
    }

    /**
     * Walks the list backwards so removing index i leaves the unvisited lower indices in place.
     * For example, with five rows and deleted ones at 1 and 3, it removes 3 and then 1. Only
     * messages already loaded in emails are considered.
     */
    private void removeDeletedEmails() {
        for (int i = emails.size() - 1; i >= 0; i--) {
            EmailMessage email = emails.get(i);
            if (email.isDeleted()) {
                // Removes the message from storage first; adapter.removeItem then drops the row.
                MessagingController.getInstance(getContext()).deleteMessage(account, email);
                adapter.removeItem(i);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the selected positions before finishing the mode, because onDestroyActionMode clears
     * the adapter's selection.
     */
    private void markSelectedAsRead() {
        adapter.clearChangedItems();
        List<Integer> selectedPositions = adapter.getSelectedPositions();
        if (actionMode != null)
            actionMode.finish();

        int size = selectedPositions.size();
        for (int i = size - 1; i >= 0; i--) {
            EmailMessage email = emails.get(selectedPositions.get(i));
            try {
                // If the store write throws, the message stays unseen locally, but updateEmail
                // still rebinds the row and refreshes the badges.
                MessagingController.getInstance(getContext()).setFlagInternal(account, email.getId(), MessageFlag.SEEN, true);
                email.setSeen(true);
            } catch (MessagingException e) {
                e.printStackTrace();
            }
            updateEmail(email);
        }
    }

    /**
     * Only selected messages not yet flagged are written. The toast appears whenever no write
     * failed, so a selection that was already fully flagged still shows it.
     */
    private void flagSelected() {
        adapter.clearChangedItems();
        List<Integer> selectedPositions = adapter.getSelectedPositions();
        if (actionMode != null)
            actionMode.finish();

        int size = selectedPositions.size();
        boolean failed = false;
        for (int i = size - 1; i >= 0; i--) {
            int position = selectedPositions.get(i);
            EmailMessage email = emails.get(position);
            // A message is flagged locally only after the store call succeeds, so a failed write
            // leaves its row unchanged.
            if (email != null && !email.isFlagged()) {
                try {
                    MessagingController.getInstance(getContext()).setFlagInternal(account, email.getId(), MessageFlag.FLAGGED, true );
                    email.setFlagged(true);
                    emails.set(position, email);
                    adapter.notifyItemChanged(position);
                } catch (MessagingException e) {
                    failed = true;
                    e.printStackTrace();
                }
            }
        }
        if (!failed)
            Toast.makeText(getContext(), "Marcados como destacado", Toast.LENGTH_SHORT).show();
    }

    /**
     * Walks the selection from its end. When the positions are in ascending order, removing a
     * later row first keeps the earlier positions pointing at the right messages. Each message is
     * deleted from storage before its row is removed.
     */
    private void deleteSelected() {
        adapter.clearChangedItems();
        List<Integer> selectedPositions = adapter.getSelectedPositions();

        int size = selectedPositions.size();
        for (int i = size - 1; i >= 0; i--) {
            EmailMessage email = emails.get(selectedPositions.get(i));
            MessagingController.getInstance(getContext()).deleteMessage(account, email);
            adapter.removeItem(selectedPositions.get(i));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * For each selected message, moves it to folder value 2, saves it, rebinds its row and asks
     * MessagingController to send it again.
     */
    private void resendSelected() {
        adapter.clearChangedItems();
        List<Integer> selectedPositions = adapter.getSelectedPositions();

        int size = selectedPositions.size();
        for (int i = size - 1; i >= 0; i--) {
            EmailMessage email = emails.get(selectedPositions.get(i));
            email.setFolder(2);
            email.save();
            updateEmail(email);
            MessagingController.getInstance(getContext()).retrySend(account, email);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Marks the fragment resumed and refreshes the connection banner. The filter is built on every
     * resume but used only for the first registration.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        MainActivity2.updateBanner(getActivity(), statusView);
        // register
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elvotra.siju.nauta.actions.new_email");
        filter.addAction("com.elvotra.siju.nauta.actions.send_email");
        filter.addAction("com.elvotra.siju.nauta.actions.deleted_email");
        filter.addAction("com.elvotra.siju.nauta.actions.refresh_email");
        filter.addAction("com.elvotra.siju.nauta.actions.setting_edit");
        filter.addAction("com.elvotra.siju.nauta.actions.notifyConection");
        filter.addAction("delete_all_email_papel");
        if (!receiverRegistered) {
            getActivity().registerReceiver(receiver, filter);
            receiverRegistered = true;
        }
    }

    /**
     * Every action handled here ends by refreshing both badges. For refresh_email, id 0 reloads
     * the whole active folder and any other id rebinds just that message's row. deleted_email
     * removes the matching row.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.elvotra.siju.nauta.actions.new_email")) {
                // Extras without EMAIL_ID read as 0.
                Long emailId = intent.getLongExtra("EMAIL_ID", 0);
                onNewEmail(emailId);
            } else if (intent.getAction().equals("com.elvotra.siju.nauta.actions.send_email")) {
                Long emailId = intent.getLongExtra("EMAIL_ID", 0);
                onEmailSent(emailId);
            }else if (intent.getAction().equals("com.elvotra.siju.nauta.actions.refresh_email")) {
                Long emailId = intent.getLongExtra("EMAIL_ID", 0);
                // Id 0 means no single message was named, so the whole folder is reloaded.
                if(emailId!=0) {
                    EmailMessage message = EmailMessage.findById(EmailMessage.class, emailId);
                    // Looked-up messages are populated with contact and address data before they
                    // replace a row.
                    message.populate(FriendStore.newInstance(context), AddressFormatter.getInstance(context), account);
                    updateEmail(message);
                } else {
                    loadEmails("", currentFolderId, 0, true);
                }
            } else if (intent.getAction().equals("com.elvotra.siju.nauta.actions.deleted_email")) {
                long emailId = intent.getLongExtra("EMAIL_ID", 0);
                EmailMessage message = EmailMessage.findById(EmailMessage.class, emailId);
                message.populate(FriendStore.newInstance(context), AddressFormatter.getInstance(context), account);
                removeEmail(message);
            } else if (intent.getAction().equals("com.elvotra.siju.nauta.actions.setting_edit")) {
                // Rebuilds the account from preferences so that later calls use the edited
                // settings.
                account = new UserSettings(getContext(), SijuApplication.getInstance().getPrefs());
                updateAccountState();
            }else if (intent.getAction().equals("delete_all_email_papel")) {
                // Only opens the confirmation dialog; updateAccountState and the badge refresh run
                // at once, before the user answers.
                confirmEmptyTrash();
                updateAccountState();
            }else if (intent.getAction().equals("com.elvotra.siju.nauta.actions.notifyConection")) {
                MainActivity2.updateBanner(context, statusView);
            }
            updateInboxBadge();
            updateSendBadge();
        }
    };

    /**
     * Does nothing unless the inbox is active or the id has no stored message. Otherwise it
     * inserts the message at the top, scrolls there, clears the placeholder and makes the list
     * visible again.
     */
    public void onNewEmail(long emailId) {
        if (currentFolderId != R.id.btn_inbox) // only if inbox
            return;

        EmailMessage email = EmailMessage.findById(EmailMessage.class, emailId);
        if (email != null) {
            email.populate(FriendStore.newInstance(context), AddressFormatter.getInstance(context), account);
            emails.add(0, email);
            adapter.notifyItemInserted(0);
            adapter.notifyItemChanged(0);
            scrollToPosition(0);
            showEmptyState(false, "");
            adapter.notifyDataSetChanged();
            emailList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the first row whose id equals the message's id and rebinds only that row. When
     * nothing matches, the list stays as it was, but both badges are still refreshed.
     */
    public void updateEmail(EmailMessage message) {
        for (int i = 0; i < emails.size(); i++) {
            if (emails.get(i).getId().equals(message.getId())) {
                emails.set(i, message);
                adapter.notifyItemChanged(i);
                break;
            }
        }
        updateInboxBadge();
        updateSendBadge();
    }

    /**
     * Acts only while the sent folder is active. The message is added through
     * adapter.prependMessage, and the list is made visible in case an empty state had hidden it.
     */
    public void onEmailSent(long emailId) {
        if (currentFolderId != R.id.btn_send) // only if send
            return;
        EmailMessage email = EmailMessage.findById(EmailMessage.class, emailId);
        if (email != null) {
            email.populate(FriendStore.newInstance(context), AddressFormatter.getInstance(context), account);
            adapter.prependMessage(email);
            scrollToPosition(0);
            if (emailList.getVisibility() != View.VISIBLE)
                emailList.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Finds the row by id, removes it through the adapter and from emails, and notifies the
     * removal. It then rebinds the rows from that index so the positions stay current. An empty
     * list afterwards shows the folder image.
     */
    public void removeEmail(EmailMessage message) {
        //remove from the list and refresh
        for (int i = 0; i < emails.size(); i++) {
            if (emails.get(i).getId().equals(message.getId())) {
                adapter.removeItem(i);
                emails.remove(message);
                adapter.notifyItemRemoved(i);
                adapter.notifyItemRangeChanged(i, adapter.getItemCount());
                if (emails.size() == 0)  {
                    showEmptyState(true, "");
                }
                updateInboxBadge();
                break;
            }
        }
    }

    /**
     * Ignored while e-mail is inactive. Any open action mode is closed because its positions refer
     * to the old list. The clicked button's id becomes the active folder; then the bar and title
     * are redrawn, new-email notifications are cancelled and the folder is loaded from the start.
     */
    View.OnClickListener folderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!account.isEmailActive())
                return;

            if (actionMode != null)
                actionMode.finish();

            currentFolderId = v.getId();
            setupFolderButtons(currentFolderId);
            setToolbarTitle(currentFolderId);
            NotificationHelper.obtain(getActivity()).cancelNewEmails(account);
            loadEmails("", currentFolderId, 0, true);
        }
    };

    /**
     * Drives the contextual menu opened by startSelection; its actions all work on the adapter's
     * selected positions.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Nulling actionMode lets the next startSelection open a fresh mode.
            adapter.clearSelection();
            actionMode = null;
            // clearChangedItems is posted so it runs after the list has handled the current
            // frame's updates.
            emailList.post(new Runnable() {
                @Override
                public void run() {
                    adapter.clearChangedItems();
                }
            });
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_action_mode_mail, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();

            // Delete asks for confirmation first, and retry finishes the mode itself after
            // resending.
            switch (itemId) {
                case R.id.action_delete:
                    confirmDelete();
                    return true;
                case R.id.action_select_all:
                    selectAll();
                    return true;
                case R.id.action_set_destacado:
                    flagSelected();
                    break;
                case R.id.action_set_read:
                    markSelectedAsRead();
                    return true;
                case R.id.action_reintent:
                    resendSelected();
                    mode.finish();
                    return true;
            }

            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The mark-as-read action is offered only in the inbox.
            if (currentFolderId != R.id.btn_inbox) {
                menu.findItem(R.id.action_set_read).setVisible(false);
            }
            MenuItem item =  menu.findItem(R.id.action_reintent);
            // Retry stays visible only when every selected message has folder value 6; a null
            // message or any other value hides it. An empty selection leaves it visible.
            boolean retry = true;
            List<Integer> selectedPositions = adapter.getSelectedPositions();
            int size = selectedPositions.size();
            for (int i = size - 1; i >= 0; i--) {
                EmailMessage email = emails.get(selectedPositions.get(i));
                if (email == null || email.getFolder() != 6) {
                    retry = false;
                    break;
                }
            }
            item.setVisible(retry);
            return false;
        }
    }

    @Override
    public void onShown() {

    }

    /**
     * Toggles the flag in storage first and changes the row only if that succeeds. The toast
     * appears only when a message becomes flagged.
     */
    @Override
    public void onFavoriteClick(int position) {
        EmailMessage email = emails.get(position);
        if (email != null) {
            boolean markAs = !email.isFlagged();
            try {
                MessagingController.getInstance(getContext()).setFlagInternal(account, email.getId(), MessageFlag.FLAGGED, markAs);
                email.setFlagged(markAs);
                emails.set(position, email);
                adapter.notifyItemChanged(position);

                if (markAs)
                    Toast.makeText(getContext(), "Marcado como destacado", Toast.LENGTH_SHORT).show();
            } catch (MessagingException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRefresh() {

    }

    /**
     * Requests the next batch only once at least 10 messages are loaded. It passes the id of the
     * last loaded message as lastId with refresh false, so onLoaded appends; with 25 rows, lastId
     * is the id at index 24.
     */
    @Override
    public void onLoadMore() {
        if(emails.size() >= 10){
            if (emails.size() > 0) {
                Long id = emails.get(emails.size() - 1).getId();
                loadEmails("", currentFolderId, id, false);
            }
        }
    }

    /**
     * Marks the message seen; a store failure is only logged and the row is updated anyway. Folder
     * value 4 opens through EmailIntentFactory.openDraft, and every other message opens
     * EmailMessageActivity with its id.
     */
    @Override
    public void onRowClick(int position) {
        EmailMessage email = emails.get(position);
        try {
            MessagingController.getInstance(getContext()).setFlagInternal(account, email.getId(), MessageFlag.SEEN, true);
            email.setSeen(true);
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        emails.set(position, email);
        adapter.notifyItemChanged(position);

        if (email.getFolder() != 4) {
            Intent intent = new Intent(getActivity(), EmailMessageActivity.class);
            intent.putExtra("EMAIL_SELECT", email.getId());
            startActivityForResult(intent, 20);
        } else {
            EmailIntentFactory.openDraft(getContext(), email);
        }
    }

    @Override
    public void onAvatarClick(int position) {
            startSelection(position);

    }

    @Override
    public void onItemLongClick(EmailMessage email, int position) {
        startSelection(position);
    }

    /**
     * Closes any current mode, which clears the selection, so each startSelection call then
     * selects its row. The first call opens a new mode.
     */
    public void selectAll() {
        if (actionMode != null)
            actionMode.finish();

        for (int i = 0; i < emails.size(); i++) {
            startSelection(i);
        }
    }

    /**
     * Discards the whole bar and rebuilds it. The badges are nulled because their target buttons
     * are gone, and they are recreated at the end. One row holds the four buttons and a second
     * layer holds four thin indicator lines. All buttons start at 50% alpha; the active one is
     * shown at full alpha and only its line is made visible.
     */
    public void setupFolderButtons(int activeId) {
        buttonsLayout.removeAllViews();
        inboxShowcase = null;
        sendShowcase = null;
        // CONTENT
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  10, context.getResources().getDisplayMetrics());
        int btnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  50, context.getResources().getDisplayMetrics());
        int btnHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  50, context.getResources().getDisplayMetrics());
        int headerheight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  50, context.getResources().getDisplayMetrics());
        int iheight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  2, context.getResources().getDisplayMetrics());
        int ipadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  13, context.getResources().getDisplayMetrics());
        int iTopPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        // Decides whether the trash button shows its full icon.
        boolean thrashfull = MessagingController2.getInstance(context).hasDeletedMessages();

        // LAYOUT PRINCIPAL
        // agregar los botones de folders
        LinearLayout mainLayout = new LinearLayout(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, headerheight);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.setLayoutParams(lp);
        mainLayout.setPadding(0, iTopPadding, 0, 0);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.setBackgroundColor(ColorPalette.brandCyan);
        // The button row is added first and the line layer after it, so the lines draw on top of
        // the buttons.
        buttonsLayout.addView(mainLayout);
        // 2 layout pequeno para la linea
        int viewheight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  48, context.getResources().getDisplayMetrics());
        LinearLayout line = new LinearLayout(context);
        RelativeLayout.LayoutParams lpline = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, viewheight);
        line.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        line.setLayoutParams(lpline);
        line.setOrientation(LinearLayout.HORIZONTAL);

        // agregar las lineas al final
        buttonsLayout.addView(line);

        // todas las imagenes deberan de estar a una opacidad de 50% si aplica
        // inbox btn
        ImageButton btnInbox = new ImageButton(context);
        LinearLayout.LayoutParams lbtnp = new LinearLayout.LayoutParams(btnWidth, btnHeight);
        lbtnp.setMargins(margin, 0 , margin, 0);
        btnInbox.setLayoutParams(lbtnp);
        btnInbox.setAlpha(0.5f);
        btnInbox.setPadding(ipadding, 0, ipadding , ipadding);
        btnInbox.setImageResource(Integer.valueOf(folders[0][2]));
        btnInbox.setBackgroundResource(R.drawable.oval_btn_selector);
        btnInbox.setId(R.id.btn_inbox);
        btnInbox.setOnClickListener(folderClickListener);
        mainLayout.addView(btnInbox);
        // line inbox
        View lineinbox = new View(context);
        // Each line is as wide as a button (both 50dp) and has the same margins, so every line
        // sits under its own button.
        LinearLayout.LayoutParams lpl = new LinearLayout.LayoutParams(headerheight, iheight);
        lpl.setMargins(margin, 0 , margin, 0);
        lineinbox.setLayoutParams(lpl);
        lineinbox.setVisibility(View.INVISIBLE);
        lineinbox.setId(R.id.view_inbox);
        lineinbox.setBackgroundColor(ColorPalette.white);
        line.addView(lineinbox);
        // send btn
        ImageButton btnSend = new ImageButton(context);
        LinearLayout.LayoutParams lbtnsend = new LinearLayout.LayoutParams(btnWidth, btnHeight);
        lbtnsend.setMargins(margin, 0 , margin, 0);
        btnSend.setLayoutParams(lbtnsend);
        btnSend.setImageResource(Integer.valueOf(folders[1][2]));
        btnSend.setBackgroundResource(R.drawable.oval_btn_selector);
        btnSend.setId(R.id.btn_send);
        btnSend.setPadding(ipadding, 0, ipadding , ipadding);
        btnSend.setAlpha(0.5f);
        btnSend.setOnClickListener(folderClickListener);
        mainLayout.addView(btnSend);
        // line send
        View linesend = new View(context);
        LinearLayout.LayoutParams lpsend = new LinearLayout.LayoutParams(headerheight, iheight);
        lpsend.setMargins(margin, 0 , margin, 0);
        linesend.setLayoutParams(lpsend);
        linesend.setVisibility(View.INVISIBLE);
        linesend.setBackgroundColor(ColorPalette.white);
        linesend.setId(R.id.view_send);
        line.addView(linesend);
        // draft
        ImageButton btnDraft = new ImageButton(context);
        LinearLayout.LayoutParams lbtnDraft = new LinearLayout.LayoutParams(btnWidth, btnHeight);
        lbtnDraft.setMargins(margin, 0 , margin, 0);
        btnDraft.setLayoutParams(lbtnDraft);
        btnDraft.setImageResource(Integer.valueOf(folders[2][2]));
        btnDraft.setBackgroundResource(R.drawable.oval_btn_selector);
        btnDraft.setId(R.id.btn_draft);
        btnDraft.setPadding(ipadding, 0, ipadding , ipadding);
        btnDraft.setAlpha(0.5f);
        btnDraft.setOnClickListener(folderClickListener);
        mainLayout.addView(btnDraft);
        // line draft
        View lineDraft = new View(context);
        LinearLayout.LayoutParams lpdraft = new LinearLayout.LayoutParams(headerheight, iheight);
        lpdraft.setMargins(margin, 0 , margin, 0);
        lineDraft.setLayoutParams(lpdraft);
        lineDraft.setVisibility(View.INVISIBLE);
        lineDraft.setBackgroundColor(ColorPalette.white);
        lineDraft.setId(R.id.view_draft);
        line.addView(lineDraft);
        // trash
        ImageButton btnTrash = new ImageButton(context);
        LinearLayout.LayoutParams lbtnTrash = new LinearLayout.LayoutParams(btnWidth, btnHeight);
        lbtnTrash.setMargins(margin, 0 , margin, 0);
        btnTrash.setLayoutParams(lbtnTrash);
        // Uses the full-trash icon while deleted messages exist, and the folders table icon
        // otherwise.
        btnTrash.setImageResource(thrashfull ? R.drawable.siju_icon_correo_papelerafull :Integer.valueOf(folders[3][2]));
        btnTrash.setBackgroundResource(R.drawable.oval_btn_selector);
        btnTrash.setId(R.id.btn_trash);
        btnTrash.setPadding(ipadding, 0, ipadding , ipadding);
        btnTrash.setAlpha(0.5f);
        btnTrash.setOnClickListener(folderClickListener);
        mainLayout.addView(btnTrash);
        // line trash
        View trashLine = new View(context);
        LinearLayout.LayoutParams txtTrash = new LinearLayout.LayoutParams(headerheight, iheight);
        txtTrash.setMargins(margin, 0 , margin, 0);
        trashLine.setLayoutParams(txtTrash);
        trashLine.setVisibility(View.INVISIBLE);
        trashLine.setId(R.id.view_trash);
        trashLine.setBackgroundColor(ColorPalette.white);
        line.addView(trashLine);

        // configurar los diferentes estados de los componentes
        // boton y linea
        View view = buttonsLayout.findViewById(activeId);
        if (view != null) {
            view.setAlpha(1f);
        }

        // Column 3 of the matching row gives the id of that folder's indicator line.
        for (String[] folder : folders) {
            if (folder[0].equals(String.valueOf(activeId))) {
                view = buttonsLayout.findViewById(Integer.valueOf(folder[3]));
                if (view != null)
                    view.setVisibility(View.VISIBLE);
                break;
            }
        }

        // Recreates the badges on the new buttons, since they were nulled at the start.
        updateInboxBadge();
        updateSendBadge();
    }

    /**
     * Each listener callback switches to the UI thread and returns early when the fragment is
     * detached. refresh=true replaces the list with the result, and false appends the rows that
     * follow lastId.
     */
    public void loadEmails(final String querystring, final int filderId, final long lastId, boolean refresh) {
        final boolean onrefresh = refresh;
        MessagingController2.getInstance(context).loadMessages(account, querystring, filderId, lastId, refresh, new MessagingController2.MessagingListenerAdapter() {
            @Override
            public void onStart(UserSettings account) {
                // update the view
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The spinner replaces the list only for a full refresh while resumed;
                        // loading more rows leaves the list in view.
                        if (resumed && onrefresh) {
                            progressBar.setVisibility(View.VISIBLE);
                            emailList.setVisibility(View.GONE);
                        }

                    }
                });
            }

            @Override
            public void onLoaded(UserSettings account, final List<EmailMessage> records) {
                // update the view
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty refresh result shows no_email_in_folder for a plain listing and
                        // the literal no-match message for a search. showEmptyState draws text
                        // only for the no-match message, so an empty folder gets its image
                        // instead.
                        if (onrefresh && records.size() == 0) {
                            showEmptyState(true, querystring.isEmpty() ? getText(R.string.no_email_in_folder).toString() : "No se encontró ningún mensaje");
                            emailList.setVisibility(View.GONE);
                        } else {
                            // A batch whose records are all already in emails is dropped, so the
                            // same records arriving again add no duplicates, and an empty
                            // load-more batch changes nothing.
                            if (!emails.containsAll(records)) {
                                emailList.setVisibility(View.VISIBLE);
                                showEmptyState(false, "");
                                if (onrefresh) {
                                    // A refresh clears the old rows and jumps to the top before
                                    // the new batch is added.
                                    emails.clear();
                                    adapter.notifyDataSetChanged();
                                    scrollToPosition(0);
                                }
                                if (!onrefresh)
                                    adapter.notifyItemRangeChanged(adapter.positionOfId(lastId), 1);
                                emails.addAll(records);
                                // The new rows start where the old list ended: with 10 existing
                                // rows and 10 new records, 10 rows are inserted at position 10.
                                adapter.notifyItemRangeInserted(emails.size() - records.size(), records.size());
                            }
                        }
                    }
                });
            }

            // Shows the list again and hides the spinner so the screen is not left blank after a
            // failed load.
            @Override
            public void onError(UserSettings account, Exception e) {
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        emailList.setVisibility(View.VISIBLE);
                        Toast.makeText(getContext(), "Error al cargar los mensajes", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onComplete(UserSettings account) {
                // update the view
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Adds the compose button at the bottom-end corner with a 16dp margin and a 4dp elevation on
     * Lollipop and newer. It opens ComposeActivity with the COMPOSE action. The fab_new_email id
     * is how updateAccountState finds it later.
     */
    public void createComposeButton(){
        FloatingActionButton inbox;
        RelativeLayout.LayoutParams lp;
        inbox = new FloatingActionButton(getContext());
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  16, getContext().getResources().getDisplayMetrics());
        lp.setMargins(margin, margin, margin, margin);
        inbox.setLayoutParams(lp);
        inbox.setImageResource(R.drawable.ic_siju_icon_correo_nuevo);
        int elev = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  4, getContext().getResources().getDisplayMetrics());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            inbox.setElevation(elev);
        }
        inbox.setRippleColor(ColorPalette.accentCyan);
        inbox.setBackgroundColor(ColorPalette.accentCyan);
        inbox.setId(R.id.fab_new_email);
        inbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), ComposeActivity.class);
                i.setAction("com.elvotra.siju.intent.action.COMPOSE");
                startActivityForResult(i, 32);
            }
        });
        contentLayout.addView(inbox);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ContactsHost, or this cast throws ClassCastException.
        host = (ContactsHost)context;
        host.addContactsListener(this);
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver that onResume registered on the same activity.
        getActivity().unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // host is null only if onAttach never ran, so the check keeps detach from failing in that
        // case.
        if (host != null)
            host.removeContactsListener(this);
    }

    @Override
    public void markLoaded() {
        // Refreshes the badges only when an active account exists and the fragment is attached,
        // because both badge methods need a context and buttonsLayout.
        if (account != null && account.isEmailActive() && getContext() != null) {
            updateInboxBadge();
            updateSendBadge();
        }

        super.markLoaded();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The banner is refreshed only while the fragment is actually on screen.
        if (this.isVisible()) {

            // we check that the fragment is becoming visible
            if (isVisibleToUser && !hintShown)
            {
                hintShown = true;
            }
            MainActivity2.updateBanner(getActivity(), statusView);
        }
    }

    /**
     * Read from the fragment arguments, with -1 when the key is absent.
     */
    private int position;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored once here; the later builders read this field.
        context = getContext();
        position = getArguments().getInt("position", -1);

        // Built from the shared preferences; the setting_edit broadcast replaces it later.
        account = new UserSettings(getActivity(), SijuApplication.getInstance().getPrefs());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whole layout is built in code by LayoutBuilder rather than inflated.
        rootView = LayoutBuilder.createEmailsListView(context);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        position = getArguments().getInt("position", -1);
        statusView = view.findViewById(R.id.status_conexion);
        emailList = (RecyclerView) view.findViewById(R.id.emails_list);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        buttonsLayout = (RelativeLayout)view.findViewById(R.id.rl_btns);
        contentLayout = (RelativeLayout)view.findViewById(R.id.content);
        // Every new view starts on the inbox.
        currentFolderId = R.id.btn_inbox;
        // setup the folders bar buttons
        setupFolderButtons(currentFolderId);
        // setup the progress bar, main
        progressBar.setVisibility(View.VISIBLE);
        // The adapter is given the emails list itself, and the preview flag comes from the account
        // settings.
        adapter = new MessageAdapter(getActivity(), emails, account.isPreviewEmailList(), this);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        emailList.setLayoutManager(llm);
        emailList.setItemAnimator(new DefaultItemAnimator());
        emailList.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        emailList.setAdapter(adapter);
        // Created before the first selection can call startSupportActionMode with it.
        actionModeCallback = new ActionModeCallback();
        createComposeButton();
        // Must follow createComposeButton, because an inactive account hides that button.
        updateAccountState();
        // cargar los correos del folder activo
        loadEmails("", currentFolderId, 0, true);
    }

    /**
     * Clearing resumed stops later load callbacks from showing the spinner, and finishing the mode
     * drops any selection while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        if (actionMode != null)
            actionMode.finish();
    }
}
