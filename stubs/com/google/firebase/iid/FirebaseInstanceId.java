// Stand-in for Firebase instance id (com.google.firebase.iid), which needs Google's cloud service:
// the token is made on the device, a random UUID, and kept for the life of the process. Written
// from the app's calls only.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
