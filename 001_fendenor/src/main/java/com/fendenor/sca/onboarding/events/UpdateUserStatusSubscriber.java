/*
 * Listens on /events/user and passes a user's active or suspended state to
 * SCAUserOrchService.updateUserStatus. The event's events.eventCode picks the active flag. Any
 * other code still calls the service, sending userId without an active key. Success is judged only
 * by the result holding neither errorCode nor detail.
 */
package com.fendenor.sca.onboarding.events;

import com.konylabs.middleware.api.events.EventData;
import com.konylabs.middleware.api.events.EventSubscriber;
import com.konylabs.middleware.api.events.IntegrationEventSubscriber;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.ciba.util.FabricServiceExecutor;
import com.fendenor.sca.Constants;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IntegrationEventSubscriber(topics = "/events/user")
public class UpdateUserStatusSubscriber implements EventSubscriber {
	
	private static final Logger LOG = LoggerFactory.getLogger(UpdateUserStatusSubscriber.class);

	@Override
	public void onEvent(EventData eventData) {
		String eventJson = (String) eventData.getData();
		// Logs the whole event payload at info level.
		LOG.info("SCA Update user status Subscriber Event Data ----> {}", eventJson);
		if(StringUtils.isNotBlank(eventJson)) {
			JSONObject eventJsonObj = new JSONObject(eventJson);
			// A missing "events" key throws JSONException here, outside the try below, rather than
			// failing the null check.
			JSONObject eventPayload = eventJsonObj.getJSONObject("events");
			if(eventPayload != null) {
				// optString returns "" for a missing code, which matches neither status constant.
				String eventCode = eventPayload.optString("eventCode");
				JSONObject eventDataObj = eventPayload.getJSONObject("eventData");
				String userId = eventDataObj.optString("userId");
				
				Map<String, Object> requestParamMap = new HashMap<>();
				LOG.debug("Event code = {}, userId = {}", eventCode, userId);
				if(StringUtils.equals(eventCode, Constants.SCA_USER_ACTIVE_STATUS)) {
					requestParamMap.put("active", true);
				}
				else if(StringUtils.equals(eventCode, Constants.SCA_USER_SUSPENDED_STATUS)) {
					requestParamMap.put("active", false);
				}
				// Sent even when blank, since optString gives "" for a missing userId.
				requestParamMap.put("userId", userId);
				
				//call SCA update user status API
				try {
					Result scaUpdateStatusResult = FabricServiceExecutor.invokeService(
							"SCAUserOrchService", "updateUserStatus", requestParamMap, null, null,
							Boolean.FALSE);
					
					String errorCode = scaUpdateStatusResult.getParamValueByName("errorCode");
					String detail = scaUpdateStatusResult.getParamValueByName("detail");
					
					// A result with either field set counts as failure; no exception is thrown for
					// it.
					if(StringUtils.isEmpty(errorCode) && StringUtils.isEmpty(detail)) {
						LOG.info("User status {} has been updated successfully", userId);
					}
					else {
						LOG.error("Failed to updated user status {} in the SCA server", userId);
					}
				} 
				catch (Exception e) {
					// Only the message is logged, without the stack trace.
					LOG.error("Exception occurred in UpdateUserStatusSubscriber event listener: {}", e.getMessage());
				}
				
			}
		}
		
	}
	
	
}
