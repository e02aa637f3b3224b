/*
 * Handles user-status events that arrive as a JSON string. Because the payload is a string, the
 * map converter is not used. It reads the event code from "events" and the user id from "events" →
 * "eventData", turns the code into a SUSPEND or UNSUSPEND action, and passes that action with the
 * user id to SCAEventHandler.updateUserStatus.
 */
package com.fendenor.sca.spotlight.events;

import com.konylabs.middleware.api.events.EventData;
import com.konylabs.middleware.api.events.EventSubscriber;
import com.konylabs.middleware.api.events.IntegrationEventSubscriber;
import com.fendenor.sca.spotlight.SCAEventHandler;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IntegrationEventSubscriber(topics = { "/events/user" })
public class UpdateUserStatusSubscriber implements EventSubscriber {

	private static final Logger LOG =  LoggerFactory.getLogger(UpdateUserStatusSubscriber.class);
	@Override
	public void onEvent(EventData eventData) {
		
		// The cast requires a String payload; a map payload would fail here with
		// ClassCastException.
		String eventJson = (String) eventData.getData();
		LOG.info("SCA Update user status Subscriber Event Data ----> {}",  eventJson);
		
		// Blank payloads are ignored, so no status update is sent for them.
		if (StringUtils.isNotBlank(eventJson)) {
			updateUserStatusSCA(eventJson);
		}
	}
	
	private void updateUserStatusSCA(String eventJson) {

		JSONObject eventJsonObj = new JSONObject(eventJson);
		JSONObject eventPayload = eventJsonObj.getJSONObject("events");
		if (eventPayload != null) {

			String eventCode = eventPayload.optString("eventCode");
			// getJSONObject throws JSONException when "eventData" is missing, while optString
			// falls back to "" for an absent "userId" or "eventCode".
			JSONObject eventDataObj = eventPayload.getJSONObject("eventData");
			String userId = eventDataObj.optString("userId");
			boolean isActive = false;
			LOG.debug("Event code = {}, userId = {}", eventCode, userId);
			// Only "SCA_USERSTATUS_ACTIVE" sets isActive to true and leads to "UNSUSPEND".
			// "SCA_USERSTATUS_SUSPENDED", any other code, and a missing code (read as "") all
			// leave isActive false, so "SUSPEND" is sent.
			if(StringUtils.equals(eventCode, "SCA_USERSTATUS_ACTIVE")) {
				isActive = true;
			}else if(StringUtils.equals(eventCode, "SCA_USERSTATUS_SUSPENDED")) {
				isActive = false;
			}
			SCAEventHandler scaEventHandler = new SCAEventHandler();
			scaEventHandler.updateUserStatus(userId, isActive ? "UNSUSPEND" : "SUSPEND");
			
		}

	}
	
	private void updateUserStatusSCAEvent(JSONObject eventJson) {
        if (eventJson != null) {
            String userId = (String) eventJson.get("userId"); 
            String isActive = (String) eventJson.get("isActive");
            SCAEventHandler scaEventHandler = new SCAEventHandler();
        }
    }

}
