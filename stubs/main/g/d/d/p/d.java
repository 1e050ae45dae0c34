// Stand-in for Crashlytics' entry point as the app calls it by its obfuscated name (g.d.d.p.d): a().c(throwable)
// records a non-fatal exception with FirebaseCrashlytics.
package g.d.d.p;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class d {
    private final FirebaseCrashlytics crashlytics;

    private d(FirebaseCrashlytics crashlytics) {
        this.crashlytics = crashlytics;
    }

    /** The default app's crash reporter. */
    public static d a() {
        return new d(FirebaseCrashlytics.getInstance());
    }

    /** Records the throwable as a non-fatal report (recordException). */
    public void c(Throwable throwable) {
        crashlytics.recordException(throwable);
    }
}
