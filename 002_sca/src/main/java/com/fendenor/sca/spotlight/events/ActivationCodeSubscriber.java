/*
 * Handles activation-code events that arrive as a JSON string. It reads the user id and activation
 * code from the nested "events" → "eventData" object and asks SCAEventHandler to create the user
 * with that code. The class also holds a static helper that turns a Gson LinkedTreeMap into an
 * org.json JSONObject; the other subscribers in this package use it to read their map-shaped event
 * data.
 */
package com.fendenor.sca.spotlight.events;

import com.google.gson.internal.LinkedTreeMap;
import com.konylabs.middleware.api.events.EventData;
import com.konylabs.middleware.api.events.EventSubscriber;
import com.konylabs.middleware.api.events.IntegrationEventSubscriber;
import com.fendenor.sca.spotlight.SCAEventHandler;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IntegrationEventSubscriber(topics = { "/events/scaactivationcode" })
public class ActivationCodeSubscriber implements EventSubscriber {

	private static final Logger LOG = LoggerFactory.getLogger(ActivationCodeSubscriber.class);
	
	@Override
	public void onEvent(EventData eventData) {
			
		// The cast requires this topic to publish its data as a String, and a map payload fails
		// here with ClassCastException.
		String eventJson = (String) eventData.getData();
		LOG.debug("SCA Activation code Subscriber Event Data ----> {}",  eventData.getData().toString());
		
		// Blank payloads are dropped without any call to the handler.
		if (StringUtils.isNotBlank(eventJson)) {
			createUserSCA(eventJson);
		}

	}

	private void createUserSCA(String eventJson) {
		JSONObject eventJsonObj = new JSONObject(eventJson);
		// getJSONObject throws JSONException when "events" is missing or is not an object, so such
		// input ends onEvent with that exception.
		JSONObject eventPayload = eventJsonObj.getJSONObject("events");
		if (eventPayload != null) {

			JSONObject eventDataObj = eventPayload.getJSONObject("eventData");
			// optString returns "" for an absent key, so missing fields reach
			// createUserWithActCode as empty strings, not null.
			String userId = eventDataObj.optString("userId");
			String activationCode = eventDataObj.optString("activationCode");
			SCAEventHandler scaEventHandler = new SCAEventHandler();
			scaEventHandler.createUserWithActCode(userId, activationCode);
		}
	}

	private void createUserSCAEvent(JSONObject eventJson) {
		if (eventJson != null) {
			String userId = (String) eventJson.get("userId");
			String activationCode = (String) eventJson.get("activationCode");
			SCAEventHandler scaEventHandler = new SCAEventHandler();
			scaEventHandler.createUserWithActCode(userId,activationCode);
		}
	}

	// Copies each entry. A nested LinkedTreeMap value becomes a nested JSONObject by recursion,
	// and other values are put unchanged. For example, {"id":"7","meta":{"a":1}} gives a
	// JSONObject whose "meta" is itself a JSONObject. An entry that put rejects is skipped after
	// its stack trace is printed, so the result can lack keys.
	public static JSONObject convertKeyValueToJSON(LinkedTreeMap<String, Object> ltm) {
		JSONObject jo = new JSONObject();
		Object[] objs = ltm.entrySet().toArray();
		for (int l = 0; l < objs.length; l++) {
			Map.Entry o = (Map.Entry) objs[l];
			try {
				if (o.getValue() instanceof LinkedTreeMap) {
					jo.put(o.getKey().toString(), convertKeyValueToJSON((LinkedTreeMap) o.getValue()));
				} else {
					jo.put(o.getKey().toString(), o.getValue());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jo;
	}
}
