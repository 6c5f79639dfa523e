/*
 * Receives Firebase Cloud Messaging data messages and turns them into local database updates and
 * app broadcasts; it also posts notifications to the backend. sendNotification sends a JSON body
 * on a background thread and reports the outcome through a send_notification broadcast carrying an
 * integer code. onMessageReceived branches on the type data field. Delivery receipts mark a stored
 * outgoing Message2. New messages are saved through MessagingController and then acknowledged with
 * sendNotification. Seen and typing events become broadcasts, and an activation code is forwarded
 * to listeners. The static initializer loads native-lib before any call to UrlServices.
 */
package com.elvotra.siju;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MessageService extends FirebaseMessagingService {
    static {
        System.loadLibrary("native-lib");
    }

    /**
     * Implemented in native-lib; sendNotification builds its request URL from the string it
     * returns for "sendNotificationToClient".
     */
    public static native String UrlServices( String method );

    public static void sendNotification( final Context context, String type, final String usernameTo, final String value, final String username ) {
        // A one-element array, so that the anonymous Runnable can change the code even though
        // captured locals must be effectively final. It starts at 100003 and becomes 100010 only
        // when the server answers HTTP 200 with a sendNotificationToClientResult whose state is
        // "ok".
        final int[] conexionError = { 100003 };
        final String token = FirebaseInstanceId.getInstance().getToken();
        // A request is made only when there is a messaging token and all four strings are
        // non-empty.
        if (token != null && !token.isEmpty() && !type.isEmpty() && !usernameTo.isEmpty() && !value.isEmpty() && !username.isEmpty())
            new Thread(new Runnable() {
                @Override public void run() {
                    HttpURLConnection urlConnection = null;
                    try {
                        String line;
                        StringBuilder data = new StringBuilder();
                        URL url = new URL(UrlServices("sendNotificationToClient"));
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestMethod(MainActivity.S_Method());
                        urlConnection.setDoInput(true);
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestProperty(MainActivity.S_contentType(), MainActivity.J_contentutf());
                        // The connection opens before the JSON is built; the body is then written
                        // through getOutputStream and closed before the response code is read.
                        urlConnection.connect();

                        org.json.JSONObject jsonObject = new org.json.JSONObject();

                        jsonObject.put(MainActivity.J_usernameTo(), usernameTo);
                        jsonObject.put("notification", type);
                        jsonObject.put(MainActivity.J_token(), token);
                        jsonObject.put(MainActivity.J_username(), username);
                        jsonObject.put(MainActivity.J_value(), value);

                        DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
                        dos.writeBytes(jsonObject.toString());
                        dos.flush();
                        dos.close();

                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));

                            // Reads the whole response body line by line before parsing it as one
                            // JSON object.
                            while ((line = br.readLine()) != null)
                                data.append(line + "\n");

                            br.close();
                            jsonObject = new org.json.JSONObject(data.toString());
                            Log.d("d", jsonObject.toString());
                            // The contains test on the serialized text checks that the result key
                            // is present before getJSONObject is called. The code changes only if
                            // that object's state field equals "ok".
                            if (jsonObject.toString().contains("sendNotificationToClientResult") &&
                                    jsonObject.getJSONObject("sendNotificationToClientResult").getString(MainActivity.S_state()).equals("ok"))
                                conexionError[0] = 100010;
                        }
                    } catch (IOException | org.json.JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // Runs on both success and failure, so the connection is released before
                        // the result broadcast goes out.
                        if (urlConnection != null)
                            urlConnection.disconnect();
                    }
                    // Sent once the request has ended, with the code it reached; on an I/O or
                    // parse failure that is the code as it stood at that moment.
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.elvotra.siju.nauta.actions.send_notification");
                    localIntent.putExtra("response", conexionError[ 0 ]);
                    context.sendBroadcast(localIntent);
                }
            }).start();
        else {
            // No request is made: the initial code is reported at once.
            Intent localIntent = new Intent();
            localIntent.setAction("com.elvotra.siju.nauta.actions.send_notification");
            localIntent.putExtra("response", conexionError[ 0 ]);
            context.sendBroadcast(localIntent);
        }
    }

    /**
     * Settings and the local part of the account email are read once per incoming message. That
     * local part is used as the sender when a new message is acknowledged.
     */
    @Override public void onMessageReceived( RemoteMessage remoteMessage ) {
        UserSettings userSettings = new UserSettings(this, SijuApplication.getInstance().getPrefs());
        String userEmail = FriendStore.newInstance(this).getLocalPart(userSettings.getEmail());
        String type = remoteMessage.getData().get("type");
        // Messages without a type are ignored, and types not listed below fall through the switch
        // with no effect.
        if (type != null)
            switch (type) {
                // Delivery receipt: value is the unique id of a message this device sent (isMe 1).
                // Its state is set to received and saved, and the updated message is broadcast to
                // this package only.
                case "recivedMessage":
                    String username = remoteMessage.getData().get(MainActivity.J_username());
                    if (username != null) {
                        // A bare username gets a fixed domain appended, so it can be compared with
                        // stored email-style addresses.
                        if (!username.contains("@"))
                            username = username + "@messenger.example";
                        String value = remoteMessage.getData().get(MainActivity.J_value());
                        if (value != null) {
                            List<Message2> messagesDb = Message2.find(Message2.class, "idUnique = ? AND isMe=?", value, String.valueOf(1));
                            if (messagesDb.size() > 0 && messagesDb.get(0) != null) {
                                Message2 message2 = messagesDb.get(0);
                                message2.state = MainActivity.ConstMessageStatusRECIBED();
                                message2.save();
                                Intent localIntent = new Intent();
                                localIntent.setAction("com.elvotra.siju.nauta.actions.update_message");
                                localIntent.setPackage(getPackageName());
                                localIntent.putExtra(AboutTheme.ExtraKeys.MESSAGE_UPDATE, message2);
                                getApplicationContext().sendBroadcast(localIntent);
                            }
                        }
                    }
                    break;
                // Accepted with no action.
                case "newMail":
                    break;
                case "newMessage":
                    if (remoteMessage.getData().size() > 0) {
                        String messageText = remoteMessage.getData().get("message");
                        String usernameFrom = remoteMessage.getData().get("username");
                        String dateMessageRecived = remoteMessage.getData().get("date");
                        String messageUnique = remoteMessage.getData().get("unique");
                        Long convertedDate;
                        try {
                            // A missing or non-numeric date falls back to the current time,
                            // because Long.parseLong throws NumberFormatException for null as well
                            // as for text such as "abc".
                            convertedDate = Long.parseLong(dateMessageRecived);
                        } catch (NumberFormatException e) {
                            convertedDate = System.currentTimeMillis();
                        }
                        if (messageText == null)
                            messageText = "";
                        // An explicit date of "0" is rejected here, as is a missing sender or
                        // account email.
                        if (usernameFrom != null && convertedDate != 0 && userEmail != null) {
                            try {
                                Message2 message2 = new Message2(0L, false, messageText, usernameFrom, 3, 1, convertedDate, "", messageUnique, 1, 0, 0L, false);
                                MessagingController.getInstance(this).onMessageSaved(userSettings, message2, null, true);
                                //The message is saved, we can send the notification
                                sendNotification(getApplicationContext(), "recivedMessage", usernameFrom, messageUnique, userEmail);

                            } catch (Exception e) {
                                // Because the acknowledgment follows the save inside the same try,
                                // a failed save sends no acknowledgment to the sender.
                                Log.e("MessageService", "Could not save incoming message", e);
                            }
                        }
                    }
                    break;
                // Seen receipt: the stored message is not changed. The broadcast carries
                // MESSAGE_UPDATE as the int 5 and the matched message in messageList. It is not
                // restricted to this package, unlike the delivery receipt.
                case "seenMessage":
                    String seenmessageFrom = remoteMessage.getData().get(MainActivity.J_username());
                    String messageSeenId = remoteMessage.getData().get("value");
                    if (messageSeenId != null && seenmessageFrom != null) {
                        List<Message2> messagesDb = Message2.find(Message2.class, "idUnique = ? AND isMe=?", messageSeenId, String.valueOf(1));
                        if (messagesDb.size() > 0 && messagesDb.get(0) != null) {//update the view
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.elvotra.siju.nauta.actions.update_message");
                            localIntent.putExtra(AboutTheme.ExtraKeys.MESSAGE_UPDATE, 5);
                            ArrayList<Message2> mArrayList = new ArrayList<>();
                            mArrayList.add(messagesDb.get(0));
                            localIntent.putParcelableArrayListExtra("messageList", mArrayList);
                            sendBroadcast(localIntent);
                        }
                    }
                    break;
                // Typing notice: the sender, with a domain added when it lacks one, is passed to
                // EventBroadcastReceiver.sendTypingStatus. Any exception there is swallowed.
                case "sendTyping":
                    String typingFrom = remoteMessage.getData().get(MainActivity.J_username());
                    String emailTyping = remoteMessage.getData().get("value");
                    if (typingFrom != null && emailTyping != null)
                        try {
                            if (!typingFrom.contains("@"))
                                typingFrom = typingFrom + "@messenger.example";
                            new EventBroadcastReceiver().sendTypingStatus(this, typingFrom);
                        } catch (Exception e) {

                        }
                    break;
                case "userState":
                    String fromUser = remoteMessage.getData().get(MainActivity.J_username());
                    String userState = remoteMessage.getData().get("value");
                    Boolean userStateBool = false;
                    if (fromUser != null && userState != null)
                        try {
                            if (userState.equals("online"))
                                userStateBool = true;
                        } catch (Exception e) {

                        }

                    break;
                // The backend's answer to loginByPhone: the activation code that RegisterActivity
                // waits for.
                case "userCreateCode":
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.elvotra.siju.nauta.actions.user_create_code_reciver");
                    localIntent.setPackage(getPackageName());
                    localIntent.putExtra("CODE", remoteMessage.getData().get(MainActivity.J_value()));
                    sendBroadcast(localIntent);
                    break;
            }
    }
}
