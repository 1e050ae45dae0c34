// Stand-in for Firebase Performance's gauge manager (GaugeManager), handed to each trace.
package com.google.firebase.perf.internal;

/**
 * Collects no gauges here.
 */
public class GaugeManager {
    private static final GaugeManager INSTANCE = new GaugeManager();

    public static GaugeManager getInstance() {
        return INSTANCE;
    }
}
