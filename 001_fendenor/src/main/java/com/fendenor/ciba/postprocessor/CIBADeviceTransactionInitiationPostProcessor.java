/*
 * Handles the reply to a device transaction initiation. When device_auth_req_id is returned, it
 * resolves the user, puts the id on the request as servicekey and raises an audit event. If both a
 * client notification token and a user are known, it also caches the token. Without that id, the
 * result passes through unchanged.
 */
package com.fendenor.ciba.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.ciba.util.AuditEventUtil;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CIBADeviceTransactionInitiationPostProcessor implements DataPostProcessor2 {

	private static final Logger LOG = LoggerFactory.getLogger(CIBADeviceTransactionInitiationPostProcessor.class);

	@Override
	public Object execute(Result result, DataControllerRequest request, DataControllerResponse response)
			throws Exception {
		String deviceAuthReqId = result.getParamValueByName("device_auth_req_id");
		String deviceId = request.getParameter("deviceId");

		if (StringUtils.isNotEmpty(deviceAuthReqId)) {
			String client_notification_token = request.getParameter("client_notification_token");
			String userId = "";
			// The username comes from the logged-in identity first; if that yields nothing, the
			// userId request parameter is used instead.
			if (request.getServicesManager().getIdentityHandler() != null && request.getServicesManager().getIdentityHandler().getUserAttributes() != null) {
				userId = Objects.toString(request.getServicesManager().getIdentityHandler().getUserAttributes().get("UserName"), null);
			}

			if (StringUtils.isBlank(userId)) {
				userId = request.getParameter("userId");
			}
			// The success audit event is raised for every non-empty device_auth_req_id, before and
			// regardless of the caching step below.
			request.addRequestParam_("servicekey", deviceAuthReqId);
			AuditEventUtil.auditEventTrigger(request, response, result, "SID_EVENT_SUCCESS", "request");
			LOG.debug("CIBA Push Transaction UserID ===== {}", userId);
			LOG.debug("CIBA Push Transaction Client Notification Token present == {}", StringUtils.isNotBlank(client_notification_token));
			// A notification token with no resolvable user is not cached.
			if (StringUtils.isNotBlank(client_notification_token) && StringUtils.isNotBlank(userId)) {
				request.getServicesManager().getResultCache().insertIntoCache(client_notification_token,
						"CB_NOTIF_TOKEN");
				LOG.debug("CIBA Transaction device id ===== {}", deviceId);
			}
		}
		return result;
	}

}
