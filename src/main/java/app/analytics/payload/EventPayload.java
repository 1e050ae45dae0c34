/*
 * Chains attribute puts into one JSON object. build returns that same object, so puts made after
 * build still change it.
 */
package app.analytics.payload;

import app.engage.core.Logger;

import org.json.JSONObject;

/**
 * Builds an event's attributes as a JSON object.
 */
public class EventPayload
{
	public final JSONObject attributes = new JSONObject();

	public EventPayload putString(String name, String value)
	{
		return putAttribute(name, value);
	}

	/**
	 * Maps, collections and arrays become JSON objects and arrays; a null value removes the name.
	 * A value JSON cannot hold (e.g. NaN) is logged and left out.
	 */
	public EventPayload putAttribute(String name, Object value)
	{
		try
		{
			// wrap maps null to JSONObject.NULL, which is stored as a JSON null. An object it
			// cannot convert comes back as null, and put then removes the name.
			attributes.put(name, JSONObject.wrap(value));
		}
		catch(Exception e)
		{
			Logger.logErrorWithThrowable("EventPayload putAttribute() : ", e);
		}
		return this;
	}

	public JSONObject build()
	{
		return attributes;
	}
}
