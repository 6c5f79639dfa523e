package com.elvotra.siju;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvotra.siju.nauta.R;

import java.util.ArrayList;

/**
 * Group screen. Action create_group (extra "EMAILS") asks for the group name, saves the room and
 * mails the creation notice to the members; the result carries the new room id in "ROOMID".
 * Action info_group (extra "ROOMID") shows the room name and its members.
 */
public class GroupDetailActivity extends MainActivity {

    private UserSettings settings;
    private ArrayList<String> emails;
    private EditText nameInput;
    private com.afollestad.materialdialogs.MaterialDialog progressDialog;

    /**
     * Told when the room notice could not be mailed, so the room was not saved.
     */
    public interface RoomFailureCallback {
        void onFailure();
    }

    private final RoomFailureCallback saveFailure = () -> runOnUiThread(() -> {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Toast.makeText(this, "El grupo no se ha podido guardar, verifique su conexión", Toast.LENGTH_LONG).show();
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new UserSettings(getApplicationContext(), SijuApplication.getInstance().getPrefs());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        if ("com.elvotra.siju.nauta.actions.create_group".equals(getIntent().getAction())) {
            emails = getIntent().getStringArrayListExtra("EMAILS");
            nameInput = new EditText(this);
            nameInput.setHint("Nombre del grupo");
            layout.addView(nameInput);
            for (String email : emails) {
                TextView member = new TextView(this);
                member.setText(email);
                layout.addView(member);
            }
            Button createButton = new Button(this);
            createButton.setText("Crear grupo");
            createButton.setOnClickListener(v -> createGroup());
            layout.addView(createButton);
        } else {
            ChatRoom room = ChatRoom.findById(ChatRoom.class, getIntent().getLongExtra("ROOMID", 0L));
            if (room == null) {
                finish();
                return;
            }
            TextView name = new TextView(this);
            name.setText(room.getName());
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            layout.addView(name);
            for (Contact user : room.getUsers(this, settings)) {
                TextView member = new TextView(this);
                member.setText(user.name + " <" + user.email + ">");
                layout.addView(member);
            }
        }

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);
    }

    /**
     * An empty name only marks the field. Otherwise the room is sent as event 2352 (group created)
     * with this user as admin; the room is saved once the notice is mailed.
     */
    private void createGroup() {
        String name = nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            nameInput.setError("Escribe el nombre del grupo");
            return;
        }
        final ChatRoom room = new ChatRoom(name, "", "", MainActivity.generateMessageId(System.currentTimeMillis(), settings.getEmail()), settings.getEmail());
        room.setEmails(emails);
        progressDialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                .content(getText(R.string.please_wait_save_room))
                .progress(true, 5)
                .cancelable(false).show();
        MessagingController.getInstance(this).sendRoomInfoMessage(settings, room, 2352, settings.getEmail(), true, new ComposeListenerAdapter() {
            @Override
            public void logInfo(UserSettings account, String uid, String serverId) {
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    setResult(RESULT_OK, new Intent().putExtra("ROOMID", room.getId()));
                    finish();
                });
            }

            @Override
            public void logError(UserSettings account, String uid, String serverId, Throwable thr) {
                saveFailure.onFailure();
            }
        });
    }
}
