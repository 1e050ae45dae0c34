/*
 * Persists tracked user attributes as one JSON string under a single key. It uses a file separate
 * from PrefsHelper's, so clear() leaves the push token and settings alone. Its methods share the
 * instance's monitor, which TrackAttributeRequest also holds to make read, merge and save one
 * step.
 */
package app.engage.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's local data in a preferences file of its own: the tracked user attributes, as one JSON
 * object. clear() wipes it all.
 */
public class DataStore {
    public static DataStore instance;

    public static final String PREFERENCES_NAME = "engage_core_data";
    public static final String KEY_USER_ATTRIBUTES = "user_attributes";

    public final Context context;

    public DataStore(Context context){
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext != null ? applicationContext : context;
    }

    public static synchronized DataStore getInstance(Context context){
        if(instance == null){
            instance = new DataStore(context);
        }
        return instance;
    }

    private SharedPreferences getPreferences(){
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored user attributes; an empty object when none are stored or the stored text is not
     * JSON.
     */
    public synchronized JSONObject getUserAttributes(){
        String stored = getPreferences().getString(KEY_USER_ATTRIBUTES, null);
        if(stored != null){
            try {
                return new JSONObject(stored);
            }
            catch(JSONException e){
                // The unreadable text stays in place until the next save overwrites it.
                Logger.logErrorWithThrowable("DataStore getUserAttributes() : ", e);
            }
        }
        return new JSONObject();
    }

    public synchronized void saveUserAttributes(JSONObject attributes){
        // apply updates the shared in-memory preferences at once and writes to disk later. A null
        // argument throws NullPointerException.
        getPreferences().edit().putString(KEY_USER_ATTRIBUTES, attributes.toString()).apply();
    }

    public synchronized void clear(){
        // commit is used, so the wipe is on disk when this returns.
        getPreferences().edit().clear().commit();
    }
}
