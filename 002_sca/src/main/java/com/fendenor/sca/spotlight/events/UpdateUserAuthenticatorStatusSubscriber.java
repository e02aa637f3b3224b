/*
 * Handles authenticator events. It flattens the map payload into a JSONObject and passes the
 * authenticator "id" and its "action" to SCAEventHandler.updateAuthenticatorStatus. The two
 * remaining arguments of that call are given as null, so the event data alone decides which
 * authenticator changes and how.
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

@IntegrationEventSubscriber(topics = { "/events/autheticator" })
public class UpdateUserAuthenticatorStatusSubscriber  implements EventSubscriber{
	private static final Logger LOG = LoggerFactory.getLogger(UpdateUserAuthenticatorStatusSubscriber.class);
	@Override
	public void onEvent(EventData eventData) {
		// The cast requires the event data to be a Gson LinkedTreeMap. The converter then copies
		// its entries into a JSONObject, so the keys are read from the top level.
		JSONObject jsonObject = ActivationCodeSubscriber.convertKeyValueToJSON((LinkedTreeMap<String, Object>) eventData.getData());
		LOG.debug("SCA UpdateUserAuthenticatorStatus code Subscriber Event Data ----> {}", jsonObject);
		
		updateUserAuthenticatorStatusSCAEvent(jsonObject);
		
	}

	private void updateUserAuthenticatorStatusSCA(String eventJson) {

		JSONObject eventJsonObj = new JSONObject(eventJson);
		JSONObject eventPayload = eventJsonObj.getJSONObject("events");
		if (eventPayload != null) {

			String eventCode = eventPayload.optString("eventCode");
			JSONObject eventDataObj = eventPayload.getJSONObject("eventData");
			String authenticatorId = eventDataObj.optString("id");
			String action= eventDataObj.optString("action");
			LOG.debug("Event code = {}, authenticatorId = {}", eventCode, authenticatorId);
			SCAEventHandler scaEventHandler = new SCAEventHandler();
			
		}

	}

	private void updateUserAuthenticatorStatusSCAEvent(JSONObject eventJson) {
		if (eventJson != null) {

			// "id" and "action" must both be present with string values. Otherwise get throws
			// JSONException or the cast throws ClassCastException, and onEvent exits before any
			// status update.
			String authenticatorId = (String) eventJson.get("id");
			String action = (String) eventJson.get("action");
			LOG.debug("action = {}, authenticatorId = {}",action, authenticatorId);

			SCAEventHandler scaEventHandler = new SCAEventHandler();
			scaEventHandler.updateAuthenticatorStatus(authenticatorId, action, null, null);
		}
	}
}
