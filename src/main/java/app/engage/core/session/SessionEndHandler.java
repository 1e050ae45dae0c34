/*
 * Serialises the ended session with UserSession.toJson and keeps only the latest one, since each
 * call overwrites the previous string.
 */
package app.engage.core.session;

import android.content.Context;

import app.engage.core.PrefsHelper;
import app.engage.core.model.UserSession;

import org.json.JSONObject;

/**
 * Records the session that just ended as "last_session" in PrefsHelper's preferences.
 */
public class SessionEndHandler {
    public static final String KEY_LAST_SESSION = "last_session";

    public void onSessionEnd(Context context, UserSession session){
        if(session == null){
            return;
        }
        JSONObject sessionJson = UserSession.toJson(session);
        // When toJson fails it returns null, and the previously saved session stays.
        if(sessionJson != null){
            PrefsHelper.getInstance(context).getPreferences().edit()
                    .putString(KEY_LAST_SESSION, sessionJson.toString()).apply();
        }
    }
}
