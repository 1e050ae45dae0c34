/*
 * A plain mutable session record. toJson flattens it into the stored shape, wrapping the source in
 * a one-element array and leaving the source out when it is empty.
 */
package app.engage.core.model;

import app.engage.core.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One analytics session. AnalyticsHelper saves it as the JSON of toJson and reads it back.
 */
public class UserSession {
    public String sessionId;
    public String startTime;
    public long lastInteractionTime;
    public Source source;
    public boolean isBackgroundInitiated;

    /**
     * Writes session_id, start_time, last_interaction_time, background_initiated (1 or 0) and,
     * when the source is not empty, source_array holding it. Null for a null session or on failure.
     */
    public static JSONObject toJson(UserSession session){
        if(session == null){
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            // A null sessionId or startTime makes put remove the key, so the JSON then lacks that
            // key.
            json.put("session_id", session.sessionId);
            json.put("start_time", session.startTime);
            json.put("last_interaction_time", session.lastInteractionTime);
            json.put("background_initiated", session.isBackgroundInitiated ? 1 : 0);
            if(!Source.isEmpty(session.source)){
                // For example, source {utm_source=ads} gives
                // "source_array":[{"utm_source":"ads"}].
                json.put("source_array", new JSONArray().put(session.source.toJson()));
            }
            return json;
        }
        catch(Exception e){
            Logger.logErrorWithThrowable("UserSession toJson() : ", e);
            return null;
        }
    }

    @Override
    public String toString(){
        // The nested source prints through Source.toString, or as null.
        return "UserSession{sessionId=" + sessionId + ", startTime=" + startTime
                + ", lastInteractionTime=" + lastInteractionTime + ", source=" + source
                + ", isBackgroundInitiated=" + isBackgroundInitiated + "}";
    }
}
