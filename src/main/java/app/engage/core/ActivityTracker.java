/*
 * One process-wide, lazily created set of activity names that several threads can add to and
 * query.
 */
package app.engage.core;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Names of the activities already reported.
 */
public class ActivityTracker {
    public static ActivityTracker instance;

    /**
     * Single calls are synchronized, but iterating needs a synchronized block on the set itself.
     */
    public final Set<String> sentActivities = Collections.synchronizedSet(new HashSet<String>());

    public static synchronized ActivityTracker getInstance(){
        if(instance == null){
            instance = new ActivityTracker();
        }
        return instance;
    }
}
