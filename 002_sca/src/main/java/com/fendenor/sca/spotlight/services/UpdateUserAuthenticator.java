package com.fendenor.sca.spotlight.services;

import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.sca.spotlight.SCAEventHandler;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to update status of an Authenticator.
 * 
 */
public class UpdateUserAuthenticator implements JavaService2 {

	private static final Logger LOG = LoggerFactory.getLogger(UpdateUserAuthenticator.class);

	/*
	 * Read inputs from request and pass this to eventHandler's updateAuthenticatorStatus method.
	 */
	@Override
	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest dataControllerRequest,
			DataControllerResponse dataControllerResponse) throws Exception {

		Result result = new Result();
		String userId = dataControllerRequest.getParameter("userId");
		String authenticatorId = dataControllerRequest.getParameter("id");
		String action = dataControllerRequest.getParameter("action");
		String active = dataControllerRequest.getParameter("active");

		// userId, id and action are required, but active is optional and may be passed on as null.
		if (StringUtils.isNotEmpty(userId) && StringUtils.isNotEmpty(authenticatorId)
				&& StringUtils.isNotEmpty(action)) {
			SCAEventHandler scaEventHandler = new SCAEventHandler();
			// The argument order differs from the request order: authenticator id first, then
			// action, user and active.
			result = scaEventHandler.updateAuthenticatorStatus(authenticatorId, action, userId, active);
		} else {
			// When a required field is missing, the caller gets an error message and status 400.
			result.addErrMsgParam("userId, id or action is empty");
			result.addHttpStatusCodeParam(400);
		}
		return result;
	}
}
