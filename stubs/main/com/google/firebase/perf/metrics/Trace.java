// Stand-in for Firebase Performance's custom trace (Trace): measures the time between start() and stop() with the
// clock and sends the finished trace to the transport.
package com.google.firebase.perf.metrics;

import com.google.firebase.perf.internal.AppStateMonitor;
import com.google.firebase.perf.internal.GaugeManager;
import com.google.firebase.perf.internal.TransportManager;
import com.google.firebase.perf.util.Clock;

public class Trace {
    private final String name;
    private final TransportManager transport;
    private final Clock clock;
    private long startNanos = -1;
    private long endNanos = -1;

    /**
     * The app state monitor and gauge manager are ignored here, while Firebase's trace uses them
     * for app state and gauge data.
     */
    public Trace(String name, TransportManager transport, Clock clock, AppStateMonitor appStateMonitor, GaugeManager gaugeManager) {
        this.name = name;
        this.transport = transport;
        this.clock = clock;
    }

    public String getName() {
        return name;
    }

    /** Starts the trace; a trace starts once. */
    public synchronized void start() {
        if (startNanos < 0) startNanos = clock.nanoTime();
    }

    /** Stops a started trace once and sends it. */
    public void stop() {
        synchronized (this) {
            if (startNanos < 0 || endNanos >= 0) return;
            endNanos = clock.nanoTime();
        }
        transport.log(this);
    }

    /** Microseconds from start() to stop(), or -1 while the trace has not finished. */
    public synchronized long getDurationMicros() {
        return endNanos < 0 ? -1 : (endNanos - startNanos) / 1000;
    }
}
