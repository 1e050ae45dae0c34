// Stand-in for the engagement SDK's initialiser (MoEngage; its builder's c and b keep their obfuscated names): keeps the settings
// its builder is given, loads the saved configuration with the app's own LoadConfigurationTask and
// follows the app's activities so that app opens reach AnalyticsHelper.onAppOpen and tapped pushes
// AnalyticsHelper.onNotificationClicked.
package com.moengage.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.moe.pushlibrary.MoEHelper;
import com.moengage.pushbase.MoEPushHelper;

import app.analytics.AnalyticsHelper;
import app.engage.core.CoreStore;
import app.engage.core.LoadConfigurationTask;

public class MoEngage {
	/** The settings of the last initialisation, read by the push stand-ins (e.g. the small icon). */
	public static MoEngage config;

	private static Application trackedApplication;

	public final Context context;
	public final String appId;
	public final int dataCenter;
	public final int smallIcon;
	public final int largeIcon;
	public final boolean optOutBackgroundData;
	public final int notificationColour;

	MoEngage(Builder builder) {
		context = builder.context;
		appId = builder.appId;
		dataCenter = builder.dataCenter;
		smallIcon = builder.smallIcon;
		largeIcon = builder.largeIcon;
		optOutBackgroundData = builder.optOutBackgroundData;
		notificationColour = builder.notificationColour;
	}

	/** Initialises: loads the saved configuration and starts following the app's activities. */
	public static void initialise(MoEngage moEngage) {
		config = moEngage;
		Context context = moEngage.context;
		CoreStore store = CoreStore.getInstance(context);
		store.execute(new LoadConfigurationTask(store.context));
		Context applicationContext = context.getApplicationContext();
		if (applicationContext instanceof Application && applicationContext != trackedApplication) {
			trackedApplication = (Application) applicationContext;
			trackedApplication.registerActivityLifecycleCallbacks(new ActivityCounter());
		}
	}

	public static class Builder {
		final Context context;
		final String appId;
		int dataCenter;
		int smallIcon;
		int largeIcon;
		boolean optOutBackgroundData;
		int notificationColour;

		public Builder(Context context, String appId) {
			Context applicationContext = context.getApplicationContext();
			this.context = applicationContext != null ? applicationContext : context;
			this.appId = appId;
		}

		public Builder c(int dataCenter) {
			this.dataCenter = dataCenter;
			return this;
		}

		public Builder setNotificationSmallIcon(int smallIcon) {
			this.smallIcon = smallIcon;
			return this;
		}

		public Builder setNotificationLargeIcon(int largeIcon) {
			this.largeIcon = largeIcon;
			return this;
		}

		public Builder b() {
			optOutBackgroundData = true;
			return this;
		}

		public Builder setNotificationColor(int colour) {
			notificationColour = colour;
			return this;
		}

		public MoEngage build() {
			return new MoEngage(this);
		}
	}

	/**
	 * Counts started activities; the first one started means the app came to the foreground. An activity
	 * started from a tapped push hands its payload on once, background-initiated when none was started.
	 */
	static class ActivityCounter implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityStarted(Activity activity) {
			Intent intent = activity.getIntent();
			Bundle payload = intent != null ? intent.getBundleExtra(MoEPushHelper.PAYLOAD_EXTRA) : null;
			if (payload != null) {
				intent.removeExtra(MoEPushHelper.PAYLOAD_EXTRA);
				Context context = activity.getApplicationContext();
				AnalyticsHelper.getInstance(context).onNotificationClicked(context, payload, MoEHelper.isAppInBackground());
			}
			if (MoEHelper.activityStarted() == 1) {
				AnalyticsHelper.getInstance(activity.getApplicationContext()).onAppOpen(activity);
			}
		}

		@Override
		public void onActivityStopped(Activity activity) {
			MoEHelper.activityStopped();
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}
}
