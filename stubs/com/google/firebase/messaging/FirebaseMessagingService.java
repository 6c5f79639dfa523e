// Stand-in for Firebase Cloud Messaging's service (com.google.firebase.messaging), which needs
// Google's cloud service: a plain Service whose onMessageReceived a run calls with a RemoteMessage
// it builds. Written from the app's calls only.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
