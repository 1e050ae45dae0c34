/*
 * Two helpers for push payloads: one dumps a Bundle to the verbose log, the other flattens a JSON
 * object into a Bundle of strings.
 */
package app.common.util.payload;

import android.os.Bundle;

import app.engage.core.Logger;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Helpers for push payload bundles.
 */
public class PayloadUtils
{
	/**
	 * Logs each key and value at verbose level; nothing for null.
	 */
	@SuppressWarnings("deprecation")
	public static void logBundle(Bundle bundle)
	{
		if(bundle == null)
		{
			return;
		}
		for(String key : bundle.keySet())
		{
			Logger.logVerbose("PayloadUtils logBundle() : " + key + " : " + bundle.get(key));
		}
	}

	/**
	 * Each key with its value as a string; null for null.
	 */
	public static Bundle jsonToBundle(JSONObject json)
	{
		if(json == null)
		{
			return null;
		}
		Bundle bundle = new Bundle();
		Iterator<String> keys = json.keys();
		while(keys.hasNext())
		{
			String key = keys.next();
			// optString turns every value into text, so {"id":5} gives the string "5" and a nested
			// object gives its JSON text; the original types are lost.
			bundle.putString(key, json.optString(key));
		}
		return bundle;
	}
}
