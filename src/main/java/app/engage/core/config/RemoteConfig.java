/*
 * Holds two settings with built-in defaults and parses replacements from JSON. The static instance
 * is what other code reads; on first use it is created with defaults if nothing has been set.
 */
package app.engage.core.config;

import app.engage.core.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The SDK configuration: which query parameters or extras name a session's source, and how long a
 * session lasts without interaction. LoadConfigurationTask sets instance from the stored JSON.
 */
public class RemoteConfig {
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, which is 30 minutes.
     */
    public static final long DEFAULT_SESSION_TIMEOUT = 30 * 60 * 1000L;

    public static RemoteConfig instance;

    /**
     * This set is mutable and shared, so changes made through the instance affect every reader.
     */
    public Set<String> sourceKeys = new HashSet<>(Arrays.asList(
            "utm_source", "utm_medium", "utm_campaign", "utm_term", "utm_content", "source"));

    /**
     * In milliseconds.
     */
    public long sessionTimeout = DEFAULT_SESSION_TIMEOUT;

    /**
     * The loaded configuration, or the defaults when none was loaded.
     */
    public static synchronized RemoteConfig getInstance(){
        if(instance == null){
            instance = new RemoteConfig();
        }
        return instance;
    }

    /**
     * Reads "source_keys" (array of strings) and "session_timeout" (milliseconds); a missing key
     * keeps its default. Returns null when the JSON does not fit.
     */
    public static RemoteConfig fromJson(JSONObject json){
        try {
            RemoteConfig config = new RemoteConfig();
            // A present array replaces the defaults rather than adding to them, e.g. ["ref"]
            // leaves only "ref". An empty array leaves no keys, so nothing is parsed as a source.
            if(json.has("source_keys")){
                JSONArray keys = json.getJSONArray("source_keys");
                Set<String> sourceKeys = new HashSet<>();
                for(int i = 0; i < keys.length(); i++){
                    sourceKeys.add(keys.getString(i));
                }
                config.sourceKeys = sourceKeys;
            }
            if(json.has("session_timeout")){
                config.sessionTimeout = json.getLong("session_timeout");
            }
            return config;
        }
        catch(Exception e){
            // A null json or a value of the wrong type, such as source_keys given as a string,
            // discards the whole config.
            Logger.logErrorWithThrowable("RemoteConfig fromJson() : ", e);
            return null;
        }
    }
}
