/*
 * After a password is created, activates the customer and raises a credential-change event. Both
 * steps run only when the result has a non-empty externalId, which is sent as userName to the
 * UpdateCustomerStatusToActive operation. The event is dispatched on a background executor with
 * the customer id read from the request's authorization token. Each step has its own catch, so a
 * failure in either is logged and the result is still returned unchanged.
 */
package com.fendenor.sca.onboarding.postprocessor;

import com.google.gson.JsonObject;
import com.kony.objectserviceutils.EventsDispatcher;
import com.kony.utils.TokenUtils;
import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.ciba.util.FabricServiceExecutor;
import com.fendenor.dbx.product.utils.ThreadExecutor;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScimCreatePasswordOrchPostProcessor implements DataPostProcessor2 {
	private static final Logger LOG = LoggerFactory.getLogger(ScimCreatePasswordOrchPostProcessor.class);
	private static final String EVENT_TYPE = "CREDENTIAL_CHANGE";
	private static final String STATUS_ID = "SID_EVENT_SUCCESS";
	private static final String EVENT_SUB_TYPE = "PASSWORD_CREATE_MFA";
	private static final String APP_ID = "";

	/**
	 * Builds a token reader from the authorization header and returns one named value; execute
	 * uses it to read _prov_userid as the customer id.
	 */
	private String getParamFromIToken(String authkey, String tokenName) {
		TokenUtils tokenobj = new TokenUtils(authkey);
		String param = tokenobj.getValue(tokenName);
		return param;
	}

	@Override
	public Object execute(Result result, DataControllerRequest request, DataControllerResponse response)
			throws Exception {
		String userName = result.getParamValueByName("externalId");
		if (StringUtils.isNotEmpty(userName)) {
			Map<String, Object> requestParamMap = new HashMap<>();
			requestParamMap.put("userName", userName);
			LOG.debug("Invoking UpdateCustomerStatusToActive service ....");
			try {
				String customerId = getParamFromIToken(request.getHeader("X-Kony-Authorization"), "_prov_userid");
				LOG.error("EVENT_TYPE: {}, customerId: {}", EVENT_TYPE, customerId);
				// EVENT_TYPE is a non-empty constant, so only a missing customer id skips the
				// event.
				if(!StringUtils.isEmpty(EVENT_TYPE) && !StringUtils.isEmpty(customerId)) {
					JsonObject obj = new JsonObject();
					obj.addProperty("mfastate", "verify");
					// Dispatch runs asynchronously with the request and response captured by the
					// lambda, so exceptions thrown inside the task never reach the catch below.
					ThreadExecutor.getExecutor().execute(() -> {
						EventsDispatcher.dispatch(request, response, EVENT_TYPE, EVENT_SUB_TYPE, APP_ID, STATUS_ID, "", customerId, "", obj);
					});
				}
			}  catch (Exception e) {
				LOG.error("Exception occurred while calling alerts engine", e);
			}
			// Runs after the event step whatever its outcome, and its own failure leaves the
			// returned result as it was.
			try {
				FabricServiceExecutor.invokeService("dbpProductServices", "UpdateCustomerStatusToActive",
						requestParamMap, null, null, Boolean.FALSE);
			} catch (Exception e) {
				LOG.error("Error occured in updating customer status", e);
			}
		}
		return result;
	}

}
