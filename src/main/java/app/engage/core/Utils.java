/*
 * Null-tolerant string checks and the wall-clock time.
 */
package app.engage.core;

/**
 * Small string and time helpers.
 */
public class Utils {
    /**
     * True for null or for a string of only whitespace.
     */
    public static boolean isBlank(String value){
        return value == null || value.trim().isEmpty();
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String value){
        // For example, "  " is blank but not empty.
        return value == null || value.isEmpty();
    }

    public static long getCurrentTime(){
        // Wall-clock milliseconds, which jump if the device clock is changed.
        return System.currentTimeMillis();
    }
}
