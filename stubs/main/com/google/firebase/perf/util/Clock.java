// Stand-in for Firebase Performance's clock (Clock): the time source traces measure with.
package com.google.firebase.perf.util;

public class Clock {
    /** A monotonic time in nanoseconds. */
    public long nanoTime() {
        return System.nanoTime();
    }
}
