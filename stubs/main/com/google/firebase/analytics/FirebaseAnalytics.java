// Stand-in for Google Analytics for Firebase (FirebaseAnalytics): with no analytics server here, it keeps what the
// app logs (events, current screen, user properties, user id) in memory, readable back, and writes it to the log.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";

    private final List<Event> events = new ArrayList<>();
    private final Map<String, String> userProperties = new HashMap<>();
    private String userId;
    private String currentScreenName;
    private String currentScreenClass;

    public FirebaseAnalytics() {
    }

    /** The analytics of the context's application. */
    public static FirebaseAnalytics getInstance(Context context) {
        return FirebaseApp.initializeApp(context).get(FirebaseAnalytics.class);
    }

    /** Sets the screen shown; its class is screenClassOverride, else the activity's class name. */
    public synchronized void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        currentScreenName = screenName;
        currentScreenClass = screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName();
        Log.d(TAG, "screen " + currentScreenName + " (" + currentScreenClass + ")");
    }

    public synchronized void logEvent(String name, Bundle params) {
        // Any name is kept, whereas Firebase Analytics drops events whose name is not 1 to 40
        // letters, digits and underscores starting with a letter, or that use a reserved prefix
        // such as firebase_.
        events.add(new Event(name, params == null ? new Bundle() : new Bundle(params)));
        Log.d(TAG, "event " + name + " " + params);
    }

    /** Sets a user property; a null value removes it. */
    public synchronized void setUserProperty(String name, String value) {
        // No length check here, whereas Analytics limits names to 24 and values to 36 characters.
        if (value == null) userProperties.remove(name);
        else userProperties.put(name, value);
        Log.d(TAG, "user property " + name + "=" + value);
    }

    /** Sets the user id; null clears it. */
    public synchronized void setUserId(String id) {
        userId = id;
        Log.d(TAG, "user id " + id);
    }

    public synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }

    public synchronized Map<String, String> getUserProperties() {
        return new HashMap<>(userProperties);
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized String getCurrentScreenName() {
        return currentScreenName;
    }

    public synchronized String getCurrentScreenClass() {
        return currentScreenClass;
    }

    /** A logged event: its name and a copy of its parameters. */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }
}
