/*
 * Handles master-reset events. It flattens the map-shaped event data into a JSONObject with the
 * shared converter, reads the top-level "externalId", and asks SCAEventHandler to reset that
 * user's credentials. Here the id is read from the top level of the payload, not from an
 * "events"/"eventData" nesting as in the string-based activation-code subscriber.
 */
package com.fendenor.sca.spotlight.events;

import com.google.gson.internal.LinkedTreeMap;
import com.konylabs.middleware.api.events.EventData;
import com.konylabs.middleware.api.events.EventSubscriber;
import com.konylabs.middleware.api.events.IntegrationEventSubscriber;
import com.fendenor.sca.spotlight.SCAEventHandler;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IntegrationEventSubscriber(topics = { "/events/masterreset" })
public class DeleteUserAuthenticatorsSubscriber  implements EventSubscriber{

	private static final Logger LOG = LoggerFactory.getLogger(DeleteUserAuthenticatorsSubscriber.class);
	
	@Override
	public void onEvent(EventData eventData) {
		// The cast requires the event data to be a Gson LinkedTreeMap, and a String payload fails
		// here with ClassCastException.
		JSONObject jsonObject = ActivationCodeSubscriber.convertKeyValueToJSON((LinkedTreeMap<String, Object>) eventData.getData());
		LOG.debug("SCA deleteUserAuthenticatorStatus code Subscriber Event Data ----> {}",  jsonObject);
		
		userMasterResetStatusSCAEvent(jsonObject);
	}

	private void userMasterResetStatusSCA(String eventJson) {

		JSONObject eventJsonObj = new JSONObject(eventJson);
		JSONObject eventPayload = eventJsonObj.getJSONObject("events");
		if (eventPayload != null) {

			String eventCode = eventPayload.optString("eventCode");
			JSONObject eventDataObj = eventPayload.getJSONObject("eventData");
			String externalId = eventDataObj.optString("externalId");
			LOG.debug("Event code = {}, externalId = {}", eventCode, externalId);
			SCAEventHandler scaEventHandler = new SCAEventHandler();
			scaEventHandler.resetUserCredentials(externalId);
		}

	}

	private void userMasterResetStatusSCAEvent(JSONObject eventJson) {
		if (eventJson != null) {

			// get throws JSONException when "externalId" is absent, and the cast fails when the
			// value is not a string, such as a number. In either case the exception leaves onEvent
			// and no reset is requested.
			String externalId = (String) eventJson.get("externalId");
			LOG.debug("externalId = {}",externalId);

			SCAEventHandler scaEventHandler = new SCAEventHandler();

			scaEventHandler.resetUserCredentials(externalId);
		}

	}

}
