/*
 * Handles resend-code events. It flattens the LinkedTreeMap payload with the shared converter and
 * reads the top-level "userId" and "activationCode". It then asks SCAEventHandler to create an
 * activation-code authenticator for that user with that code.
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

@IntegrationEventSubscriber(topics = { "/events/resendcode" })
public class ResendActivationcodeStatusSubscriber  implements EventSubscriber{
	private static final Logger LOG = LoggerFactory.getLogger(ResendActivationcodeStatusSubscriber.class);
	@Override
	public void onEvent(EventData eventData) {
		
		// The payload must be a Gson LinkedTreeMap for this cast to succeed. Nested maps inside it
		// become nested JSONObjects, while these two keys are read from the top level.
		JSONObject jsonObject = ActivationCodeSubscriber.convertKeyValueToJSON((LinkedTreeMap<String, Object>) eventData.getData());
		LOG.debug("SCA resendActivatoncode Subscriber Event Data ----> {}", jsonObject);
		
		resendActivationCodeStatusSCAEvent(jsonObject);
		
	}
	
	private void resendActivationCodeStatusSCA(String eventJson) {

		JSONObject eventJsonObj = new JSONObject(eventJson);
		JSONObject eventPayload = eventJsonObj.getJSONObject("events");
		if (eventPayload != null) {

			String eventCode = eventPayload.optString("eventCode");
			JSONObject eventDataObj = eventPayload.getJSONObject("eventData");
			String userId = eventDataObj.optString("userId");
			String activationCode = eventDataObj.optString("activationCode");
			LOG.debug("Event code = {}, externalId = {}", eventCode, userId);
			SCAEventHandler scaEventHandler = new SCAEventHandler();
			scaEventHandler.createActivationCodeAuthenticator(userId, activationCode);;
		}
	}

	private void resendActivationCodeStatusSCAEvent(JSONObject eventJson) {
		if (eventJson != null) {
			// Both keys must be present and hold strings. A missing key makes get throw
			// JSONException, and a non-string value fails the cast, so onEvent ends with that
			// exception and no authenticator is created.
			String userId = (String) eventJson.get("userId");
			String activationCode = (String) eventJson.get("activationCode");
			// Only the user id is logged; the activation code is passed on without being written
			// to the log.
			LOG.debug("userId = {}", userId);
			SCAEventHandler scaEventHandler = new SCAEventHandler();
			scaEventHandler.createActivationCodeAuthenticator(userId, activationCode);
		}
	}
}
