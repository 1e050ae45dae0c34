/*
 * Acts as a static logging gate over android.util.Log, where each method writes under one fixed
 * tag only when enabled is true and logLevel is at least the level that method needs. Higher
 * logLevel values let more messages through.
 */
package app.engage.core;

import android.util.Log;

public class Logger {
    public interface LogLevel{
        int INFO = 1;
        int SEVERE = 2;
        int DEBUG = 4;
        int VERBOSE = 5;
    }

    /**
     * With the default SEVERE (2), info (1), error and severe messages pass, but debug (4) and
     * verbose (5) are dropped.
     */
    public static int logLevel = LogLevel.SEVERE;
    public static boolean enabled = false;

    public static void logDebug(String msg){
        if(enabled && logLevel >= LogLevel.DEBUG){
            Log.d("MoEngage_v10002", msg);
        }
    }

    public static void logError(String msg){
        if(enabled && logLevel >= LogLevel.SEVERE){
            Log.e("MoEngage_v10002", msg);
        }
    }

    public static void logErrorWithThrowable(String msg, Throwable e){
        if(enabled && logLevel >= LogLevel.SEVERE){
            Log.e("MoEngage_v10002", msg, e);
        }
    }

    public static void logSevere(String msg){
        if(enabled && logLevel >= LogLevel.SEVERE){
            Log.e("MoEngage_v10002", msg);
        }
    }

    public static void logSevereWithThrowable(String msg, Throwable e){
        if(enabled && logLevel >= LogLevel.SEVERE){
            Log.e("MoEngage_v10002", msg, e);
        }
    }

    public static void logInfo(String msg){
        if(enabled && logLevel >= LogLevel.INFO){
            Log.i("MoEngage_v10002", msg);
        }
    }

    public static void logVerbose(String msg){
        if(enabled && logLevel >= LogLevel.VERBOSE){
            // A message over 4000 characters is split up by recursion, so 9000 characters go out
            // as pieces of 4000, 4000 and 1000.
            final int maxLength = 4000;
            // split long messages into chunks logcat can hold
            if(msg.length() > maxLength) {
                Log.v("MoEngage_v10002", msg.substring(0, maxLength));
                logVerbose(msg.substring(maxLength));
            }
            else{
                Log.v("MoEngage_v10002", msg);
            }
        }
    }
}
