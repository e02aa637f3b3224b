/*
 * Handles device events. It flattens the map payload into a JSONObject, reads the device "id" and
 * "status" from its top level, and calls SCAEventHandler.updateDeviceStatus. The status value is
 * passed unchanged as the action argument.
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

@IntegrationEventSubscriber(topics = { "/events/device" })
public class UpdateUserDeviceStatusSubscriber  implements EventSubscriber {

	private static final Logger LOG =  LoggerFactory.getLogger(UpdateUserDeviceStatusSubscriber.class);
	@Override
	public void onEvent(EventData eventData) {
		// The cast requires the event data to be a Gson LinkedTreeMap. Nested maps become nested
		// JSONObjects, and only top-level keys are read afterwards.
		JSONObject jsonObject = ActivationCodeSubscriber.convertKeyValueToJSON((LinkedTreeMap<String, Object>) eventData.getData());
		LOG.debug("SCA UpdateUserDeviceStatus code Subscriber Event Data ----> {}",  jsonObject);

		updateUserDeviceStatusSCAEvent(jsonObject);
	}

	private void updateUserDeviceStatusSCA(String eventJson) {

		JSONObject eventJsonObj = new JSONObject(eventJson);
		JSONObject eventPayload = eventJsonObj.getJSONObject("events");
		if (eventPayload != null) {

			String eventCode = eventPayload.optString("eventCode");
			JSONObject eventDataObj = eventPayload.getJSONObject("eventData");
			String deviceId = eventDataObj.optString("id");
			String action= eventDataObj.optString("status");
			LOG.debug("Event code = {}, deviceId = {}", eventCode, deviceId);
			SCAEventHandler scaEventHandler = new SCAEventHandler();
			scaEventHandler.updateDeviceStatus(deviceId, action);
		}

	}

	private void updateUserDeviceStatusSCAEvent(JSONObject eventJson) {
		if (eventJson != null) {

			// Both keys must be present with string values. A missing key throws JSONException and
			// a non-string value throws ClassCastException, and either way updateDeviceStatus is
			// not reached.
			String deviceId = (String) eventJson.get("id");
			// The "status" field, for example "ACTIVE", is what updateDeviceStatus receives as its
			// action.
			String action = (String) eventJson.get("status");
			LOG.debug("action = {}, deviceId = {}",action, deviceId);

			SCAEventHandler scaEventHandler = new SCAEventHandler();

			scaEventHandler.updateDeviceStatus(deviceId, action);
		}
	}
}
