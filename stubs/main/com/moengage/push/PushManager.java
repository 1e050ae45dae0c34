// Stand-in for the engagement SDK's push manager (PushManager): one instance that
// holds the push handler and hands tokens the app received to the app's own TokenHandler.
package com.moengage.push;

import android.content.Context;

import app.push.TokenHandler;

public class PushManager {
	private static PushManager instance;

	public PushHandler pushHandler = new PushHandler();

	public static synchronized PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	/** A token the app itself received ("App"). */
	public void refreshToken(Context context, String token) {
		TokenHandler.getInstance().processToken(context, token, "App");
	}
}
