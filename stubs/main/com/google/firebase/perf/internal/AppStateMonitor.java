// Stand-in for Firebase Performance's app state monitor (AppStateMonitor), handed to each trace.
package com.google.firebase.perf.internal;

/**
 * Tracks nothing, unlike Firebase's monitor.
 */
public class AppStateMonitor {
    private static final AppStateMonitor INSTANCE = new AppStateMonitor();

    public static AppStateMonitor getInstance() {
        return INSTANCE;
    }
}
