package com.elvotra.siju;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.elvotra.siju.Post.PostActivity;
import com.elvotra.siju.Post.PostAdapter2;
import com.elvotra.siju.Post.PostModel;
import com.elvotra.siju.nauta.R;

import java.util.List;

/**
 * The conversation screen of one direct chat (extra "EMAIL") or one room (extra "ROOMID").
 * While it is in front, the static open-chat state tells MessagingController which chat the user
 * is reading: incoming messages of that chat are marked seen and raise no notification.
 */
public class ChatActivity extends MainActivity {

    public static boolean isChatOpen = false;
    /**
     * Address of the open direct chat, "" while a room is open.
     */
    public static String chatEmail = null;
    /**
     * Id of the open room, 0 while a direct chat is open.
     */
    public static Long roomId = null;
    private static ChatState chatState = ChatState.BLANK;

    private String email;
    private Long room;

    public enum DialMode {
        CALL,
        SMS,
        SENDMONEY
    }

    /**
     * What the user is doing in the input bar of the open chat.
     */
    public enum ChatState {
        TYPING,
        BLANK,
        RECORDING,
        RECORDTOSEND
    }

    public static ChatState getChatState() {
        return chatState;
    }

    public static Intent createChatIntent(Context context, String email) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("EMAIL", email);
        return intent;
    }

    /**
     * Opens the chat of key, an address or (isRoom) a room id. A protected chat (one with a
     * ContactEntry for key) opens only after the message code is entered; a wrong code leaves
     * the dialog open with an error on the code field.
     */
    public static void openProtectedChat(final Context context, String key, boolean isRoom, UserSettings settings) {
        final Intent intent = isRoom ? new Intent(context, ChatActivity.class).putExtra("ROOMID", Long.valueOf(key))
                : createChatIntent(context, key);
        List<ContactEntry> entries = ContactEntry.find(ContactEntry.class, "email = ?", key);
        if (entries == null || entries.size() == 0) {
            context.startActivity(intent);
            return;
        }
        ProtectedDialog.showWithOkListener(context, ProtectedDialog.InputType.ADDPROTECTEDCHAT, "Desbloquear", "", (dialog, messageCode) -> {
            if (MainActivity.verifyMessageCode(context, messageCode)) {
                dialog.dismiss();
                context.startActivity(intent);
            } else {
                EditText mCodeView = (EditText) dialog.findViewById(R.id.txt_code);
                mCodeView.setError(context.getText(R.string.invalid_code));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        room = getIntent().getLongExtra("ROOMID", 0L);
        email = room != 0L || getIntent().getStringExtra("EMAIL") == null ? "" : getIntent().getStringExtra("EMAIL");
    }

    @Override
    protected void onResume() {
        super.onResume();
        chatEmail = email;
        roomId = room;
        isChatOpen = true;
    }

    @Override
    protected void onPause() {
        isChatOpen = false;
        chatState = ChatState.BLANK;
        super.onPause();
    }

    /**
     * The posts that the assistant's search results (messages of type 19) show through
     * PostAdapter2, handed to the chat's adapter with ChatAdapter.setPostListener: a tap opens the
     * post. The "more" and "subscribe" footer appears only under a search query the app stored
     * with its own request, and the app sends none, so those two have nothing to act on.
     */
    final PostAdapter2.PostActionListener postListener = new PostAdapter2.PostActionListener() {
        @Override
        public void onPostClicked(PostModel post, int position) {
            PostActivity.start(ChatActivity.this, post);
        }

        @Override
        public void onViewMoreClicked(List<PostModel> posts, Message2 owner) {
        }

        @Override
        public void onSubscribeClicked(Message2 user) {
        }
    };
}
