// Stand-in for the engagement SDK's facade (MoEHelper): user attributes and
// events are handed on to the app's own engagement core (app.engage.core, app.analytics).
package com.moe.pushlibrary;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.moe.pushlibrary.models.Event;
import com.moengage.core.model.AppStatus;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.AnalyticsHelper;
import app.analytics.payload.EventPayload;
import app.engage.core.CoreStore;
import app.engage.core.LogoutTask;
import app.engage.core.TrackAttributeRequest;

public class MoEHelper {
	/** The one instance; tests may set it to null to start afresh. */
	public static MoEHelper instance;

	/** Activities of the app now started, counted by the lifecycle callbacks that MoEngage.initialise registers. */
	private static volatile int startedActivities;

	public final Context context;

	private MoEHelper(Context context) {
		Context applicationContext = context.getApplicationContext();
		this.context = applicationContext != null ? applicationContext : context;
	}

	public static synchronized MoEHelper getInstance(Context context) {
		if (instance == null) {
			instance = new MoEHelper(context);
		}
		return instance;
	}

	/** Called by the lifecycle callbacks of MoEngage.initialise; returns how many activities are now started. */
	public static synchronized int activityStarted() {
		return ++startedActivities;
	}

	public static synchronized void activityStopped() {
		if (startedActivities > 0) {
			startedActivities--;
		}
	}

	public static synchronized void resetStartedActivities() {
		startedActivities = 0;
	}

	/** Background-initiated: no activity of the app is started. */
	public static boolean isAppInBackground() {
		return startedActivities <= 0;
	}

	/** The app is in the foreground: at least one of its activities is started. */
	public static boolean isAppInForeground() {
		return startedActivities > 0;
	}

	public MoEHelper setUniqueId(String uniqueId) {
		return trackAttribute("USER_ATTRIBUTE_UNIQUE_ID", uniqueId);
	}

	public MoEHelper setFullName(String name) {
		return trackAttribute("USER_ATTRIBUTE_USER_NAME", name);
	}

	public MoEHelper setNumber(String number) {
		return trackAttribute("USER_ATTRIBUTE_USER_MOBILE", number);
	}

	public MoEHelper setUserAttribute(String name, String value) {
		return trackAttribute(name, value);
	}

	public MoEHelper setUserAttribute(String name, int value) {
		return trackAttribute(name, value);
	}

	public MoEHelper setUserAttribute(String name, double value) {
		return trackAttribute(name, value);
	}

	public MoEHelper setUserAttribute(String name, float value) {
		return trackAttribute(name, value);
	}

	private MoEHelper trackAttribute(String name, Object value) {
		try {
			JSONObject attributes = new JSONObject();
			attributes.put(name, value);
			CoreStore store = CoreStore.getInstance(context);
			store.execute(new TrackAttributeRequest(store.context, attributes));
		} catch (JSONException e) {
			// A name of null or a non-finite number can't be sent; nothing is tracked.
		}
		return this;
	}

	/** Tracks an interactive event with the given attributes. */
	public MoEHelper trackEvent(String eventName, EventPayload payload) {
		AnalyticsHelper.getInstance(context).onEventTracked(
				new Event(eventName, payload.build().toString(), true), context);
		return this;
	}

	/** Reports an install or update of the app as an event named after it, with the app's version. */
	public MoEHelper setAppStatus(AppStatus status) {
		EventPayload payload = new EventPayload();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			payload.putAttribute("VERSION", info.versionCode);
		} catch (Exception e) {
			// Without package info the event goes without the version.
		}
		payload.putAttribute(status == AppStatus.INSTALL ? "INSTALLED_TIME" : "UPDATED_TIME",
				System.currentTimeMillis());
		return trackEvent(status.name(), payload);
	}

	/** Logs the user out: the app's LogoutTask wipes the user's data and registers the device afresh. */
	public void logoutUser() {
		CoreStore store = CoreStore.getInstance(context);
		store.loggingOut = true;
		store.execute(new LogoutTask(store.context));
	}
}
