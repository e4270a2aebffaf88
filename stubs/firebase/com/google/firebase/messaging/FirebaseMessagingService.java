/*
 * Stand-in for Firebase Cloud Messaging's service base (firebase-messaging, not used from a
 * registry here): a plain Android service whose callbacks a push (or a test) invokes directly.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
