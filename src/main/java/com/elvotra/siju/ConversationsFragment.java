/*
 * Shows recent conversations as a RecyclerView whose row 0 is a favorites header fed from loaded
 * contacts, followed by one message per direct or group conversation. ConversationLoader reads
 * stored messages on a background thread and rebuilds the list on the UI thread. Broadcasts
 * received while the fragment is resumed insert, move or redraw single rows. A long press or
 * toggle starts an action mode whose SelectionCallback applies delete, protect, favorite and
 * leave-group actions to the positions the adapter reports as selected. The conversations list is
 * handed to the adapter at construction, and changes made here are followed by adapter notify
 * calls.
 */
package com.elvotra.siju;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.elvotra.siju.nauta.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class ConversationsFragment extends Fragment implements ContactsListener {

    /**
     * Bound in onViewCreated and null before that, which is why ConversationLoader and
     * addOrUpdateConversation check recyclerView and progressBar before touching them.
     */
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    /**
     * Set true in onCreateView and onShown and false in onPause. ConversationLoader only shows the
     * spinner and clears the list while this is true.
     */
    public boolean visible = false;
    /**
     * Non-null only while a selection is active. onDestroyActionMode sets it back to null, so the
     * next long press or toggle starts a new mode.
     */
    private ActionMode actionMode;
    private Context appContext;
    private ChatAdapter2 adapter;
    private ContactsHost host = null;
    private List<Message2> conversations;
    private List<Contact> contacts;
    /**
     * Holds the non-cancelable wait dialog shown by leaveRoom. It is dismissed on success or by
     * groupSaveCallback on failure.
     */
    private com.afollestad.materialdialogs.MaterialDialog progressDialog;
    private UserSettings session;
    private SelectionCallback actionModeCallback;
    private RelativeLayout contentLayout;
    /**
     * Set on each row click to the room id as text for a group, or the email for a direct chat.
     */
    private String selectedKey = "";
    // index 0 of the list holds the favorites header row
    private int headerCount = 1;
    /**
     * Receives row events from the adapter; it is registered in onViewCreated once the adapter
     * exists.
     */
    private final ChatAdapter2.ChatListener itemListener = new ChatAdapter2.ChatListener() {
        @Override
        public void onMessageClick(Message2 message, View view, int position) {
            // The key follows the same convention updateConversation uses: room id as text when
            // the message has a room, otherwise the email.
            selectedKey = message.getRoom() == null ? message.email : message.roomID.toString();
            // Only taps on the content_item view open the chat. Other views in the row only update
            // selectedKey.
            if (view.getId() == R.id.content_item) {
                // The third argument is true exactly when the message belongs to a room. The key
                // passed matches selectedKey.
                ChatActivity.openProtectedChat(message.getRoom() == null ? getContext() : getContext(), message.getRoom() == null ? message.email : message.roomID.toString(), message.getRoom() == null ? false : true, session);
            }
        }

        @Override
        public void onMessageLongClick(Message2 message, ChatRoom room, int position) {
            // A long press enters selection mode and selects the pressed row.
            startSelection(position);
        }

        @Override
        public void onEndReached() {

        }

        @Override
        public void onItemToggled(int position) {
            // A toggle can arrive with no selection active, so the action mode is created here too
            // before the selection changes.
            if (actionMode == null) {
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
            }
            updateSelection(position);
        }
    };
    /**
     * Registered in onResume and unregistered in onPause, so broadcasts are only handled while the
     * fragment is resumed.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("refresh_contact")) {
                Long contactId = intent.getLongExtra("id", 0L);
                // A missing id extra defaults to 0 and is ignored.
                if (contactId != 0) {
                    // Looks the id up in the device contacts through the contacts library. Only
                    // the first match is used.
                    List<com.github.tamir7.contacts.Contact> contacts = com.github.tamir7.contacts.Contacts.getQuery().whereEqualTo(com.github.tamir7.contacts.Contact.Field.ContactId, contactId).find();
                    if (contacts != null && contacts.size() > 0) {
                        com.github.tamir7.contacts.Contact contact = contacts.get(0);
                        // Only redraws rows whose email matches one of the contact's addresses; no
                        // row data is replaced.
                        updateContactStatus(contact);
                    }
                }

            } else if (intent.getAction().equals("com.elvotra.siju.nauta.actions.update_message")) {
                Message2 message = intent.getParcelableExtra(AboutTheme.ExtraKeys.MESSAGE);
                // An empty key sends updateConversation down its branch that matches rows by
                // message id.
                updateConversation("", message);
            } else if (intent.getAction().equals("com.elvotra.siju.nauta.actions.new_message") || intent.getAction().equals("com.elvotra.siju.nauta.actions.sendMessage")) {
                Message2 message = intent.getParcelableExtra(MainActivity.getMessageKey());
                // A new or sent message moves its conversation to the top of the list.
                addOrUpdateConversation(message);
            } else if (intent.getAction().equals("com.elvotra.siju.nauta.actions.setting_edit")) {
                // Rebuilds the settings object, so later chat opens and action checks see the
                // edited preferences.
                session = new UserSettings(context, SijuApplication.getInstance().getPrefs());
            }
        }
    };
    /**
     * Passed to leaveRoom and called from the messaging callback's logError. It hops to the UI
     * thread because dismissing the dialog and showing a toast need the main thread.
     */
    private GroupDetailActivity.RoomFailureCallback groupSaveCallback = new GroupDetailActivity.RoomFailureCallback() {
        private void showSaveFailure() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(getActivity(), "El grupo no se ha podido guardar, verifique su conexión", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onFailure() {
            getActivity().runOnUiThread(() -> showSaveFailure());
        }
    };

    /**
     * Called by the host through ContactsListener when this page is shown. It hides the keyboard
     * and reloads the full list with an empty query.
     */
    @Override
    public void onShown() {
        visible = true;
        BitmapUtils.hideKeyboard(getActivity());
        new ConversationLoader("").execute();
    }

    /**
     * Scanning starts at headerCount, so the header row is never removed. Only the first row with
     * that room id goes. The final full refresh then rebinds every shifted position.
     */
    public void removeConversationByRoomId(long roomId) {
        for (int i = headerCount; i < conversations.size(); i++) {
            if (conversations.get(i).roomID.equals(roomId)) {
                conversations.remove(i);
                adapter.notifyItemRemoved(i);
                break;
            }
        }
        adapter.notifyDataSetChanged();

    }

    /**
     * For each item in contact.getEmails(), the first row whose email equals that item's getAddress() is redrawn.
     */
    public void updateContactStatus(com.github.tamir7.contacts.Contact contact) {
        for (int j = 0; j < contact.getEmails().size(); j++) {
            // Starting at headerCount keeps the favorites header out of the email comparison.
            for (int i = headerCount; i < conversations.size(); i++) {
                if (conversations.get(i).email.equals(contact.getEmails().get(j).getAddress())) {
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Moves a conversation to the top. A row matches when both have the same nonzero room id, or
     * when both are direct chats (room id 0) with the same email. Example: [header, A(room 0),
     * G(room 5)] plus a message for room 5 removes G at index 2 and inserts the message at index
     * 1, giving [header, new, A].
     */
    public void addOrUpdateConversation(Message2 message) {

        // Exceptions here are caught and dropped, so a failure partway leaves the list as far as
        // it got.
        try {
            if (recyclerView != null) {
                // Removes any empty-state view, because the list is about to show content.
                showEmptyState(false, "");

                recyclerView.setVisibility(View.VISIBLE);
                if (message != null) {
                    // Populated before insertion, so the new row binds with its filled-in data.
                    message.populate(getContext());

                    for (int i = headerCount; i < conversations.size(); i++) {
                        if ((conversations.get(i).getRoomId().equals(message.getRoomId()) && message.getRoomId() != 0L)
                                || (conversations.get(i).email.equals(message.email)
                                && (conversations.get(i).getRoomId() == 0L && message.getRoomId() == 0L))) {
                            conversations.remove(i);
                            adapter.notifyItemRemoved(i);
                            break;
                        }
                    }
                    // Inserted at headerCount, directly below the favorites header.
                    conversations.add(headerCount, message);
                    adapter.notifyItemInserted(headerCount);
                    // Every row below the insertion point shifted by one, so the whole range is
                    // marked changed.
                    adapter.notifyItemRangeChanged(headerCount, adapter.getItemCount());
                }
                // Scrolls to the top so the header and the new row are both in view.
                scrollToPosition(0);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * With a non-empty key, finds the row whose room id equals a numeric key or whose email equals
     * the key, asks MessagingController for that conversation's last message, and replaces the row
     * when the message arrives. Example: "42" matches room 42, and an address matches a direct
     * chat. With an empty key, it instead replaces the row whose message id equals newItem's id.
     */
    public void updateConversation(String key, final Message2 newItem) {
        if (!key.isEmpty()) {
            for (int i = headerCount; i < conversations.size(); i++) {
                if (conversations.get(i) != null && (BitmapUtils.isNumeric(key) && conversations.get(i).roomID != null && conversations.get(i).roomID.equals(Long.valueOf(key))) || (conversations.get(i).email != null && conversations.get(i).email.equals(key))) {
                    // The index is captured now and written later from the callback, after the
                    // asynchronous load.
                    final int position = i;
                    // A null room id is treated as 0, the value that marks a direct chat.
                    long roomId = conversations.get(i).roomID != null ? conversations.get(i).roomID : 0;
                    MessagingController.getInstance(getActivity()).requestLastMessage(roomId, conversations.get(i).email, new ComposeListenerAdapter() {
                        @Override
                        public void onLastMessageLoaded(final String account, Message2 message) {
                            // The list and adapter are changed on the UI thread. A null result
                            // leaves the row untouched.
                            getActivity().runOnUiThread(() -> {
                                if (message != null) {
                                    conversations.set(position, message);
                                    adapter.notifyItemChanged(position);
                                }
                            });

                        }
                    });
                    // Only the first matching row is refreshed.
                    break;
                }
            }
        } else if (newItem != null && newItem.getId() != null && newItem.getId() != 0) {
            for (int i = headerCount; i < conversations.size(); i++) {
                if (conversations.get(i) != null && conversations.get(i).getId() != null && newItem.getId() != null && conversations.get(i).getId().equals(newItem.getId())) {
                    // Populated with appContext, which onViewCreated captured.
                    newItem.populate(appContext);
                    conversations.set(i, newItem);
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Fetches favorites asynchronously. On success it builds the header's contact list with one
     * fixed built-in entry first and hands it to the adapter, along with a click handler that
     * opens a direct chat.
     */
    public void loadContacts() {
        MessagingController.getInstance(getContext()).loadFavorites(getContext(), new ComposeListenerAdapter() {
            @Override
            public void onFailure() {

            }

            @Override
            public void onFavoritesLoaded(List<Contact> contacts) {
                getActivity().runOnUiThread(() -> {
                            // Replaces the field with a fresh list rather than clearing the
                            // existing one.
                            ConversationsFragment.this.contacts = new ArrayList<>();
                            // Which built-in contact leads the list depends on
                            // session.isNautaAccount(). It always has id 0 and sits ahead of the
                            // loaded favorites.
                            Contact contact = session.isNautaAccount() ? new Contact(Long.valueOf(0L), "Asistente", "", "assistant@mail.example", true, false) :
                                    new Contact(Long.valueOf(0L), "Soporte SIJÚ", "", "support@mail.example", true, false);
                            ConversationsFragment.this.contacts.add(0, contact);
                            ConversationsFragment.this.contacts.addAll(contacts);
                            adapter.updateUsers(ConversationsFragment.this.contacts, new ChatAdapter2.OnUserClickListener() {
                                @Override
                                public void onUserClick(Contact contact, int position) {
                                    // Header contacts always open a direct chat (false means not a
                                    // group).
                                    ChatActivity.openProtectedChat(getContext(), contact.email, false, session);
                                }
                            });
                        }
                );
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement ContactsHost, or this cast throws. Registering makes
        // the host call onShown on this fragment.
        host = (ContactsHost) context;
        host.addContactsListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        visible = true;

        // The view is built in code. onViewCreated then looks up conversations_list, progressBar
        // and content inside it.
        return LayoutBuilder.createConversationsListView(getContext());
    }

    @Override
    public void onDestroyView() {
        Log.d("X00010110010", "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // host stays null if the cast in onAttach failed, so the check guards the unregistration.
        if (host != null) {
            host.removeContactsListener(this);
        }
    }

    @Override
    public void onPause() {
        // Marks the page hidden and ends any selection before the receiver is removed. The removal
        // pairs with the registration in onResume.
        visible = false;
        if (actionMode != null) {
            actionMode.finish();
        }
        getActivity().unregisterReceiver(refreshReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the current rows, refreshes the favorites header, then starts listening for
        // broadcasts again.
        adapter.notifyDataSetChanged();
        loadContacts();
        IntentFilter mStatusIntentFilter = new IntentFilter();

        mStatusIntentFilter.addAction("refresh_contact");
        mStatusIntentFilter.addAction("com.elvotra.siju.nauta.actions.sendMessage");
        mStatusIntentFilter.addAction("com.elvotra.siju.nauta.actions.update_message");
        mStatusIntentFilter.addAction("com.elvotra.siju.nauta.actions.new_message");
        mStatusIntentFilter.addAction("com.elvotra.siju.nauta.actions.setting_edit");
        mStatusIntentFilter.addAction("com.elvotra.siju.nauta.actions.permission_contact_granted");
        // Registered with the activity as a regular receiver, not with LocalBroadcastManager, so
        // only global broadcasts with these actions reach it.
        getActivity().registerReceiver(refreshReceiver, mStatusIntentFilter);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters here: the views, session and both lists must exist before the adapter is
        // built, and the adapter before the listener is set on it.
        recyclerView = (RecyclerView) view.findViewById(R.id.conversations_list);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        appContext = getContext();
        contentLayout = (RelativeLayout) view.findViewById(R.id.content);
        session = new UserSettings(getContext(), SijuApplication.getInstance().getPrefs());
        actionModeCallback = new SelectionCallback();
        // Fresh lists are created each time the view is made, so earlier rows are dropped until
        // the loader fills them.
        conversations = new ArrayList<Message2>();
        contacts = new ArrayList<>();
        adapter = new ChatAdapter2(getActivity(), conversations, session, recyclerView, contacts);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setHasFixedSize(false);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);
        adapter.setChatListener(itemListener);

        // Initial full load with an empty query.
        new ConversationLoader("").execute();
    }

    private void scrollToPosition(int position) {
        LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // An offset of 0 puts the given position flush with the top edge.
        mLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    /**
     * Deletes every stored message of one direct conversation (room id 0) with the given email, on
     * a background thread. It has no onPostExecute, so callers remove the row themselves.
     */
    private class DeleteByEmailTask extends AsyncTask<Void, Void, Boolean> {
        final String email;
        final int position;

        DeleteByEmailTask(String email, int position) {
            this.email = email;
            this.position = position;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Message2.deleteAll(Message2.class, "email = ? AND roomID=0", email);
            return true;
        }


    }

    /**
     * Clears a group's stored messages in the background and then either drops its row or asks
     * whether to leave the group, depending on what remains.
     */
    private class LeaveRoomTask extends AsyncTask<Void, Void, Message2> {
        final Long roomId;
        final int position;
        /**
         * The field initializer runs while the task is constructed on the main thread, so it
         * captures the selection count at creation time, not when the task finishes.
         */
        final boolean promptLeave = adapter.getSelectedCount() == 1;

        LeaveRoomTask(Long roomId, int position) {
            this.roomId = roomId;
            this.position = position;

        }


        @Override
        protected Message2 doInBackground(Void... voids) {
            // For an abandoned room, all messages are deleted and the room is flagged deleted.
            // Otherwise messages of type 9 are kept and the rest are deleted.
            ChatRoom chatRoom = ChatRoom.findById(ChatRoom.class, roomId);
            if (chatRoom != null) {
                if (chatRoom.isAbandonate()) {
                    Message2.deleteAll(Message2.class, "roomID = ? ", roomId.toString());
                    chatRoom.setSet_deleted(true);
                    chatRoom.save();
                } else {
                    Message2.deleteAll(Message2.class, "roomID = ? AND type!=?", roomId.toString(), String.valueOf(9));
                }
            }
            // Re-queries what is left. The first remaining message, or null, decides what
            // onPostExecute does.
            List<Message2> messages = Message2.find(Message2.class, "roomID =?", roomId.toString());
            if (messages != null && messages.size() > 0) {
                return messages.get(0);
            } else {
                return null;
            }
        }

        /**
         * A null result means no messages are left for the room, so its row is removed. A non-null
         * result means the room was not abandoned and rows of type 9 survived. With exactly one
         * row selected when the task was created, the user is then asked to leave. Confirming
         * runs leaveRoom(room, true, ...),
         * which reruns this task after the room is marked abandoned, and that second pass deletes
         * everything.
         */
        @Override
        protected void onPostExecute(Message2 message2) {
            super.onPostExecute(message2);
            if (message2 == null) {
                removeConversationByRoomId(roomId);
            } else {
                if (promptLeave) {
                    new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                            .title(R.string.information)
                            .content(R.string.confirmate_left_group_above_delete_conversations)
                            .negativeText(R.string.CANCEL)
                            .positiveText(R.string.LEFT)
                            .onPositive((dialog, which) -> {
                                dialog.dismiss();
                                // The room is looked up again by id, and sendEvent is true, so a
                                // successful leave reruns this task.
                                leaveRoom(ChatRoom.findById(ChatRoom.class, roomId), true, groupSaveCallback);
                            })
                            .onNegative((dialog, which) -> dialog.dismiss())
                            .show();
                }
            }
        }
    }

    /**
     * With an empty query, loads one message per direct conversation (grouped by email) and per
     * group (grouped by roomID), then merges and sorts them with MessageIdComparator. Otherwise
     * runs a text search.
     */
    private class ConversationLoader extends AsyncTask<Void, Void, List<Message2>> {

        final String query;

        ConversationLoader(String query) {
            this.query = query;
        }

        @Override
        protected List<Message2> doInBackground(Void... voids) {
            List<Message2> messages2 = new ArrayList<Message2>();
            List<Message2> found;


            if (query.isEmpty()) {
                // Direct chats are grouped by email and groups by roomID, each ordered by id
                // descending before the merge.
                found = Message2.find(Message2.class, "roomID == 0", null, "email", "id desc", null);
                found.addAll(Message2.find(Message2.class, "roomID != 0", null, "roomID", "id desc", null));
                Collections.sort(found, Message2.MessageIdComparator);
            } else {
                // The query is wrapped for LIKE, so "hola" becomes "%hola%". At most 20 messages
                // are returned.
                found = Message2.findWithQuery(Message2.class, "select * from messages where message like ? limit 20", "%" + query + "%");
            }
            messages2.addAll(found);
            return messages2;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The spinner and hidden list are only shown while the page is visible.
            if (visible) {
                if (progressBar != null && recyclerView != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
                showEmptyState(false, "");
            }
        }

        @Override
        protected void onPostExecute(final List<Message2> messages) {
            // Runs after the RecyclerView's pending work on its message queue. The null check
            // guards the field being read at run time.
            recyclerView.post(() -> {
                if (recyclerView == null) return;
                progressBar.setVisibility(View.GONE);
                // An empty result while visible clears the list but puts the header back, so
                // favorites stay reachable above the empty state.
                if (visible && messages.size() == 0) {
                    conversations.clear();
                    // A search with no hits uses No_found_chat_coinc, which showEmptyState turns
                    // into a text view. The default hint for an empty list goes down its image
                    // branch.
                    String text = !query.isEmpty() ? getText(R.string.No_found_chat_coinc).toString() : "Pincha el icono de nuevo mensaje para comenzar una conversación.";
                    showEmptyState(true, text);
                    conversations.add(new Message2(0l, 20, "favorites@mail.example"));
                    adapter.updateUsers(contacts, new ChatAdapter2.OnUserClickListener() {
                        @Override
                        public void onUserClick(Contact contact, int position) {
                            ChatActivity.openProtectedChat(getContext(), contact.email, false, session);
                        }
                    });
                    adapter.notifyDataSetChanged();
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    showEmptyState(false, "");
                    // If every loaded message is already in the list (by Message2 equality),
                    // nothing is redrawn.
                    if (!conversations.containsAll(messages)) {
                        // When not visible, the list is not cleared, so the loaded messages are
                        // appended after the existing rows.
                        if (visible) {
                            conversations.clear();
                            conversations.add(new Message2(0l, 20, "favorites@mail.example"));
                            adapter.updateUsers(contacts, new ChatAdapter2.OnUserClickListener() {
                                @Override
                                public void onUserClick(Contact contact, int position) {
                                    ChatActivity.openProtectedChat(getActivity(), contact.email, false, session);
                                }
                            });
                        }
                        conversations.addAll(messages);
                        // Populates every row, including the header placeholder.
                        for (int i = 0; i < conversations.size(); i++) {
                            conversations.get(i).populate(getContext());
                        }

                        adapter.notifyDataSetChanged();
                        recyclerView.setVisibility(View.VISIBLE);
                        // Hands the query to the adapter; it is an empty string for the full list.
                        adapter.setFilterText(query);
                    }
                }
            });

        }
    }

    /**
     * First removes any view with id empty, so at most one empty-state view exists. When shown, it
     * is a text view only if the text equals No_found_chat_coinc; any other text, including an
     * empty string, shows the no-chat image instead, and that text is not displayed.
     */
    private void showEmptyState(boolean visible, String text) {

        View view = contentLayout.findViewById(R.id.empty);
        if (view != null)
            contentLayout.removeView(view);
        if (visible) {
            if (getText(R.string.No_found_chat_coinc).equals(text)) {
                TextView emptyTextView = new TextView(getContext());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                emptyTextView.setId(R.id.empty);
                emptyTextView.setText(text.isEmpty() ? getText(R.string.No_found_chat_coinc).toString() : text);
                params.setMargins(40, 40, 40, 40);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                params.addRule(RelativeLayout.BELOW, R.id.conversations_list);
                emptyTextView.setLayoutParams(params);
                emptyTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                // Applies the font from the given asset path to this view only.
                CalligraphyUtils.applyFontToTextView(getContext(), emptyTextView, "fonts/MyriadPro-LightSemiCnIt.otf");
                contentLayout.addView(emptyTextView);

            } else {
                ImageView emptyImageView = new ImageView(getContext());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW, R.id.conversations_list);
                emptyImageView.setId(R.id.empty);
                params.setMargins(40, 40, 40, 40);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                emptyImageView.setLayoutParams(params);
                // Glide loads the drawable resource into the image view, center-cropped.
                Glide.with(this).load(Integer.valueOf(R.drawable.z_no_chat)).centerCrop().into(emptyImageView);
                contentLayout.addView(emptyImageView);
            }


        }

    }

    /**
     * The toolbar is hidden while selecting. The callback's onDestroyActionMode(ActionMode) shows it again.
     */
    private void startSelection(int position) {
        if (actionMode == null) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        }
        ((RelativeLayout) getActivity().findViewById(R.id.rl_toolbar)).setVisibility(View.INVISIBLE);
        // Toggles the pressed row, which also sets the action mode title.
        updateSelection(position);
    }

    /**
     * Toggles a row, then either finishes the mode when nothing is left selected
     * (onDestroyActionMode restores the toolbar) or shows the count as the title. invalidate()
     * reruns onPrepareActionMode so the visible menu items match the new selection.
     */
    private void updateSelection(int position) {
        adapter.toggleSelection(position);
        int count = adapter.getSelectedCount();

        if (count == 0) {
            actionMode.finish();
        } else {
            TextWrapper.setActionModeTitle(getActivity(), actionMode, String.valueOf(count));

            //invalidate menu
            actionMode.invalidate();
        }
    }

    /**
     * Several selected rows use the delete_messages_text format with the count filled in, and one
     * row uses a fixed sentence. OK deletes, and Cancel also ends the selection.
     */
    private void showDeleteDialog() {
        int count = adapter.getSelectedCount();
        com.afollestad.materialdialogs.MaterialDialog.Builder alertDialogBuilder =
                new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                        .title(R.string.delete);
        String content = count > 1 ?
                String.format(getResources().getString(R.string.delete_messages_text), String.valueOf(count))
                :
                "¿Está seguro que desea eliminar la conversación seleccionada?";

        alertDialogBuilder
                .content(content)
                .positiveText(R.string.OK)
                .negativeText(R.string.CANCEL)
                .onPositive((dialog, which) -> deleteSelectedAfterConfirm(dialog, which))
                .onNegative((dialog, which) -> dismissAndEndSelection(dialog, which))
                .show();

    }

    /**
     * When the entered code verifies, the protection records of all selected rows are removed and
     * the selection ends. A wrong code sets an error on txt_code and leaves the dialog open for
     * another try.
     */
    private void unlockAndRemoveSelected(List _messagesRemoveIndexes, ProtectedDialog dialog, String messageCode) {
        if (MainActivity.verifyMessageCode(getContext(), messageCode)) {
            removeProtectedEntries(_messagesRemoveIndexes);
            dialog.dismiss();
            if (actionMode != null) {
                actionMode.finish();
            }

        } else {
            EditText mCodeView = (EditText) dialog.findViewById(R.id.txt_code);
            mCodeView.setError(getContext().getText(R.string.invalid_code));
        }
    }

    private void removeProtectedEntries(List _messagesRemoveIndexes) {
        // Walks the selection from its end. Only ContactEntry records are deleted here; the rows
        // stay in the list.
        for (int j = _messagesRemoveIndexes.size() - 1; j >= 0; j--) {
            Message2 message = conversations.get((int) _messagesRemoveIndexes.get(j));
            // Uses the same key as saveProtectedChats (room id as text, or email), so the records
            // it saves are the ones found here.
            String key = message.roomID != 0L ? String.valueOf(message.getRoomId()) : message.email;
            List<ContactEntry> _contacts = ContactEntry.find(ContactEntry.class, "email = ?", key);
            for (int i = 0; i < _contacts.size(); i++) {
                _contacts.get(i).delete();
            }
        }
        adapter.clearHighlights();
        adapter.notifyDataSetChanged();
    }

    /**
     * After the code verifies, deletes the conversation's stored messages through the matching
     * task. The row is then located again with indexOf, because earlier removals may have shifted
     * positions since the dialog opened.
     */
    private void unlockConversation(Message2 message2, List _messagesRemoveIndexes, int i, ProtectedDialog dialog, String messageCode) {
        if (MainActivity.verifyMessageCode(getContext(), messageCode)) {
            dialog.dismiss();
            if (message2.roomID == 0) {
                //Message conversation
                new DeleteByEmailTask(message2.email, (int) _messagesRemoveIndexes.get(i)).execute();
            } else {
                // Room group message
                new LeaveRoomTask(message2.roomID, (int) _messagesRemoveIndexes.get(i)).execute();
            }
            int row = conversations.indexOf(message2);
            // indexOf returns -1 when the row is already gone, and then nothing is removed.
            if (row >= 0)
                adapter.removeItem(row);
        } else {
            EditText mCodeView = (EditText) dialog.findViewById(R.id.txt_code);
            mCodeView.setError(getContext().getText(R.string.invalid_code));
        }
    }

    /**
     * Walks the selection from its end, so when positions are ascending, removing a higher index
     * does not shift the lower ones still to be handled. Example: with [2, 5] selected, 5 is
     * removed before 2. Protected rows are not deleted here; each opens its own unlock dialog.
     */
    private void deleteSelectedConversations() {
        List _messagesRemoveIndexes = adapter.getSelectedPositions();
        for (int i = _messagesRemoveIndexes.size() - 1; i >= 0; i--) {
            Message2 message = conversations.get((int) _messagesRemoveIndexes.get(i));
            // isContact is the check used here for whether a conversation is protected.
            boolean isProtectedChat = MessagingController.getInstance(getContext()).isContact(message);
            if (isProtectedChat) {
                final int index = i;
                // The lambda captures the index into the selection list. The row itself is found
                // again in the list when the code is confirmed.
                ProtectedDialog.showWithOkListener(getContext(), ProtectedDialog.InputType.ADDPROTECTEDCHAT, "Desbloquear", "", (dialog, messageCode) -> {
                    unlockConversation(message, _messagesRemoveIndexes, index, dialog, messageCode);
                });
            } else {
                if (message.roomID == 0) {
                    //Message conversation
                    new DeleteByEmailTask(message.email, (int) _messagesRemoveIndexes.get(i)).execute();
                } else {
                    // Room group message
                    new LeaveRoomTask(message.roomID, (int) _messagesRemoveIndexes.get(i)).execute();
                }
                // Unprotected rows are removed from the list right away, without waiting for the
                // background delete to finish.
                adapter.removeItem((int) _messagesRemoveIndexes.get(i));
            }
        }
        adapter.clearHighlights();
        adapter.notifyDataSetChanged();

    }

    /**
     * The first selected row decides the action. If it is protected, an unlock dialog removes
     * protection from all selected rows; otherwise a confirmation dialog protects them.
     * onPrepareActionMode hides the protect item when the selection mixes states, so the first row
     * speaks for all.
     */
    private void protectConversations() {
        adapter.clearHighlights();
        List _messagesRemoveIndexes = adapter.getSelectedPositions();
        Message2 message2 = conversations.get((int) _messagesRemoveIndexes.get(0));
        boolean isContact = MessagingController.getInstance(getContext()).isContact(message2);
        if (isContact) {
            // unProtect
            ProtectedDialog.showWithOkListener(getContext(), ProtectedDialog
                            .InputType.ADDPROTECTEDCHAT, "Desbloquear", "",
                    (dialog, messageCode) -> {
                        unlockAndRemoveSelected(_messagesRemoveIndexes, dialog, messageCode);
                    });


        } else {
            new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                    .title(R.string.protect_messages)
                    .content(R.string.protect_messages_text)
                    .positiveText(R.string.OK)
                    .negativeText(R.string.CANCEL)
                    .onPositive((dialog, which) -> onProtectConfirmed(dialog, which))
                    .onNegative((dialog, which) -> dismissDialog(dialog, which))
                    .show();
        }

    }

    /**
     * If no protection code is stored yet, the user is asked to set one first; the code is saved
     * before the chats are protected. With a code already stored, the chats are protected at once.
     * Both paths end the selection.
     */
    private void onProtectConfirmed(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
        String messageCodeProtect = SettingsActivity.GeneralSettingsFragment.getStringPref(getContext(), SettingsActivity.getKeyMessageCodeProtect());
        if (messageCodeProtect.isEmpty()) {
            ProtectedDialog.showWithOkListener(getContext(), ProtectedDialog.InputType.ADDPROTECTEDCHAT,
                    getContext().getString(R.string.look), "",
                    new ProtectedDialog.OkListener() {
                        @Override
                        public void onOkClicked(ProtectedDialog dialog, String messageCode) {
                            SettingsActivity.GeneralSettingsFragment.putStringPref(getContext(), SettingsActivity.getKeyMessageCodeProtect(), messageCode);
                            saveProtectedChats();
                            dialog.dismiss();
                            if (actionMode != null) {
                                actionMode.finish();
                            }
                        }
                    });
        } else {
            saveProtectedChats();
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    /**
     * Saves one ContactEntry per selected row, keyed by room id as text for groups or by email for
     * direct chats.
     */
    private void saveProtectedChats() {
        List _messagesRemoveIndexes = adapter.getSelectedPositions();
        for (int i = _messagesRemoveIndexes.size() - 1; i >= 0; i--) {
            Message2 message = conversations.get((int) _messagesRemoveIndexes.get(i));
            String key = message.roomID != 0L ? String.valueOf(message.getRoomId()) : message.email;
            ContactEntry contact = new ContactEntry(key);
            contact.save();
        }
        adapter.clearHighlights();
        adapter.notifyDataSetChanged();
    }

    /**
     * Leaves the room of the first selected row.
     */
    private void leaveRoom(boolean sendEvent, GroupDetailActivity.RoomFailureCallback roomFailureCallback) {
        adapter.clearHighlights();
        List _messagesRemoveIndexes = adapter.getSelectedPositions();
        Message2 message = conversations.get((int) _messagesRemoveIndexes.get(0));
        leaveRoom(message.getRoom(), sendEvent, roomFailureCallback);
    }

    /**
     * A null room only triggers the refresh. Otherwise it shows a blocking wait dialog and sends a
     * room info message. On logInfo the room is marked abandoned and saved, a remove_room
     * broadcast goes out, and the dialog closes. On logError the failure callback runs.
     */
    private void leaveRoom(final ChatRoom room, boolean sendEvent, GroupDetailActivity.RoomFailureCallback roomFailureCallback) {
        if (room != null) {
            try {
                progressDialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                        .content(getText(R.string.please_wait_save_room))
                        .progress(true, 5)
                        .cancelable(false).show();
                MessagingController.getInstance(getContext()).sendRoomInfoMessage(session, room, 2351, session.getEmail(), true, new ComposeListenerAdapter() {
                    @Override
                    public void logInfo(final UserSettings account, String uid, String serverId) {
                        super.logInfo(account, uid, serverId);
                        room.setAbandonate(true);
                        room.save();
                        Intent intent = new Intent();
                        intent.setAction("com.elvotra.siju.nauta.actions.remove_room");
                        intent.putExtra("ID", room.getId());
                        // Sent through LocalBroadcastManager, which delivers only to receivers
                        // registered with it, not to refreshReceiver.
                        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // sendEvent is true on the path from LeaveRoomTask's prompt. The rerun now
                        // finds the room abandoned and deletes all of its messages. Position -1
                        // means no row.
                        if (sendEvent)
                            new LeaveRoomTask(room.getId(), -1).execute();
                    }

                    @Override
                    public void logError(UserSettings account, String uid, String serverId, Throwable thr) {
                        roomFailureCallback.onFailure();
                    }

                });

            } catch (Exception ex) {

            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Cancel on the delete dialog also ends the selection.
     */
    private void dismissAndEndSelection(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
        dialog.dismiss();
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    private static void dismissDialog(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
        dialog.dismiss();
    }

    /**
     * After deleting, if only the header (or nothing) is left, the empty state is shown. Example:
     * [header, A] with A deleted gives size 1, which equals headerCount, so the no-chat image
     * appears.
     */
    private void deleteSelectedAfterConfirm(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
        dialog.dismiss();
        deleteSelectedConversations();
        if (actionMode != null) {
            actionMode.finish();
        }

        if (conversations.size() <= headerCount) {
            showEmptyState(true, "");
        }
    }

    /**
     * Builds the selection menu, enables or disables its items for the current selection, and runs
     * the chosen action.
     */
    private class SelectionCallback implements ActionMode.Callback {

        private void clearSelection() {
            adapter.clearHighlights();
        }

        private void dismissQuietly(com.afollestad.materialdialogs.MaterialDialog d, com.afollestad.materialdialogs.DialogAction w) {
            d.dismiss();
        }

        private void confirmLeave(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
            dialog.dismiss();
            leaveRoom(false, groupSaveCallback);
            if (actionMode != null) {
                actionMode.finish();
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Clears the selection and nulls the fragment's field, so a new mode can start. It
            // then restores the toolbar hidden by startSelection.
            adapter.clearSelection();
            ConversationsFragment.this.actionMode = null;
            ((RelativeLayout) getActivity().findViewById(R.id.rl_toolbar)).setVisibility(View.VISIBLE);
            // The highlight clear is posted so it runs after the current frame.
            recyclerView.post(() -> clearSelection());
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.menu_action_mode_conversation, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

            // Reads the first selected row before the switch. The mode finishes when the count
            // reaches zero, so the selection is not empty here.
            List _messagesRemoveIndexes = adapter.getSelectedPositions();
            Message2 message = conversations.get((int) _messagesRemoveIndexes.get(0));
            switch (menuItem.getItemId()) {
                case R.id.action_delete:
                    showDeleteDialog();
                    return true;
                case R.id.action_protect:
                    protectConversations();
                    return true;
                case R.id.action_favorite:
                    // The favorite action ends the selection before changing anything.
                    if (ConversationsFragment.this.actionMode != null) {
                        ConversationsFragment.this.actionMode.finish();
                    }
                    // An existing contact simply flips its own flag. An unknown email gets a new
                    // contact whose flag is the opposite of the controller's isFavorite answer.
                    // Example: false with no contact saves a new favorite.
                    boolean isFavorite = MessagingController.getInstance(appContext).isFavorite(message);
                    Contact contact = Contact.getUserByEmail(message.email);
                    if (contact == null) {
                        isFavorite = !isFavorite;
                        contact = new Contact(message.email, "", message.email, "", 0);
                    } else {
                        isFavorite = !contact.isFavorite;
                    }
                    contact.isFavorite = isFavorite;
                    contact.save();
                    // Reloads favorites so the header shows the change.
                    loadContacts();
                    return true;
                case R.id.action_abandonate_room:
                    new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                            .title(R.string.information)
                            .content(R.string.confirmate_left_group)
                            .negativeText(R.string.CANCEL)
                            .positiveText(R.string.LEFT)
                            .onPositive((dialog, which) -> confirmLeave(dialog, which)
                            ).onNegative((dialog, which) -> dismissQuietly(dialog, which))
                            .show();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // An empty selection hides all three items. Leave requires exactly one group row not
            // yet abandoned. Favorite requires exactly one direct chat that is not one of the
            // built-in contacts added in loadContacts. Protect requires every selected row to
            // share the first row's protection state.
            MenuItem favorite = menu.findItem(R.id.action_favorite);
            MenuItem protect = menu.findItem(R.id.action_protect);
            MenuItem abandonate = menu.findItem(R.id.action_abandonate_room);

            List _messagesRemoveIndexes = adapter.getSelectedPositions();
            if (_messagesRemoveIndexes.size() == 0) {
                favorite.setVisible(false);
                protect.setVisible(false);
                abandonate.setVisible(false);
                return false;

            }
            Message2 message = conversations.get((int) _messagesRemoveIndexes.get(0));
            boolean isProtectConversation = MessagingController.getInstance(getContext()).isContact(message);
            boolean showProtectItem = true;
            boolean showAbandonateItem = _messagesRemoveIndexes.size() == 1 && message.getRoom() != null && !message.getRoom().isAbandonate();
            boolean showFavoriteItem = _messagesRemoveIndexes.size() == 1 && message.roomID == 0L
                    && !message.email.equals("assistant@mail.example") && !message.email.equals("support@mail.example");
            // Any direct chat in the selection turns off leave, and a row whose protection state
            // differs turns off protect. The loop stops early once both are off.
            for (int i = _messagesRemoveIndexes.size() - 1; i >= 0; i--) {
                Message2 current = conversations.get((int) _messagesRemoveIndexes.get(i));
                boolean isProtectedChat = MessagingController.getInstance(getContext()).isContact(current);
                if (current != null && current.roomID == 0L) {
                    showAbandonateItem = false;
                }
                if (isProtectConversation != isProtectedChat) {
                    showProtectItem = false;
                }
                if (!showAbandonateItem && !showProtectItem) {
                    break;
                }
            }
            favorite.setVisible(showFavoriteItem);
            protect.setVisible(showProtectItem);
            abandonate.setVisible(showAbandonateItem);

            return false;
        }
    }
}
