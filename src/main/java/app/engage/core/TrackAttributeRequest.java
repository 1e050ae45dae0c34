/*
 * A background task that merges new user attributes into the stored JSON object and saves the
 * result back. Holding DataStore's monitor around read, merge and save stops two such tasks from
 * losing each other's keys.
 */
package app.engage.core;

import android.content.Context;

import app.engage.core.task.BaseTask;
import app.engage.core.task.TaskResult;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Stores user attributes in DataStore; a new value replaces the stored one of the same name.
 */
public class TrackAttributeRequest extends BaseTask {
    public final JSONObject attributes;

    public TrackAttributeRequest(Context context, JSONObject attributes){
        super(context);
        this.attributes = attributes;
    }

    /**
     * The result is the full set of stored attributes after the merge, or null on failure.
     */
    @Override
    public TaskResult execute() {
        try {
            DataStore dataStore = DataStore.getInstance(context);
            synchronized(dataStore){
                JSONObject stored = dataStore.getUserAttributes();
                Iterator<String> keys = attributes.keys();
                while(keys.hasNext()){
                    String key = keys.next();
                    // Merging overwrites by key: stored {"a":1,"b":2} merged with {"b":3,"c":4}
                    // becomes {"a":1,"b":3,"c":4}.
                    stored.put(key, attributes.get(key));
                }
                // Saved with apply, so the disk write happens after this returns.
                dataStore.saveUserAttributes(stored);
                Logger.logVerbose("TrackAttributeRequest execute() : Stored user attributes " + attributes);
                return new TaskResult(stored);
            }
        }
        catch(Exception e){
            // A null attributes object ends up here and gives a null result.
            Logger.logErrorWithThrowable("TrackAttributeRequest execute() : ", e);
            return new TaskResult(null);
        }
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public String getTag() {
        return "TRACK_ATTRIBUTE";
    }
}
