/*
 * Looks up a user's authenticators through SCAEventHandler, keyed by the externalId request
 * parameter, and returns the handler's Result unchanged; a missing externalId short-circuits to an
 * error Result with HTTP status 400 without creating a handler.
 */
package com.fendenor.sca.spotlight.services;

import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.sca.spotlight.SCAEventHandler;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Service to get user authenticators based on externalId
 */
public class GetUserAuthenticators implements JavaService2 {

	private static final Logger LOG = LoggerFactory.getLogger(GetUserAuthenticators.class);

	/*
	 * Read inputs from request and pass this to eventHandler's getUserAuthenticators method, 
	 * eventHandler fetches authenticator details
	 */
	@Override
	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		String externalId = request.getParameter("externalId");
		// Starts as an empty Result so the error branch has an object to fill; the success branch
		// replaces it with the handler's own Result.
		Result result = new Result();
		if (StringUtils.isNotEmpty(externalId)) {
			SCAEventHandler scaEventHandler = new SCAEventHandler();
			result = scaEventHandler.getUserAuthenticators(externalId);
		} else {
			result.addErrMsgParam("externalId is empty");
			result.addHttpStatusCodeParam(400);
		}
		return result;
	}
}
