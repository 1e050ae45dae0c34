// Stand-in for Firebase Performance's transport (called as g.d.d.c0.g.d): receives each finished
// trace; with no backend here it keeps them in memory and logs them.
package g.d.d.c0.g;

import android.util.Log;

import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.List;

public class d {
    private final List<Trace> traces = new ArrayList<>();

    /** The default app's transport. */
    public static d a() {
        return g.d.d.d.c().d_4.a(d.class);
    }

    /** Sends a finished trace. */
    public synchronized void log(Trace trace) {
        traces.add(trace);
        Log.d("FirebasePerformance", "trace " + trace.getName() + ": " + trace.getDurationMicros() + " us");
    }

    /** The traces sent so far, oldest first. */
    public synchronized List<Trace> getTraces() {
        return new ArrayList<>(traces);
    }
}
