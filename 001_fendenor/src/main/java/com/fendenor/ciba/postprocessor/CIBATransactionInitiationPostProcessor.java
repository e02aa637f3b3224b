/*
 * After a transaction initiation returns auth_req_id, works out the user. If a client notification
 * token and a user are both present, it marks the token in the result cache and links the caller's
 * serviceKey to the auth request. The result itself is returned as received.
 */
package com.fendenor.ciba.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CIBATransactionInitiationPostProcessor implements DataPostProcessor2 {

	private static final Logger LOG = LoggerFactory.getLogger(CIBATransactionInitiationPostProcessor.class);

	@Override
	public Object execute(Result result, DataControllerRequest request, DataControllerResponse response)
			throws Exception {
		String auth_req_id = result.getParamValueByName("auth_req_id");
		String serviceKey = request.getParameter("serviceKey");
		String serviceName = request.getParameter("serviceName");

		if (StringUtils.isNotBlank(auth_req_id)) {
			String client_notification_token = request.getParameter("client_notification_token");
			String userId = "";

			// Any exception while reading the identity is swallowed, leaving userId empty so that
			// the userId request parameter is used instead.
			try {
				if (request.getServicesManager().getIdentityHandler() != null
						&& request.getServicesManager().getIdentityHandler().getUserAttributes() != null) {
					userId = Objects.toString(request.getServicesManager().getIdentityHandler().getUserAttributes()
							.get("UserName"), null);
				}
			} catch (Exception e) {
				// do nothing
			}

			if (StringUtils.isBlank(userId)) {
				userId = request.getParameter("userId");
			}

			LOG.debug("CIBA Push Transaction UserID ===== {}", userId);
			LOG.debug("CIBA Push Transaction Client Notification Token present == {}", StringUtils.isNotBlank(client_notification_token));

			if (StringUtils.isNotBlank(client_notification_token) && StringUtils.isNotBlank(userId)) {
				request.getServicesManager().getResultCache().insertIntoCache(client_notification_token,
						"CB_NOTIF_TOKEN");
				LOG.debug("CIBA Transaction Service Key ===== {}", serviceKey);

				if (StringUtils.isNotBlank(serviceKey)) {
					// The value stored under serviceKey is JSON such as
					// {"auth_req_id":"r1","serviceName":"pay"}. If serviceName is null, org.json's
					// put drops that key, so only auth_req_id remains.
					JSONObject authReqJson = new JSONObject();
					authReqJson.put("auth_req_id", auth_req_id);
					authReqJson.put("serviceName", serviceName);
					request.getServicesManager().getResultCache().insertIntoCache(serviceKey, authReqJson.toString());
				}

			}

		}
		return result;
	}
}
