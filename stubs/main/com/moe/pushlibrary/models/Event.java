// Stand-in for the engagement SDK's tracked event model: the name, the attributes as JSON text and
// whether the event counts as user interaction, as AnalyticsHelper.onEventTracked reads them.
package com.moe.pushlibrary.models;

public class Event {
	public String eventName;
	public String details;
	public boolean isInteractiveEvent;

	public Event(String eventName, String details, boolean isInteractiveEvent) {
		this.eventName = eventName;
		this.details = details;
		this.isInteractiveEvent = isInteractiveEvent;
	}
}
