/*
 * Stand-in for Firebase's FirebaseInstanceId, which no registry serves. A plain stand-in: the
 * token is made on the device when first asked for with a sender and kept until deleted.
 */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The current token, or null before one was made. */
    public synchronized String getToken() {
        return token;
    }

    public synchronized String getToken(String senderId, String scope) throws IOException {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
