// Stand-in for Firebase Crashlytics (FirebaseCrashlytics): with no report server here, it keeps the recorded
// exceptions and log lines of the default app in memory and writes them to the Android log.
package com.google.firebase.crashlytics;

import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";

    private final List<Throwable> exceptions = new ArrayList<>();
    private final List<String> logs = new ArrayList<>();

    public FirebaseCrashlytics() {
    }

    /** The default app's Crashlytics. */
    public static FirebaseCrashlytics getInstance() {
        return FirebaseApp.getInstance().get(FirebaseCrashlytics.class);
    }

    /** Records a non-fatal exception. */
    public synchronized void recordException(Throwable throwable) {
        if (throwable == null) return;
        exceptions.add(throwable);
        Log.w(TAG, "non-fatal exception recorded", throwable);
    }

    /** Adds a line to the log that goes with the reports. */
    public synchronized void log(String message) {
        logs.add(message);
        Log.i(TAG, message);
    }

    /** The exceptions recorded so far, oldest first. */
    public synchronized List<Throwable> getRecordedExceptions() {
        return new ArrayList<>(exceptions);
    }

    /** The log lines so far, oldest first. */
    public synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }
}
