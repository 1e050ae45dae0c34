// Stand-in for the engagement SDK's push payload helper: recognises the engagement platform's
// payloads and shows them as a plain system notification that opens the app at the payload's deep link.
package com.moengage.pushbase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.moengage.core.MoEngage;

import org.json.JSONObject;

import app.common.util.payload.PayloadUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class MoEPushHelper {
	public static final String CHANNEL_ID = "engage_default_channel";
	/** The launch intent's extra that carries the shown payload, handed on when the tap starts an activity. */
	public static final String PAYLOAD_EXTRA = "engage_push_payload";

	private static MoEPushHelper instance;

	private final AtomicInteger nextNotificationId = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFFFF));

	public static synchronized MoEPushHelper getInstance() {
		if (instance == null) {
			instance = new MoEPushHelper();
		}
		return instance;
	}

	/** True when the payload was sent by the engagement platform ("push_from" is "moengage"). */
	public boolean isFromMoEngagePlatform(Map<String, String> payload) {
		return payload != null && "moengage".equals(payload.get("push_from"));
	}

	/**
	 * Posts the payload's "gcm_title" / "gcm_alert" as a notification with the small icon given at
	 * initialisation; a tap opens the app's launch activity with the payload's "deep_link_url" extra and
	 * the whole payload (PAYLOAD_EXTRA).
	 */
	public void handlePushPayload(Context context, Map<String, String> payload) {
		if (payload == null) {
			return;
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "General", NotificationManager.IMPORTANCE_DEFAULT));
		}
		MoEngage config = MoEngage.config;
		int smallIcon = config != null && config.smallIcon != 0 ? config.smallIcon : context.getApplicationInfo().icon;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(smallIcon)
				.setContentTitle(payload.get("gcm_title"))
				.setContentText(payload.get("gcm_alert"))
				.setAutoCancel(true);
		int notificationId = nextNotificationId.incrementAndGet();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch != null) {
			launch.putExtra("deep_link_url", payload.get("deep_link_url"));
			launch.putExtra(PAYLOAD_EXTRA, PayloadUtils.jsonToBundle(new JSONObject(payload)));
			builder.setContentIntent(PendingIntent.getActivity(context, notificationId, launch,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		manager.notify(notificationId, builder.build());
	}
}
