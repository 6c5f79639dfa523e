// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase.messaging): a pushed
// message's data pairs. A run builds one from a map and hands it to the service. Written from the
// app's calls only.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
