// Stand-in for Firebase Performance's transport (TransportManager): receives each finished
// trace; with no backend here it keeps them in memory and logs them.
package com.google.firebase.perf.internal;

import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.List;

public class TransportManager {
    private final List<Trace> traces = new ArrayList<>();

    /** The default app's transport. */
    public static TransportManager getInstance() {
        return FirebaseApp.getInstance().get(TransportManager.class);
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
