/*
 * Handles events on the /events/scaactivationcode topic. It reads userId and activationCode from
 * events.eventData and searches SCIMApis for a user whose externalId matches. A totalResults of
 * exactly 0 leads to createUser; any other count, a blank one included, leads to
 * resetActivationCode, but only when the search also returned a userId. Failures inside the
 * service calls are logged and not rethrown. JSON parsing errors raised before them leave onEvent.
 */
package com.fendenor.sca.onboarding.events;

import com.konylabs.middleware.api.events.EventData;
import com.konylabs.middleware.api.events.EventSubscriber;
import com.konylabs.middleware.api.events.IntegrationEventSubscriber;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.ciba.util.FabricServiceExecutor;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IntegrationEventSubscriber(topics = "/events/scaactivationcode")
public class ActivationCodeSubscriber implements EventSubscriber {
	
	private static final Logger LOG = LoggerFactory.getLogger(ActivationCodeSubscriber.class);
	
	/**
	 * The offset is fixed text, so times formatted with this pattern are correct only in UTC,
	 * which is why the reset branch takes now() at ZoneOffset.UTC.
	 */
	private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss+00:00");
	/**
	 * Counted from the moment of the reset, not from the backdated start date.
	 */
	private static final int EXPIRY_PERIOD_DAYS = 2;

	@Override
	public void onEvent(EventData eventData) {
		String eventJson = (String) eventData.getData();
		LOG.debug("SCA ActivationCode Subscriber Event received");
		if(StringUtils.isNotBlank(eventJson)) {
			JSONObject eventJsonObj = new JSONObject(eventJson);
			// getJSONObject throws JSONException instead of returning null when the key is
			// missing; this parse sits outside the try below, so that exception leaves onEvent.
			JSONObject eventPayload = eventJsonObj.getJSONObject("events");
			if(eventPayload != null) {
				JSONObject eventDataObj = eventPayload.getJSONObject("eventData");
				String userId = eventDataObj.optString("userId");
				String activationCode = eventDataObj.optString("activationCode");
				
				// An event missing either value is dropped without a log entry.
				if(StringUtils.isNotBlank(userId) && StringUtils.isNotBlank(activationCode)) {
					try {
						Map<String, Object> searchParamMap = new HashMap<String, Object>();
						// SCIM filter syntax; the id goes in unquoted, for example "externalId eq
						// 12345".
						searchParamMap.put("filter", "externalId eq " + userId);
						
						//search user
						Result searchResult = FabricServiceExecutor.invokeService(
								"SCIMApis", "searchUser", searchParamMap,
								null, null, Boolean.FALSE);
						
						String totalResults = searchResult.getParamValueByName("totalResults");
						
						Map<String, Object> requestParamMap = new HashMap<String, Object>();
						requestParamMap.put("userid", userId);
						requestParamMap.put("activationCode", activationCode);
						
						// A count that is not a number makes parseInt throw NumberFormatException,
						// which the catch below logs, and neither service is called.
						if(StringUtils.isNotBlank(totalResults) && Integer.parseInt(totalResults) == 0) {
							//create user
							Result result = FabricServiceExecutor.invokeService(
									"SCAUserOrchService", "createUser", requestParamMap,
									null, null, Boolean.FALSE);
							
							LOG.debug("SCA User Id == {}", result.getParamValueByName("id"));
						}
						else {
							//reset activation code
							String scaUserId = searchResult.getParamValueByName("userId");
							
							if(StringUtils.isNotBlank(scaUserId)) {
								// Integer.valueOf throws on a non-numeric id, and the catch below
								// logs it; the map ends up with both "userid" and "userId" keys
								// holding the same value.
								requestParamMap.put("scaUserId", Integer.valueOf(scaUserId));
								requestParamMap.put("userId", userId);
								ZonedDateTime currentDate = ZonedDateTime.now(ZoneOffset.UTC);
								// Expiry uses now before the backdate, so the window is two days
								// plus five minutes; at 10:00 UTC the start is 09:55 and the
								// expiry is 10:00 two days later.
								ZonedDateTime expiryDate = currentDate.plusDays(EXPIRY_PERIOD_DAYS);
								//set start date as 5mins before from now
								currentDate = currentDate.minusMinutes(5);
								requestParamMap.put("startDate", currentDate.format(formatter));
								requestParamMap.put("expiryDate", expiryDate.format(formatter));
								LOG.debug("SCA ResetActivationCode Request for user == {}", userId);
								FabricServiceExecutor.invokeService(
										"SCAUserOrchService", "resetActivationCode", requestParamMap,
										null, null, Boolean.FALSE);
							}
						}
					}
					catch(Exception e) {
						// Also catches failures from searchUser and resetActivationCode, despite
						// naming createUser.
						LOG.error("Error occured while executing SCAUserOrchService --> createUser ::: ", e);
					}
				}
			}
		}
		
	}

}
