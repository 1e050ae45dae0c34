// Stand-in for Firebase's app object (FirebaseApp): keeps the
// application context and hands out the Firebase components of this app.
package com.google.firebase;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.internal.TransportManager;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

public class FirebaseApp {
    private static FirebaseApp instance;

    private final Context context;
    /** The components of this app (FirebaseApp's component runtime). */
    private final Components components;

    private FirebaseApp(Context context) {
        this.context = context;
        components = new Components(this)
                .add(RemoteConfigComponent.class, app -> new RemoteConfigComponent())
                .add(FirebaseCrashlytics.class, app -> new FirebaseCrashlytics())
                .add(FirebaseAnalytics.class, app -> new FirebaseAnalytics())
                .add(FirebaseAuth.class, app -> new FirebaseAuth())
                .add(FirebaseFirestore.class, app -> new FirebaseFirestore())
                .add(FirebaseInstanceId.class, app -> new FirebaseInstanceId(app.getApplicationContext()))
                .add(FirebasePerformance.class, app -> new FirebasePerformance())
                .add(TransportManager.class, app -> new TransportManager());
    }

    /**
     * Initialises the default app for the given context's application. Called again with the same
     * application it keeps the app it has; a new application (a new process, or a new Robolectric test) gets a new app.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Unlike Firebase, which keeps its first default app for the whole process and gives null
        // when the app's resources hold no options, this stub needs no options and makes a new app
        // whenever the application context differs.
        if (instance == null || instance.context != application) instance = new FirebaseApp(application);
        return instance;
    }

    /** The default app; throws when initializeApp(Context) has not run. */
    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. Call initializeApp(Context) first.");
        }
        return instance;
    }

    /** The application context this app was initialised with. */
    public Context getApplicationContext() {
        return context;
    }

    /** The app's instance of the component type; null for a type that is not registered. */
    public <T> T get(Class<T> type) {
        return components.get(type);
    }
}
