// Stand-in for Firebase Instance ID (FirebaseInstanceId), the push token of this install: made once, at random, and
// kept in the app's own SharedPreferences file "firebase_instance_id", so it stays the same across launches.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final String KEY_TOKEN = "token";

    private final SharedPreferences preferences;

    public FirebaseInstanceId(Context context) {
        preferences = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
    }

    /** The default app's instance id. */
    public static FirebaseInstanceId getInstance() {
        return FirebaseApp.getInstance().get(FirebaseInstanceId.class);
    }

    /** This install's token. */
    public synchronized Task<InstanceIdResult> getInstanceId() {
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            byte[] random = new byte[48];
            new SecureRandom().nextBytes(random);
            token = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            // Fails only when this write fails, whereas Firebase's call needs the network and Play
            // services and can fail for lack of either.
            if (!preferences.edit().putString(KEY_TOKEN, token).commit()) {
                return Tasks.forException(new IllegalStateException("The token could not be stored"));
            }
        }
        return Tasks.forResult(new InstanceIdResult(token));
    }
}
