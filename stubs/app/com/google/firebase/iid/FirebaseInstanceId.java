/*
 * Stand-in for Google's cloud instance-id service (Firebase), which is not rebuilt here: only the
 * members the app calls. getId() gives this install's id, random and stable while the app runs.
 */
package com.google.firebase.iid;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private final String id;

    private FirebaseInstanceId() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        // New each run, unlike Firebase, which keeps it across restarts.
        id = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** This install's instance id. */
    public String getId() {
        return id;
    }
}
