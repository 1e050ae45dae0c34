/*
 * Processes an incoming push token by trimming a leading prefix and comparing the result with the
 * stored token. When the token changed, it tracks a token event and a registration-source
 * attribute. It then saves the token and asks for device registration if the token changed or the
 * device is not yet marked registered. A lazily created singleton supplies the handler, and one
 * lock object makes concurrent calls run one at a time, so reading and writing the stored token
 * never interleave.
 */
package app.push;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.RestrictTo;

import com.moe.pushlibrary.MoEHelper;

import app.analytics.payload.EventPayload;
import app.engage.core.CoreStore;
import app.engage.core.Logger;
import app.engage.core.PrefsHelper;
import app.engage.core.TrackAttributeRequest;

import org.json.JSONObject;

/**
 * Class responsible for Push Token management
 */
public class TokenHandler {

	public static TokenHandler instance;
	public final Object lock = new Object();

	public static TokenHandler getInstance() {
		if (instance == null) {
			synchronized (TokenHandler.class) {
				if (instance == null) {
					instance = new TokenHandler();
				}
			}
		}
		return instance;
	}

	/**
	 * Tracks a token event when the push token changed and stores the token
	 * and triggers registration when needed.
	 */
	@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
	public void processToken(Context context, String token, String registered_by) {
		// A null or empty token returns before any logging or locking, so the stored token and
		// registration state stay as they are.
		if (TextUtils.isEmpty(token)) {
			return;
		}
		Logger.logVerbose("TokenHandler processToken() : Will try to process push token. Token: " + token
				+ "\nregistered by: " + registered_by);
		try {
			synchronized (lock) {
				if (!TextUtils.isEmpty(token) && token.startsWith("|ID|")) {
					token = token.substring(7);
				}

				// Kept only for the final log line.
				String oldId = PrefsHelper.getInstance(context).getToken();
				boolean shouldUpdate = !TextUtils.isEmpty(token);
				boolean tokenChanged = false;

				if (shouldUpdate) {
					String oldToken = PrefsHelper.getInstance(context).getToken();
					// A missing stored token counts as a change, so the first token always raises
					// the event.
					if (TextUtils.isEmpty(oldToken) || !token.equals(oldToken)) {
						tokenChanged = true;
					}
				}

				if (tokenChanged) {

					EventPayload payload = new EventPayload();
					payload.putString(
							"registered_by",
							registered_by
					);
					MoEHelper mHelper = MoEHelper.getInstance(context);
					mHelper.trackEvent("TOKEN_EVENT", payload);

					try {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("moe_p_reg", registered_by);
						CoreStore coreStore = CoreStore.getInstance(context);
						coreStore.execute(new TrackAttributeRequest(coreStore.context, jsonObject));
					} catch (Exception e) {
						Logger.logSevereWithThrowable("PushManager: trackDeviceAttributeForRegistration() : ", e);
					}
				}
				/* Update when the token changed or when the device is not registered yet;
				skip only when the token is the same and registration is already done.
				 */
				shouldUpdate = tokenChanged || !PrefsHelper.getInstance(context).getPreferences()
						.getBoolean("PREF_KEY_DEVICE_REGISTERED", false);

				if (shouldUpdate) {
					PrefsHelper.getInstance(context).setToken(token);
					CoreStore.getInstance(context).getDeviceAddManager().registerDevice(context);
				}

				Logger.logVerbose("TokenHandler processToken() oldId: = " + oldId + " token = " + token
						+ " --updating[true/false]: " + shouldUpdate);
			}
		} catch (Exception e) {
			// Every failure is logged and swallowed; callers get no signal that processing
			// stopped.
			Logger.logSevereWithThrowable("TokenHandler processToken() : Exception ", e);
		}
	}

}
