// Stand-in for the engagement SDK's push handler: fetches the push token from the messaging
// instance id and hands it to the app's own TokenHandler.
package com.moengage.push;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

import app.push.TokenHandler;

public class PushHandler {
	/** Asks for the push token; once it comes, TokenHandler processes it as registered by the SDK ("MoE"). */
	public void registerForPushToken(Context context) {
		final Context applicationContext = context.getApplicationContext() != null
				? context.getApplicationContext() : context;
		FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(result -> {
			if (result != null && result.getToken() != null) {
				TokenHandler.getInstance().processToken(applicationContext, result.getToken(), "MoE");
			}
		});
	}
}
