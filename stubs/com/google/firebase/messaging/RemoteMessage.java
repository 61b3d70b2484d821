/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: a data message as the push server would
 * deliver it, built by the host from its data map.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }

    /** A data message carries no notification part. */
    public Notification getNotification() {
        return null;
    }

    public static class Notification {
    }
}
