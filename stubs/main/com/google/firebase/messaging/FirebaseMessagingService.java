// Stand-in for Firebase Cloud Messaging's service (FirebaseMessagingService): a started intent with a delivered
// message (action com.google.firebase.MESSAGING_EVENT) becomes a RemoteMessage of its extras handed to
// onMessageReceived; a new token (action com.google.firebase.messaging.NEW_TOKEN, extra "token") goes to onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs onMessageReceived and onNewToken on the main thread, where onStartCommand is called;
 * Firebase's service calls them on a background thread.
 */
public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            } else if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra(EXTRA_TOKEN));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called for each delivered message; subclasses handle it. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when this install gets a new push token; subclasses handle it. */
    public void onNewToken(String token) {
    }
}
