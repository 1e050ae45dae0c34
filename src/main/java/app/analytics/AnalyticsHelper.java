/*
 * Tracks user sessions by keeping one current UserSession in memory. It is restored from a JSON
 * string in shared preferences when the helper is built and written back each time createSession
 * makes a new one. App opens and notification clicks turn their data into a Source and pass it to
 * updateSessionIfRequired. That method restarts the session when there is none, when the last
 * interaction is older than the remote sessionTimeout, or when a non-empty source differs from the
 * session's own. Interactive events either bump lastInteractionTime or, outside the foreground,
 * restart a missing or expired session. A restart runs the end handler on the old session and
 * flushes the core store before createSession replaces and saves it.
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.WorkerThread;

import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.models.Event;

import app.common.util.payload.PayloadUtils;

import app.engage.core.CoreStore;
import app.engage.core.DataStore;
import app.engage.core.DateFormatter;
import app.engage.core.Logger;
import app.engage.core.Marker;
import app.engage.core.PrefsHelper;
import app.engage.core.Utils;
import app.engage.core.config.RemoteConfig;
import app.engage.core.model.Source;
import app.engage.core.model.UserSession;
import app.engage.core.session.SessionEndHandler;

import java.util.Date;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class AnalyticsHelper
{
	/**
	 * Null until a session is restored or created; both updateSessionIfRequired and onEventTracked
	 * treat null as a reason to start a new session.
	 */
	public UserSession session;

	public Marker marker;

	public SourceParser sourceParser;

	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built helper to
	 * other threads.
	 */
	public static volatile AnalyticsHelper instance;

	/**
	 * The second null check inside the lock stops two threads that both saw null from building two
	 * helpers; the context passed on later calls is ignored.
	 */
	public static AnalyticsHelper getInstance(Context context)
	{
		if(instance == null)
		{
			synchronized(AnalyticsHelper.class)
			{
				if(instance == null)
				{
					instance = new AnalyticsHelper(context);
				}
			}
		}
		return instance;
	}

	public AnalyticsHelper(Context context)
	{
		// restore the persisted session, if any
		SharedPreferences preferences = PrefsHelper.getInstance(DataStore.getInstance(context).context).getPreferences();
		UserSession savedSession = null;
		// Reads the same "user_session" key that saveUserSession writes; a missing key gives null
		// and leaves session null.
		String sessionString = preferences.getString("user_session", null);
		if(sessionString != null)
		{
			try
			{
				if(!Utils.isBlank(sessionString))
				{
					JSONObject sessionJson = new JSONObject(sessionString);
					UserSession userSession = new UserSession();
					// A missing session_id, start_time, last_interaction_time or
					// background_initiated key throws, the catch logs it, and savedSession stays
					// null, so a fresh session gets created later.
					userSession.sessionId = sessionJson.getString("session_id");
					userSession.startTime = sessionJson.getString("start_time");
					userSession.lastInteractionTime = sessionJson.getLong("last_interaction_time");
					if(sessionJson.has("source_array"))
					{
						// Only the first element of source_array is read.
						Source source = Source.fromJson(sessionJson.getJSONArray("source_array").getJSONObject(0));
						if(source != null)
						{
							userSession.source = source;
						}
					}
					// Stored as an int flag: 1 means true and any other value means false.
					userSession.isBackgroundInitiated = sessionJson.getInt("background_initiated") == 1;
					savedSession = userSession;
				}
			}
			catch(Exception e)
			{
				Logger.logErrorWithThrowable("UserSession fromJsonString() : Exception: ", e);
			}
		}
		session = savedSession;
		marker = CoreStore.getInstance(context).getMarker();
		sourceParser = new SourceParser();
	}

	@WorkerThread
	public final void restartSession(Context context, Source source, boolean isBackgroundInitiated)
	{
		// The end handler is created lazily on the first restart and always sees the outgoing
		// session, which may be null, before createSession replaces it.
		CoreStore coreStore = CoreStore.getInstance(context);
		if(coreStore.sessionEndHandler == null)
		{
			coreStore.sessionEndHandler = new SessionEndHandler();
		}
		coreStore.sessionEndHandler.onSessionEnd(context, session);
		CoreStore.getInstance(context).flush();

		createSession(context, source, isBackgroundInitiated);
	}

	public final UserSession createSession(Context context, Source source, boolean isBackgroundInitiated)
	{
		// One timestamp feeds both the formatted startTime and lastInteractionTime, so a new
		// session starts with no idle time.
		long currentTime = Utils.getCurrentTime();

		UserSession userSession = new UserSession();
		userSession.sessionId = UUID.randomUUID().toString();
		Date date = new Date();
		date.setTime(currentTime);
		userSession.startTime = DateFormatter.format(date);

		// A null source leaves source as the UserSession constructor set it.
		if(source != null)
		{
			userSession.source = source;
		}
		userSession.lastInteractionTime = currentTime;
		userSession.isBackgroundInitiated = isBackgroundInitiated;

		// Assigned before saving, so the in-memory session changes even when saveUserSession
		// fails, because that method only logs errors.
		session = userSession;
		Logger.logVerbose("AnalyticsHelper createAndPersistNewSession() : New session: " + session.toString());
		saveUserSession(context, session);
		return session;
	}

	@WorkerThread
	public void onAppOpen(Activity activity)
	{
		if(session != null)
		{
			Logger.logVerbose("AnalyticsHelper onAppOpen() : Current Session " + session.toString());
		}
		try
		{
			Context context = activity.getApplicationContext();
			Set<String> sourceKeys = RemoteConfig.getInstance().sourceKeys;
			Source source = null;
			// the intent's uri takes precedence over its extras
			Intent intent = activity.getIntent();
			if(intent != null)
			{
				Uri data = intent.getData();
				Bundle extras = intent.getExtras();
				// A non-empty URI source wins, and the extras are read only when the URI gave
				// nothing.
				if(data != null)
				{
					Source uriSource = sourceParser.parseUri(data, sourceKeys);
					if(!Source.isEmpty(uriSource))
					{
						source = uriSource;
					}
				}
				if(source == null && extras != null)
				{
					Source extrasSource = sourceParser.getSource(extras, sourceKeys);
					if(!Source.isEmpty(extrasSource))
					{
						source = extrasSource;
					}
				}
				// With an intent, source is non-null from here on; without one it stays null and
				// is passed on as null.
				if(source == null)
				{
					source = new Source();
				}
			}
			// The background flag comes from MoEHelper.isAppInBackground() and not from a caller
			// argument.
			updateSessionIfRequired(context, source, MoEHelper.isAppInBackground());
		}
		catch(Exception e)
		{
			Logger.logErrorWithThrowable("AnalyticsHelper onAppOpen() : Exception: ", e);
		}
	}

	public void onNotificationClicked(Context context, Bundle pushPayload, boolean isBackgroundInitiated)
	{
		try
		{
			Logger.logVerbose("AnalyticsHelper onNotificationClicked() : ");
			Source source = null;
			PayloadUtils.logBundle(pushPayload);
			String webUrl = null;
			// Only the first key present is used, in the order moe_webUrl, gcm_webUrl, then the
			// "uri" inside action_payload, so action_payload is not read here when either web URL
			// key exists.
			if(pushPayload.containsKey("moe_webUrl"))
			{
				webUrl = pushPayload.getString("moe_webUrl");
			}
			else if(pushPayload.containsKey("gcm_webUrl"))
			{
				webUrl = pushPayload.getString("gcm_webUrl");
			}
			else if(pushPayload.containsKey("action_payload"))
			{
				String customAction = pushPayload.getString("action_payload");
				// Malformed JSON throws to the outer catch, which skips the session update
				// entirely.
				JSONObject jsonObject = new JSONObject(customAction);
				if(jsonObject.has("uri"))
					webUrl = jsonObject.getString("uri");
			}

			if(!Utils.isEmpty(webUrl))
			{
				Uri uri = Uri.parse(webUrl);
				source = sourceParser.parseUri(uri, RemoteConfig.getInstance().sourceKeys);
			}

			// When no URL exists or its URI gives an empty source, the bundle itself is parsed
			// instead.
			if(source == null || Source.isEmpty(source))
			{
				if(pushPayload.containsKey("action_payload"))
				{
					// navigation action buttons carry their own extras
					Bundle actionExtras = null;
					try
					{
						String customAction = pushPayload.getString("action_payload");
						JSONObject jsonObject = new JSONObject(customAction);
						// Only an m_nav action that has extras replaces the payload. A missing
						// action_tag throws, but the local catch keeps the original payload so the
						// fallback still runs.
						if("m_nav".equals(jsonObject.getString("action_tag")) && jsonObject.has("extras"))
						{
							actionExtras = PayloadUtils.jsonToBundle(jsonObject.getJSONObject("extras"));
						}
					}
					catch(Exception e)
					{
						Logger.logErrorWithThrowable("AnalyticsHelper getActionButtonExtras() : ", e);
					}
					if(actionExtras != null)
					{
						pushPayload = actionExtras;
					}
				}
				source = sourceParser.getSource(pushPayload, RemoteConfig.getInstance().sourceKeys);
			}
			updateSessionIfRequired(context, source, isBackgroundInitiated);
		}
		catch(Exception e)
		{
			Logger.logErrorWithThrowable("AnalyticsHelper onNotificationClicked() : ", e);
		}
	}

	public void onEventTracked(Event event, Context context)
	{
		try
		{
			Logger.logVerbose("AnalyticsHelper onEventTracked() : Will update last interaction time if required. Event: " +
					event.details);
			// Non-interactive events and user-attribute events never touch the session.
			if(!event.isInteractiveEvent)
			{
				Logger.logVerbose("AnalyticsHelper onEventTracked() : No operation required. Tracked event is non-interactive");
				return;
			}

			if(event.eventName.equals("EVENT_ACTION_USER_ATTRIBUTE"))
			{
				Logger.logVerbose("AnalyticsHelper updateSession() : Need not update session info since user attribute is tracked.");
				return;
			}

			// In the foreground the timestamp is only bumped, with no expiry check.
			if(MoEHelper.isAppInForeground())
			{
				Logger.logVerbose("AnalyticsHelper updateSession() : App is in foreground no action required.");
				// update last interaction time
				updateLastInteractionTime(Utils.getCurrentTime());
				return;
			}

			// triggered from background
			if(session == null)
			{
				Logger.logVerbose("AnalyticsHelper onEventTracked() : No previous session. Will create a new session");
				restartSession(context, null, true);
				return;
			}

			// just check if interaction has expired or not
			if(session.lastInteractionTime + RemoteConfig.getInstance().sessionTimeout < Utils.getCurrentTime())
			{
				Logger.logVerbose("AnalyticsHelper onEventTracked() : Session has expired.");
				restartSession(context, null, true);
				return;
			}

			// since the session is triggered from background the session is already initialised
			updateLastInteractionTime(System.currentTimeMillis());
		}
		catch(Exception e)
		{
			Logger.logErrorWithThrowable("AnalyticsHelper onEventTracked() : Exception: ", e);
		}
	}

	public final void saveUserSession(Context context, UserSession userSession)
	{
		DataStore dataStore = DataStore.getInstance(context);
		try
		{
			JSONObject sessionJson = UserSession.toJson(userSession);
			// When toJson returns null nothing is written, and the previously stored string stays
			// in preferences.
			if(sessionJson == null)
			{
				Logger.logError("MoEDAO saveUserSession() : Could not serialise session about. Will not save session.");
			}
			else
			{
				PrefsHelper prefsHelper = PrefsHelper.getInstance(dataStore.context);
				String sessionString = sessionJson.toString();
				// apply() writes in the background, and the caller's in-memory session is already
				// in place.
				prefsHelper.getPreferences().edit().putString("user_session", sessionString).apply();
			}
		}
		catch(Exception e)
		{
			Logger.logErrorWithThrowable("MoEDAO saveUserSession() : Exception: ", e);
		}
	}

	public final void updateSessionIfRequired(Context context, Source source, boolean isBackgroundInitiated)
	{
		if(session == null)
		{
			Logger.logVerbose("AnalyticsHelper updateSessionIfRequired() : No saved session for user will create a new" +
					" session.");
			// With no session, or an expired one, the background flag comes from MoEHelper.isAppInBackground() and
			// not from the isBackgroundInitiated argument. The argument is used only when the
			// source changes.
			restartSession(context, source, MoEHelper.isAppInBackground());
			return;
		}
		// Same expiry rule as onEventTracked: equal times (last + timeout == now) still count as
		// live, because the comparison is strict.
		if(session.lastInteractionTime + RemoteConfig.getInstance().sessionTimeout < Utils.getCurrentTime())
		{
			Logger.logVerbose("AnalyticsHelper updateSessionIfRequired() : Previous session has expired. Will create " +
					"a new session.");
			restartSession(context, source, MoEHelper.isAppInBackground());
			return;
		}
		boolean shouldStartNewSession = false;
		Source prevSessionSource = session.source;
		Source newSource = source;

		// Decision table: both sources empty means no restart; only the new one filled means
		// restart; only the old one filled means no restart; both filled means restart when they
		// differ.
		if(Source.isEmpty(prevSessionSource) && Source.isEmpty(newSource))
		{
			// both previous and current session source contains no info
			// no op required
			shouldStartNewSession = false;
		}
		else if(Source.isEmpty(prevSessionSource) && Source.isEmpty(newSource) == false)
		{
			// previous session contains no source while the new source has some info
			// will start a new session
			shouldStartNewSession = true;
		}
		else if(Source.isEmpty(prevSessionSource) == false && Source.isEmpty(newSource))
		{
			// previous session contains source information
			// but the new source contains none
			// no op required as we don't know if the session has changed or not
			shouldStartNewSession = false;
		}
		else
		{
			// both are non-empty
			// then we should check for equality
			shouldStartNewSession = !prevSessionSource.equals(newSource);
		}

		if(shouldStartNewSession)
		{
			Logger.logVerbose("AnalyticsHelper updateSessionIfRequired() : Source changed. will create a new session");
			restartSession(context, source, isBackgroundInitiated);
		}
	}

	public void updateLastInteractionTime(long time)
	{
		// No-op when there is no session. The new time is not saved here, so the stored
		// lastInteractionTime changes only when createSession saves a new session.
		if(session != null)
			session.lastInteractionTime = time;
	}

}
