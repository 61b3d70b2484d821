/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: there is no push server, so
 * the host (a test or a run) delivers a RemoteMessage or a new token by calling these methods.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
