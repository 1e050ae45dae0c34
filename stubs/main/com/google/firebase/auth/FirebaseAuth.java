// Stand-in for Firebase Authentication (FirebaseAuth), sign-in with a custom token: there is no auth server here to
// check a token against, so sign-in succeeds for any non-blank token and fails for a blank one.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

public class FirebaseAuth {
    public FirebaseAuth() {
    }

    /** The default app's auth. */
    public static FirebaseAuth getInstance() {
        return FirebaseApp.getInstance().get(FirebaseAuth.class);
    }

    /** Signs in with a custom token. */
    public Task<Void> signInWithCustomToken(String token) {
        // Gives Task<Void> where Firebase gives Task<AuthResult>, and sets no current user.
        if (token == null || token.trim().isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The custom token is empty"));
        }
        return Tasks.forResult(null);
    }
}
