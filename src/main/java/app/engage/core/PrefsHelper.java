/*
 * Wraps one private preferences file holding the push token, the registration flag and other SDK
 * keys, reached through a singleton that keeps the first caller's application context. Writes use
 * apply, so they show up in memory at once and reach disk later.
 */
package app.engage.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences file: push token, registration flag, saved session and settings such
 * as "engage_server_url".
 */
public class PrefsHelper {
    public static PrefsHelper instance;

    public static final String PREFERENCES_NAME = "engage_core_preferences";
    public static final String KEY_PUSH_TOKEN = "push_token";
    public static final String KEY_DEVICE_REGISTERED = "PREF_KEY_DEVICE_REGISTERED";

    public final Context context;

    public PrefsHelper(Context context){
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext != null ? applicationContext : context;
    }

    public static synchronized PrefsHelper getInstance(Context context){
        if(instance == null){
            instance = new PrefsHelper(context);
        }
        return instance;
    }

    public SharedPreferences getPreferences(){
        // Android caches this object per file name, so calling it often is cheap.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The saved push token, or null when none was saved.
     */
    public String getToken(){
        return getPreferences().getString(KEY_PUSH_TOKEN, null);
    }

    public void setToken(String token){
        // Passing null removes the key, after which getToken returns null.
        getPreferences().edit().putString(KEY_PUSH_TOKEN, token).apply();
    }

    public void setDeviceRegistered(boolean registered){
        getPreferences().edit().putBoolean(KEY_DEVICE_REGISTERED, registered).apply();
    }
}
