// Stand-in for the host API: publishes an audit event (on topic /events/{eventType}) to the host's subscribers.
package com.kony.objectserviceutils;

import com.google.gson.JsonObject;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;

import org.json.JSONObject;

import stubhost.Events;

public class EventsDispatcher {

	public static void dispatch(DataControllerRequest request, DataControllerResponse response, String eventType,
			String eventSubType, String producer, String statusId, String sessionId, String customerId,
			JsonObject eventData) {
		dispatch(request, response, eventType, eventSubType, producer, statusId, sessionId, customerId, null,
				eventData);
	}

	public static void dispatch(DataControllerRequest request, DataControllerResponse response, String eventType,
			String eventSubType, String producer, String statusId, String sessionId, String customerId, String appId,
			JsonObject eventData) {
		JSONObject event = new JSONObject();
		event.put("eventType", eventType);
		event.put("eventSubType", eventSubType);
		event.put("producer", producer);
		event.put("statusId", statusId);
		event.put("sessionId", sessionId);
		event.put("customerId", customerId);
		event.put("appId", appId);
		event.put("eventData", new JSONObject(eventData == null ? "{}" : eventData.toString()));
		Events.publish("/events/" + eventType, new JSONObject().put("events", event).toString());
	}
}
