// Stand-in for Firebase's app object (called as g.d.d.d): keeps the
// application context and hands out the Firebase components of this app.
package g.d.d;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;

public class d {
    private static d instance;

    private final Context context;
    /** The components of this app (FirebaseApp's component runtime). */
    public final Components d_4;

    private d(Context context) {
        this.context = context;
        d_4 = new Components(this)
                .add(g.d.d.e0.p.class, app -> new g.d.d.e0.p())
                .add(FirebaseCrashlytics.class, app -> new FirebaseCrashlytics())
                .add(FirebaseAnalytics.class, app -> new FirebaseAnalytics())
                .add(FirebaseAuth.class, app -> new FirebaseAuth())
                .add(FirebaseFirestore.class, app -> new FirebaseFirestore())
                .add(FirebaseInstanceId.class, app -> new FirebaseInstanceId(app.a()))
                .add(g.d.d.c0.c.class, app -> new g.d.d.c0.c())
                .add(g.d.d.c0.g.d.class, app -> new g.d.d.c0.g.d());
    }

    /**
     * Initialises the default app for the given context's application (initializeApp). Called again with the same
     * application it keeps the app it has; a new application (a new process, or a new Robolectric test) gets a new app.
     */
    public static synchronized d g(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != application) instance = new d(application);
        return instance;
    }

    /** The default app (getInstance); throws when g(Context) has not run. */
    public static synchronized d c() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. Call g(Context) first.");
        }
        return instance;
    }

    /** The application context this app was initialised with. */
    public Context a() {
        return context;
    }
}
