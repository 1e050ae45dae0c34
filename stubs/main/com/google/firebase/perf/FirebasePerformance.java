// Stand-in for Firebase Performance's entry point (FirebasePerformance): the default app's
// performance instance, which has to exist before a trace is made.
package com.google.firebase.perf;

import com.google.firebase.FirebaseApp;

/**
 * Unlike Firebase's class, this stub offers no newTrace.
 */
public class FirebasePerformance {
    /** The default app's performance instance. */
    public static FirebasePerformance getInstance() {
        return FirebaseApp.getInstance().get(FirebasePerformance.class);
    }
}
